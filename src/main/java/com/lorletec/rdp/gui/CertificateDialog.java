/*
 * Shows an X.509 certificate chain in a Swing panel, with a list of subject names on the left, a
 * field/value table for the chosen certificate, and a text area with the full value of the
 * selected table row. A list selection writes its index into SelectedCertificate, and the table
 * model and the table's selection listener both read that index to pick their certificate, so
 * changing the list also redraws the table. Each chain entry is cast to X509Certificate when read.
 * showDialog wraps the panel in a JDialog, centres it on the screen and reports whether OK closed
 * it.
 */
package com.lorletec.rdp.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class CertificateDialog extends JPanel
{
	/**
	 * Certificates to show; the list has one row per entry.
	 */
	Certificate[] chain = null;
	JButton okButton;
	JList CertificateChainInfo;
	JTable CertificateInfo;
	JTextArea Info;
    // Darstellung
    private JDialog dialog;
    // Erfolg oder Abbruch
    boolean ok;

	public CertificateDialog(Certificate[] x)
	{
		chain = x;

		setLayout(new BorderLayout());

		okButton = new JButton(Messages.getString("CertificateDialog.buttonOK")); //$NON-NLS-1$
		// Sets ok and disposes the dialog, so a modal setVisible in showDialog returns with true.
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
				ok = true;
				dialog.dispose();
			}
		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		add(buttonPanel, BorderLayout.SOUTH);
		
		JPanel DetailsPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
        DetailsPanel.setLayout(gridbag);
        // One constraints object serves all three cells; each later cell changes only the fields
        // it needs, so fill and the other insets carry over.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets.bottom = 7;
        c.insets.left = 7;
        c.insets.right = 7;
		c.insets.top = 7;

		// The list's listener repaints CertificateInfo, which exists only after the next call; the
		// first selection is made after both are built, so the table is there when the listener
		// runs.
		InitCertificateChainList();
		InitCertifacateInfoTable();
		Info = new JTextArea(10, 40);

		JScrollPane scrollPane = new JScrollPane(CertificateChainInfo);
        // Selecting the first entry fires the list listener, which sets SelectedCertificate to 0
        // and repaints the table.
        CertificateChainInfo.setSelectedIndex(0);
        // The list spans two rows in the first column, and weighty 1.0 gives it the spare height.
        c.gridwidth = 1;
        c.gridheight = 2;
        c.weighty = 1.0;
        gridbag.setConstraints(scrollPane, c);
        DetailsPanel.add(scrollPane);
        
		c.weighty = 0;
        // REMAINDER ends the first row, so the table sits to the right of the list.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        c.insets.bottom = 3;
		scrollPane = new JScrollPane(CertificateInfo);
        gridbag.setConstraints(scrollPane, c);
        DetailsPanel.add(scrollPane);

        c.insets.top = 3;
        c.insets.bottom = 7;
        // The text area takes the second row under the table, beside the list; the top inset of 3
        // keeps it close to the table.
        c.gridheight = GridBagConstraints.REMAINDER;
		scrollPane = new JScrollPane(Info);
        gridbag.setConstraints(scrollPane, c);
        DetailsPanel.add(scrollPane);
		
		add(DetailsPanel, BorderLayout.CENTER);
	} 

    /**
     * Returns true only when the OK button closed the dialog. For a modal dialog setVisible(true)
     * blocks until a button closes it. With bModal false it returns at once and the result is
     * false.
     */
    public boolean showDialog(Component parent, boolean bModal) {
        ok = false;

        Frame owner = null;
        
        if(dialog == null || dialog.getOwner() != owner)
        {
                dialog = new JDialog(owner, bModal);
                // Closing through the window frame disposes the dialog without touching ok, so the
                // result stays false.
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.add(this);
                // Enter triggers OK.
                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
        }

        dialog.setTitle(Messages.getString("CertificateDialog.Title")); //$NON-NLS-1$
        
		Dimension us = dialog.getSize();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog on screen: a 600x400 dialog on a 1920x1080 screen is placed at (660,
		// 340).
		int newX = (screen.width - us.width) / 2;
		int newY = (screen.height - us.height) / 2;
		dialog.setLocation(newX, newY);
		dialog.setResizable(false);
        
		dialog.setVisible(true);

        return ok;
    }
	
	protected void InitCertificateChainList()
	{
		ListModel CertListData = new AbstractListModel() {
	        public int getSize() { return chain.length; }
	        public Object getElementAt(int index) {
				X509Certificate c = (X509Certificate)chain[index];
				// The row text is the subject's CN, else its OU, else the whole DN.
				return GetShortName(c.getSubjectDN().getName());
	        }
	        
	        protected String GetShortName(String DN) {
	        	String Result = GetFromDN(DN, "CN");
				if (Result == null)
				{
					Result = GetFromDN(DN, "OU");
					if (Result == null) Result = DN;
				}
	        	return Result;
	        }
	        
	        protected String GetFromDN(String DN, String tag)
	        {
				// Splits on commas, strips leading spaces from each part and returns the text
				// after the first part that starts with tag and "="; for "CN=host, OU=unit" and
				// tag OU, " OU=unit" becomes "OU=unit" and gives "unit"; with no match the result
				// stays null.
				StringTokenizer st = new StringTokenizer(DN, ",");

				String Result = null;
				
				while (Result == null && st.hasMoreElements())
				{
					String token = (String)st.nextElement();
					int i = 0;
					while (i < token.length() && token.charAt(i) == ' ') i++;
					if (i < token.length())
						token = token.substring(i);
					
					// The equals sign is part of the test, so tag CN does not match a part
					// beginning "CNX=".
					if (token.startsWith(tag + "=")) //$NON-NLS-1$
						Result = token.substring(tag.length() + 1);
				}
				
				return Result;
	        }
	    };
		
		CertificateChainInfo = new JList(CertListData);
		CertificateChainInfo.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		CertificateChainInfo.addListSelectionListener(new ListSelectionListener() { 
			public void valueChanged(ListSelectionEvent e) {
				// Stores the chosen index for the table model and redraws the table so its value
				// column follows the new certificate.
				SelectedCertificate = CertificateChainInfo.getSelectedIndex();
				CertificateInfo.repaint();
			} } );
	}
	
	protected void InitCertifacateInfoTable()
	{
		TableModel dataModel = new AbstractTableModel() {
			String[] columnNames = {Messages.getString("CertificateDialog.Field"), Messages.getString("CertificateDialog.Value")};	//$NON-NLS-1$ //$NON-NLS-2$
		    // Row labels; the row index picks the matching case both in getValueAt and in the
		    // selection listener below, so this order has to match both switches.
		    String[] Fields = {
		    	Messages.getString("CertificateDialog.Version"), 	//$NON-NLS-1$
		    	Messages.getString("CertificateDialog.SerialNo"), 	//$NON-NLS-1$
		    	Messages.getString("CertificateDialog.Algorithm"), 	//$NON-NLS-1$
		    	Messages.getString("CertificateDialog.Issuer"), 	//$NON-NLS-1$
		    	Messages.getString("CertificateDialog.Valid"), 		//$NON-NLS-1$
		    	Messages.getString("CertificateDialog.Subject"), 	//$NON-NLS-1$
		    	Messages.getString("CertificateDialog.Signature"), 	//$NON-NLS-1$
		    	Messages.getString("CertificateDialog.MD5Fingerprint"),		//$NON-NLS-1$
		    	Messages.getString("CertificateDialog.SHA1Fingerprint")		//$NON-NLS-1$
		    };		    

            @Override
			public String getColumnName(int col) { return columnNames[col]; }
			public int getColumnCount() { return 2; }
			public int getRowCount() { return Fields.length; }

			public Object getValueAt(int row, int col)
			{
				Object result = null;
				if (col == 0)
				{
					result = Fields[row];
				}
				else
				{
					// The value column always reads the certificate chosen in the list.
					X509Certificate c = (X509Certificate)chain[SelectedCertificate];
					switch (row)
					{
						case 0:
							result = c.getVersion();
							break;
						case 1:
							result = c.getSerialNumber();
							break;
						case 2:
							result = c.getSigAlgName();
							break;
						case 3:
							result = c.getIssuerDN();
							break;
						case 4:
							result = Messages.getString("CertificateDialog.From") + c.getNotBefore() + Messages.getString("CertificateDialog.To") + c.getNotAfter(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							break;
						case 5:
							result = c.getSubjectDN();
							break;
						case 6:
							result = GetHexString(c.getSignature());
							break;
						case 7:
							// Fingerprints are taken over the encoded form from getEncoded; if
							// that throws, the exception is printed and the cell stays null.
							try
							{
								result = GetMD5Hash(c.getEncoded());
							}
							catch (Exception ex) { System.out.println(ex); }
							break;
						case 8:
							try
							{
								result = GetSHA1Hash(c.getEncoded());
							}
							catch (Exception ex) { System.out.println(ex); }
							break;
						default:
							result = Messages.getString("CertificateDialog.20"); //$NON-NLS-1$
							break;
					}
				}
				
				return result;
			}
		};

		CertificateInfo = new JTable(dataModel);
		CertificateInfo.setPreferredScrollableViewportSize(new Dimension(200, 150));
		CertificateInfo.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Puts the full value of the selected row into the text area, so long values such as the
        // hex signature can be read whole; its cases repeat the table's row lookup.
        ListSelectionListener listener = new ListSelectionListener() { 
			public void valueChanged(ListSelectionEvent e) {
				int row = CertificateInfo.getSelectedRow();
				X509Certificate c = (X509Certificate)chain[SelectedCertificate];
				Object result = null;
				switch (row)
				{
					case 0:
						result = c.getVersion();
						break;
					case 1:
						result = c.getSerialNumber();
						break;
					case 2:
						result = c.getSigAlgName();
						break;
					case 3:
						result = c.getIssuerDN();
						break;
					case 4:
						result = Messages.getString("CertificateDialog.From") + c.getNotBefore() + Messages.getString("CertificateDialog.To") + c.getNotAfter(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						break;
					case 5:
						result = c.getSubjectDN();
						break;
					case 6:
						result = GetHexString(c.getSignature());
						break;
					case 7:
						try
						{
							result = GetMD5Hash(c.getEncoded());
						}
						catch (Exception ex) { System.out.println(ex); }
						break;
					case 8:
						try
						{
							result = GetSHA1Hash(c.getEncoded());
						}
						catch (Exception ex) { System.out.println(ex); }
						break;
					default:
						result = ""; //$NON-NLS-1$
						break;
				}
				Info.setText(result.toString());
			} };
		CertificateInfo.getSelectionModel().addListSelectionListener(listener);
		// Also listens to column selection, so selecting another column refreshes the text area as
		// well.
		CertificateInfo.getColumnModel().getSelectionModel().addListSelectionListener(listener);
	}


    /**
     * Index into chain of the certificate shown in the table; the list listener writes it, and the
     * table model and its listener read it.
     */
    int SelectedCertificate = 0;

    /**
     * Returns the MD5 digest of b in the GetHexString format, or null when the MD5 algorithm is
     * not available.
     */
    private String GetMD5Hash(byte b[])
    {
    	String result = null;

    	try
		{
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(b);
			byte messageDigest[] = algorithm.digest();
			
			result = GetHexString(messageDigest);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			System.out.println(nsae);
		}
		
    	return result;
    }

    private String GetSHA1Hash(byte b[])
    {
    	String result = null;
    	
		try
		{
			// SHA1 digest, with the same hex format and null fallback as GetMD5Hash.
			MessageDigest algorithm = MessageDigest.getInstance("SHA1");
			algorithm.reset();
			algorithm.update(b);
			byte messageDigest[] = algorithm.digest();
			
			result = GetHexString(messageDigest);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			System.out.println(nsae);
		}
		
    	return result;
    }

	/**
	 * Two hex digits per byte, a space between bytes and a newline instead before every sixteenth
	 * byte after the first: 17 bytes give 15 spaces, one newline, then the last byte.
	 */
	private String GetHexString(byte b[])
	{
        StringBuffer hexString = new StringBuffer();
        
        for (int i = 0; i < b.length; i++)
        {
        	if (i != 0)
	        	if (i % 16 == 0)
	        		hexString.append("\n"); //$NON-NLS-1$
	        	else
	        		hexString.append(" "); //$NON-NLS-1$

            // pad single hex digits to two characters
            if ((0xFF & b[i]) < 0x10)
                hexString.append(Messages.getString("0")); //$NON-NLS-1$

            // Masking with 0xFF maps negative bytes to 0..255, so byte -1 gives "ff" and not a
            // sign-extended value.
            hexString.append(Integer.toHexString(0xFF & b[i]));
        }
        
        return hexString.toString();
	}

}
