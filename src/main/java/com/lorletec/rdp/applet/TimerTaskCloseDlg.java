/*
 * Timer task that closes the given settings dialog when it fires, and does nothing if it holds
 * null.
 */
package com.lorletec.rdp.applet;

import java.util.TimerTask;

class TimerTaskCloseDlg extends TimerTask{
  
  private DlgSettings dlg;
  public TimerTaskCloseDlg(DlgSettings dlg){
    this.dlg=dlg;    
  }
  public void run(){
        
    if (dlg!=null){
      dlg.close();
    }
  }
}
