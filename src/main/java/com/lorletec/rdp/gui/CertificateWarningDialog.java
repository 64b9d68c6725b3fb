/*
 * Asks whether to go on despite a certificate problem, showing three stacked lines (a fixed
 * notice, the given warning and a question) above OK, Cancel and a button that opens
 * CertificateDialog for the same chain. showDialog shows it modally. Each button only hides it,
 * which lets setVisible return. The dialog is then disposed, and the result is true only when OK
 * was pressed.
 */
package com.lorletec.rdp.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.Certificate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CertificateWarningDialog extends JPanel
{
	Certificate[] chain = null;
	private JButton okButton;
    // Darstellung
    private JDialog dialog;
    // Erfolg oder Abbruch
    private boolean ok;

	public CertificateWarningDialog(String Warning, Certificate[] CertChain)
	{
		chain = CertChain;

		setLayout(new BorderLayout(7, 7));

		// Anzeige
		JLabel MessageLabel1 = new JLabel(Messages.getString("CertificateWarningDialog.InvalidCert")); //$NON-NLS-1$
		JLabel MessageLabel2 = new JLabel(Warning);
		JLabel MessageLabel3 = new JLabel(Messages.getString("CertificateWarningDialog.WantToContinue")); //$NON-NLS-1$

		JPanel msgPanel = new JPanel();
		GridLayout grid = new GridLayout(3, 1);
		grid.setHgap(7);
		grid.setVgap(7);
		msgPanel.setLayout(grid);
		msgPanel.add(MessageLabel1);
		msgPanel.add(MessageLabel2);
		msgPanel.add(MessageLabel3);
		
		add(msgPanel, BorderLayout.CENTER);

		// Buttons
		okButton = new JButton(Messages.getString("CertificateWarningDialog.buttonOK")); //$NON-NLS-1$
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Hiding ends the modal setVisible in showDialog, which then returns true.
				ok = true;
				dialog.setVisible(false);
			}
		});

		JButton cancelButton = new JButton(Messages.getString("CertificateWarningDialog.buttonCancel")); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Hides without setting ok, so showDialog returns the false it set at the start.
				dialog.setVisible(false);
			}
		});

		JButton certButton = new JButton(Messages.getString("CertificateWarningDialog.buttonCertificate")); //$NON-NLS-1$
		certButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Opens a new modal chain viewer on top; its result is ignored and this dialog
				// stays open.
				CertificateDialog dlg = new CertificateDialog(chain);
				dlg.showDialog(dialog, true);
			}
		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(certButton);
		add(buttonPanel, BorderLayout.SOUTH);
	} 

    public boolean showDialog(Component parent) {
        ok = false;
        
        Frame owner = null;
        
        if(dialog == null || dialog.getOwner() != owner)
        {
                // Always modal, so setVisible below blocks until a button hides the dialog.
                dialog = new JDialog(owner,true);
                dialog.add(this);
                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
        }

        dialog.setTitle(Messages.getString("CertificateWarningDialog.Title")); //$NON-NLS-1$
        
		Dimension us = dialog.getSize();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int newX = (screen.width - us.width) / 2;
		int newY = (screen.height - us.height) / 2;
		dialog.setLocation(newX, newY);
        
		dialog.setVisible(true);
		// Disposed after each showing, once the modal wait has ended.
		dialog.dispose();
        return ok;
    }
	
}
