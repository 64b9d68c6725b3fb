/*
 * Builds a modal AWT message box: each string in lines becomes a centered label in a one-column
 * grid, with an OK button below. Both the button and the window's close box lead to close(), which
 * hides and disposes the dialog. The constructor only lays out and centers the dialog, so the
 * caller must still show it.
 */
package com.lorletec.rdp.applet;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message box: one label per line and an OK button that closes it.
 */
class OKDialog extends Dialog implements ActionListener
{
  public OKDialog(Frame parent, String title, String[] lines)
  {
    super(parent, title, true);
    setLayout(new BorderLayout(7, 7));

    Panel text = new Panel(new GridLayout(lines.length, 1));
    for (int ii = 0; ii < lines.length; ii++)
      text.add(new Label(lines[ii], Label.CENTER));
    add(text, BorderLayout.CENTER);

    Panel buttons = new Panel();
    Button bnOk = new Button("OK");
    bnOk.addActionListener(this);
    buttons.add(bnOk);
    add(buttons, BorderLayout.SOUTH);

    addWindowListener( new WindowAdapter() { public void windowClosing(WindowEvent e) { close();} } );
    pack();

    Dimension us = getSize();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the dialog once pack() has fixed its size; for example, a 300-pixel-wide dialog on a
    // 1920-pixel screen gets x = (1920 - 300) / 2 = 810.
    setLocation((screen.width - us.width) / 2, (screen.height - us.height) / 2);
  }

  private void close()
  {
    setVisible(false);
    dispose();
  }

  public void actionPerformed(ActionEvent event)
  {
    close();
  }
}
