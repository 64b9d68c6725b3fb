/*
 * When started, builds and shows the drive-settings dialog on a separate thread, so the caller
 * does not wait for it. close can dismiss it from another thread and does nothing if the dialog
 * does not exist yet.
 */
package com.lorletec.rdp.applet;

import java.applet.Applet;

class ShowDriveDlgThread extends Thread{

  UserPrefs2 uPrefs;
  Applet applet;
  
  DlgSettings dlg=null;
  String dlgDesc="";

  public ShowDriveDlgThread(String dlgDesc,UserPrefs2 uPrefs, Applet applet){
    
    this.uPrefs=uPrefs;
    this.applet=applet;
    if (dlgDesc!=null) this.dlgDesc=dlgDesc;    
  }
  
  public void run(){
    
    // The last flag is true only for an RdpApplet whose dlgDriveNeverOnStart is set.
    dlg=new DlgSettings(dlgDesc, uPrefs, true, applet instanceof RdpApplet && ((RdpApplet) applet).dlgDriveNeverOnStart);
    dlg.showDlg();
  }
  
  public void close(){
    
    if (dlg!=null){
      dlg.close();
      dlg=null;
    }
  }
}
