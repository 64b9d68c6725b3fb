package com.lorletec.rdp.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

// Dialog zur Abfrage von Username und Passwort
public class ProxyPasswordChooser extends JPanel
{
	private JTextField username; 
	private JPasswordField password;
	private JButton okButton;
    // Darstellung
    private JDialog dialog;
    // Erfolg oder Abbruch
    private boolean ok;

	public ProxyPasswordChooser()
	{
		setLayout(new BorderLayout());

		//... Username Label & Username Field
		JPanel panel = new JPanel();
		// Components fill the two-by-two grid row by row, so each label must be added right before
		// its field.
		GridLayout g = new GridLayout(2, 2);
		g.setHgap(7);
		g.setVgap(7);
		panel.setLayout(g);
		panel.add(new JLabel(Messages.getString("ProxyPasswordChooser.Username")));  //$NON-NLS-1$
		panel.add(username = new JTextField("")); //$NON-NLS-1$

		
		//... Password Label & Password Field
		panel.add( new JLabel(Messages.getString("ProxyPasswordChooser.Password")) );  //$NON-NLS-1$
		panel.add( password = new JPasswordField("") );  //$NON-NLS-1$
		
		add(panel, BorderLayout.CENTER);
		
		//... Maskierung des Passwort
		password.setEchoChar('*');
		
		okButton = new JButton(Messages.getString("ProxyPasswordChooser.OKButton"));  //$NON-NLS-1$
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
			    //... ok bedeutet, ok-button wurde benutzt
				ok = true;
				dialog.setVisible(false);
			}
		});

		JButton cancelButton = new JButton(Messages.getString("ProxyPasswordChooser.CancelButton"));   //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				dialog.setVisible(false);
			}
		});

		//... Panel mit den Buttons im Dialog anordnen
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		add(buttonPanel, BorderLayout.SOUTH);
		
		username.setFocusable(true);
		password.setFocusable(true);
		okButton.setFocusable(true);
		cancelButton.setFocusable(true);
	} 

	// Methode zum setzen des Usernames
	public void setUserName(String u)
	{
		// Prefills the user name and leaves the password field untouched.
		username.setText(u);
	}

	// Methode zum abfragen des Usernames
	public String getUserName()
	{
		return username.getText();
	}

	// Methode zum abfragen des Passwords
	public String getPassword()
	{
		// Returns the typed password as a String.
		return password.getText();
	}

    /**
     * Returns true only when OK closed the dialog, and false for Cancel or closing the window.
     * Field contents survive between calls because nothing here clears them, so a second prompt
     * shows the previous entries.
     */
    public boolean showDialog(Component parent, String title) {

        // Wenn noch kein Dialog angelegt ist,
        // dann wird er jetzt aufgebaut
        ok = false;

        Frame owner = null;
        
        if(dialog == null || dialog.getOwner() != owner)
        {
                dialog = new JDialog(owner,true);
                dialog.add(this);
                // Enter in either field triggers OK.
                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
        }

        dialog.setTitle(title);
        
		Dimension us = dialog.getSize();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog on the screen; e.g. a 1280x1024 screen and a 300x120 dialog give
		// (490, 452).
		int newX = (screen.width - us.width) / 2;
		int newY = (screen.height - us.height) / 2;
		dialog.setLocation(newX, newY);
        
		//... Passworddialog anzeigen
		dialog.setVisible(true);
		dialog.dispose();

        return ok;
    }
	
}
