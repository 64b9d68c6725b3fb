/*
 * Shows a dialog where the user picks, clears or keeps a home directory that is stored through
 * UserPrefs2. The constructor lays out a two-line description, a label with a text field and a
 * choose button, a row of OK, Delete and Cancel buttons, and an optional checkbox, all in a
 * GridBagLayout. actionPerformed tells the controls apart by comparing the action command with the
 * same StringRes texts used for their labels. OK saves the text field and sets ok; Delete saves an
 * empty directory; Cancel restores the stored value. Each of these only hides the dialog, so it
 * can be shown again with showDlg, while close() hides and disposes it.
 */
package com.lorletec.rdp.applet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;

class DlgSettings extends JDialog implements ActionListener
{
  JTextField tfDir = null;
  /**
   * Last value committed or chosen; starts from the stored preference.
   */
  String dir = "";
  
  boolean dontOpenOnStart = false;
  
  String  dlgDesc = "";
  /**
   * The Java literal "\\n" is the two characters backslash and n, not a newline, so a description
   * containing that sequence is split over two labels.
   */
  final String lineSep = "\\n";
  
  /**
   * Set true only by OK, so a caller can read it after a modal showDlg returns to tell OK apart
   * from Delete, Cancel or closing.
   */
  boolean ok = false;
  UserPrefs2 userPref = null;

  /**
   * Every component fills its cell horizontally; padx and pady are internal padding, and only the
   * text field gets a weightx (5), so it takes all extra width when the dialog grows.
   */
  private void addComponent(GridBagLayout gbl, Component c, 
      int x, int y, int width, int height, int padx, int pady, int weightx)
  {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = width;
    gbc.gridheight = height;
    gbc.ipadx = padx;
    gbc.ipady = pady;
    gbc.weightx = weightx;
    gbl.setConstraints(c, gbc);
    add(c);
  }

  public DlgSettings(String dlgDesc, UserPrefs2 uPrefs, boolean modal, boolean dlgDriveNeverOnStart)
  {
    // The owner is a new hidden JFrame; the fixed title is replaced below when the dlgTitle
    // resource is not empty.
    super(new JFrame(), "Java RDP Home Drive", modal);
    
    // These tooltip delays are set on the shared ToolTipManager, so they apply to every tooltip in
    // the program.
    ToolTipManager.sharedInstance().setDismissDelay(10000);
    ToolTipManager.sharedInstance().setInitialDelay(100);
    
    String title = StringRes.getString("dlgTitle");
    if(title.length()>0)
      setTitle(title);
    
    this.dlgDesc =  dlgDesc;
    
    userPref = uPrefs;
    dir = userPref.getRDriveDir();
    
    ok = false;
    
    GridBagLayout gbl = new GridBagLayout();
    setLayout( gbl );
    
    int row = 0;
    String label1 = "";
    String label2 = "";
    // A null or empty description falls back to the dlgDesc resource.
    if(dlgDesc!=null)
    	label1 = dlgDesc;
    if(label1.length()==0)
      label1 = StringRes.getString("dlgDesc");
    int sepIndex = label1.indexOf(lineSep);
    // Requires the separator after position 0: "Line A\nLine B" gives "Line A" and "Line B", while
    // a leading separator is not split.
    if(sepIndex>0)
    {
    	label2 = label1.substring(sepIndex + lineSep.length());
    	label1 = label1.substring(0, sepIndex);
    }
    JLabel ll = new JLabel(label1);
    ll.setHorizontalAlignment(JLabel.CENTER);
    addComponent(gbl, ll, 0, row++, 3, 2, 10, 20, 0);
	ll = new JLabel(label2);
	ll.setHorizontalAlignment(JLabel.CENTER);
	addComponent(gbl, ll, 0, row++, 3, 2, 10, 20, 0);
	ll = new JLabel("");
	ll.setHorizontalAlignment(JLabel.CENTER);
	addComponent(gbl, ll, 0, row++, 3, 1, 10, 20, 0);
    ll = new JLabel(" " + StringRes.getString("labelHome"));
    addComponent(gbl, ll, 0, row, 1, 1, 10, 10, 0);
    tfDir = new JTextField();
    tfDir.setText(dir);
    addComponent(gbl, tfDir, 1, row, 1, 1, 0, 0, 5);
    JButton bnSel = new JButton(StringRes.getString("cmdChooseDir"));
    bnSel.addActionListener(this);
    bnSel.setToolTipText(StringRes.getString("cmdChooseDirHelp"));
    addComponent(gbl, bnSel, 2, row++, 1, 1, 0, 0, 0);
    JPanel pp = new JPanel(new GridLayout(1, 3));
    JButton bnOk = new JButton(StringRes.getString("cmdOK"));
    bnOk.addActionListener(this);
    bnOk.setToolTipText(StringRes.getString("cmdOKHelp"));
    pp.add(bnOk);
    JButton bnDel = new JButton(StringRes.getString("cmdDel"));
    bnDel.addActionListener(this);
    bnDel.setToolTipText(StringRes.getString("cmdDelHelp"));
    pp.add(bnDel);
    JButton bnCancel = new JButton(StringRes.getString("cmdCancel"));
    bnCancel.addActionListener(this);
    bnCancel.setToolTipText(StringRes.getString("cmdCancelHelp"));
    pp.add(bnCancel);
    addComponent(gbl, pp, 1, row++, 2, 1, 0, 0, 0);
    
    // The checkbox shows the inverse of openDlgOnStart; when dlgDriveNeverOnStart is true the
    // checkbox is left out, but the flag is still set.
    dontOpenOnStart = !uPrefs.openDlgOnStart;
    if(!dlgDriveNeverOnStart)
    {
    	JCheckBox cbDontOpenOnStart = new JCheckBox(StringRes.getString("dontOpenOnStart"), dontOpenOnStart);
        cbDontOpenOnStart.addActionListener(this);
        cbDontOpenOnStart.setToolTipText(StringRes.getString("dontOpenOnStartHelp"));
        addComponent(gbl, cbDontOpenOnStart, 1, row++, 1, 1, 0, 0, 0);
    }

    // Closing the window only hides it, without restoring the text field as Cancel does.
    addWindowListener( new WindowAdapter() { public void windowClosing(WindowEvent e) { hideDlg();} } );

  	pack();
  }

  public void close()
  {
    setVisible(false);
    dispose();
  }

  /**
   * Centers using the packed size; for a modal dialog setVisible blocks until the dialog is
   * hidden.
   */
  public void showDlg()
  {
    Dimension us = getSize();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

    int newX = (screen.width  - us.width)  / 2;
    int newY = (screen.height - us.height) / 2;

    setLocation(newX, newY);

    setVisible(true);
  }
  
  private void hideDlg()
  {
    setVisible(false);
  }

  // Event Handler
  public void actionPerformed(final ActionEvent event)
  {
    // A button's action command defaults to its text, so matching the StringRes texts identifies
    // the control; two resources with the same text would hit the first matching branch.
    String cmd   = event.getActionCommand();

    if(cmd.equals(StringRes.getString("cmdOK")))
    {
    	dir = tfDir.getText();
    	userPref.setRDrives(dir);
    	ok = true;
    	hideDlg();
    } else
    if(cmd.equals(StringRes.getString("cmdDel")))
    {
    	// Delete stores an empty directory at once, while ok stays false.
    	dir = "";
    	tfDir.setText(dir);
    	pack();
    	userPref.setRDrives(dir);
    	hideDlg();
    } else
    if(cmd.equals(StringRes.getString("cmdCancel")))
    {
    	// Cancel discards typed or chosen text by reloading the stored directory.
    	dir = userPref.getRDriveDir();
    	tfDir.setText(dir);
    	pack();
    	hideDlg();
    } else
    if(cmd.equals(StringRes.getString("cmdChooseDir")))
    {
	// The chooser opens at the current directory, or at the user's home when none is set.
	String ini = dir;
	if(dir.equals(""))
	    ini = System.getProperty("user.home");
	JFileChooser selDir = new JFileChooser(ini);
	selDir.setDialogTitle(StringRes.getString("chooseDir"));
	selDir.setAcceptAllFileFilterUsed(false);
	selDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	int returnVal = selDir.showOpenDialog(null);
	if(returnVal == JFileChooser.APPROVE_OPTION)
	{
	    File file = selDir.getSelectedFile();
	    dir = file.getAbsolutePath();
	    tfDir.setText(dir);
	    pack();
	    repaint();
	}
    } else
    if(cmd.equals(StringRes.getString("dontOpenOnStart")))
    {
    	// The preference is saved immediately rather than on OK; the local flag is toggled in step
    	// with each checkbox click.
    	dontOpenOnStart = !dontOpenOnStart;
    	userPref.setOpenDlgOnStart(!dontOpenOnStart);
    }
  }
}
