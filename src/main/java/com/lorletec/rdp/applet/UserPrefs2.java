/*
 * Keeps the redirected-drive and open-dialog-on-start settings in java.util.prefs user
 * preferences, under a root node and an optional child node per subPath whose values override the
 * root's. getFromBackstore loads both nodes. setRDrives and setOpenDlgOnStart write to the root
 * and, when a child node is active, to the child too, then flush. setRDrives also notifies
 * Observers. The Preferences handles are static, so all instances use the most recently loaded
 * nodes.
 */
package com.lorletec.rdp.applet;

import java.util.Observable;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

class UserPrefs2 extends Observable{

  final String nodeRoot="/HH-SoftwareGmbH/JAVARdpV1";
  String thisNode=""; //dont know yet
  
  final String keyOpenOnStart="openOnStart";
  final String keyRDrives="rDrives";

  private String redirDrivesArgStr="";
  /**
   * Drives are stored as this prefix plus the drive; for example "Home=/data" reads back as rDrive
   * "/data", taken after the first '='.
   */
  final String drvPref="Home=";
  
  //displayed drive name/dir text
  private String rDrive;
  
  boolean openDlgOnStart=true;
  
  static Preferences prefsRoot=null;
  static Preferences prefs=null;
  
  private void initEmpty(){
  
    thisNode=nodeRoot;
    redirDrivesArgStr="";
    rDrive="";
    openDlgOnStart=true;
  }
  
  public UserPrefs2(String subPath){
            
    initEmpty();
    getFromBackstore(subPath);        
  }
  
  /**
   * Loads nothing, so the setters rely on prefsRoot having been set by an earlier getFromBackstore
   * call.
   */
  public UserPrefs2(){
    initEmpty();
  }
    
  public void getFromBackstore(String subPath){
  
    int pos=0;    
    try {
      //read saved rdrive settings from the user preferences

      //root node
      prefsRoot= Preferences.userRoot().node(nodeRoot);          
      
      openDlgOnStart= prefsRoot.get(keyOpenOnStart,"1").equals("1");            
      redirDrivesArgStr=prefsRoot.get(keyRDrives,"");      
      
      pos=redirDrivesArgStr.indexOf("=");
      // Needs at least one character before and after the '='. "Home=" alone or "=x" leaves rDrive
      // as it was.
      if (pos>0 && (pos+1)<redirDrivesArgStr.length()){
        rDrive=redirDrivesArgStr.substring(pos+1, redirDrivesArgStr.length());
      }
      
      //set specific node
      if (!subPath.equals("")){
      
        thisNode=nodeRoot+"/"+subPath;  
        prefs= Preferences.userRoot().node(thisNode); 
        
        // The child's value falls back to the root's value, then to "1".
        openDlgOnStart= prefs.get(keyOpenOnStart,prefsRoot.get(keyOpenOnStart,"1")).equals("1");
        
        // With no drive in the child, rDrive keeps the root's value while the argument string
        // becomes empty.
        redirDrivesArgStr= prefs.get(keyRDrives,"");
        
        pos=redirDrivesArgStr.indexOf("=");
        if (pos>0 && (pos+1)<redirDrivesArgStr.length()){
          rDrive=redirDrivesArgStr.substring(pos+1, redirDrivesArgStr.length());
        }
      }
      
      if (prefsRoot!=null) prefsRoot.sync();
      
    } 
    catch (BackingStoreException e) {
      e.printStackTrace();
    }
    
  }
  
  public void setRDrives(String drive){
  
    String msg="";    
    String setTo="";
    
    // A null or empty drive stores "", meaning no redirection.
    if (drive!=null && !drive.equals("")) setTo= drvPref+drive;
    
    rDrive=drive;
    
    int trys=0;
    // All three passes repeat the puts; an IllegalStateException from a removed node is only
    // printed.
    while (trys<3){
      try {
        trys++;
        msg=prefsRoot.toString()+" set Drive to: "+setTo;
        prefsRoot.put(keyRDrives, setTo);
        redirDrivesArgStr=setTo;
        
        //specific node ?
        if (!thisNode.equals(nodeRoot)){
            
          msg=prefs.toString()+" set Drive to: "+setTo;
          prefs.put(keyRDrives, setTo);
        }
      }
      catch (IllegalStateException e){        
        
        System.out.println("IllegalStateException: "+msg);
      }
    }
    
    // Observable sends nothing unless setChanged is called first.
    super.setChanged();
    super.notifyObservers();
    
    try{      
      // Writes the pending changes to the backing store.
      prefsRoot.flush();
      
      if (prefs!=null) prefs.flush();
    }
    catch (BackingStoreException e){
      e.printStackTrace();
    }
    
  }
  
  public void setOpenDlgOnStart(boolean openDlg){
    
    openDlgOnStart=openDlg;
    // Stored as "1" or "0", which getFromBackstore reads back with equals("1").
    String setTo=(openDlg)?"1":"0";
    String msg="";
    
    int trys=0;
    while (trys<3){
      try {
        trys++;
        msg= prefsRoot.toString()+" set OpenOnStart to: "+setTo;
        prefsRoot.put(keyOpenOnStart, setTo);   
        
        if (!thisNode.equals(nodeRoot)){
          
          msg= prefs.toString()+" set OpenOnStart to: "+setTo;
          prefs.put(keyOpenOnStart, setTo);
        }
      }
      catch (IllegalStateException e){        
        
        System.out.println("IllegalStateException: "+msg);
      }
    }
    
    try{          
      prefsRoot.flush();           
      
      if (prefs!=null) prefs.flush();
    }
    catch (BackingStoreException e){
      e.printStackTrace();
    }
  }
  
  public String getRDriveName(){
    
    // The displayed name comes from the resource strings, not from the stored preferences.
    String name=StringRes.getString("rDriveName");

    return name;
  }
  
  public String getRDriveDir(){
  
    return rDrive;
  }  

}
