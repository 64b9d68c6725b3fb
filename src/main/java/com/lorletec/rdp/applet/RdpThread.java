/*
 * Runs one RDP session on its own thread for the applet by calling rDesktop.mainFunc with the
 * given arguments, or shows a no-server dialog when noServer is set. It then repaints the applet
 * and, if closeURL is set, sends the browser there through the applet context. The finally block
 * calls onFinished and clears canClickToFront after a normal end or any caught exception.
 * Initializer and access-control failures set the static cannotStart flag, which the applet then
 * shows as a cannot-connect message.
 */
package com.lorletec.rdp.applet;

import com.lorletec.rdp.RdesktopHH;

import java.awt.Dialog;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;

import net.propero.rdp.OrderException;
import net.propero.rdp.RdesktopException;

import org.apache.log4j.Logger;

	class RdpThread extends Thread {
		
		String[] args;
		String closeURL=null;
		String closeURLTarget=null;
		RdpApplet parentApplet=null;
    /**
     * Static and shared by every instance. It is assigned when run starts; while it is null,
     * messages go to standard output.
     */
    static Logger logger=null;
    
    RdesktopHH rDesktop=null;
    boolean noServer=false;
		
		public RdpThread(RdesktopHH rDesktop, String[] args, String closeURL, String closeURLTarget, RdpApplet applet, boolean noServer){
		  
			parentApplet=applet;
			this.args=args;
			this.closeURL=closeURL;
			this.closeURLTarget=closeURLTarget;
			this.rDesktop=rDesktop;
			this.noServer=noServer;
		}
		
		public void run(){
			
		  this.setPriority(Thread.MAX_PRIORITY);
		  
			try{
				
        logger = Logger.getLogger(RdpThread.class);
        
        if (!noServer){
  			  // Clears the static flag before each attempt so an earlier failure message is no
  			  // longer shown.
  			  RdpApplet.cannotStart=false; //clear for next run trial
  			  // Click-to-front is enabled only while mainFunc runs.
  			  parentApplet.canClickToFront=true; //set for clicking on it - now
  			  
  				rDesktop.mainFunc(args);
  				parentApplet.canClickToFront=false;
        }else{
          String msg[]={StringRes.getString("noServer")};
          Dialog d= new OKDialog(null,"Java RDP", msg);
          d.setVisible(true);
        }
			  
        parentApplet.repaint();
        
        if (logger!=null) logger.info("Rdesktop.main finished"); else System.out.println("Rdesktop.main finished");
        
        if (closeURL!=null){
          URL u= new URL(closeURL);
          
          // With a target, the page opens in the named frame or window.
          if (closeURLTarget!=null)
            parentApplet.getAppletContext().showDocument(u, closeURLTarget);
          else
            parentApplet.getAppletContext().showDocument(u);
          
          if (logger!=null) logger.info("Rdesktop.main finished -- redirect"+"(redirectTarget) to: "+closeURL+"("+closeURLTarget+")"+" "
              + " /"+ u.toString());
          else System.out.println("Rdesktop.main finished -- redirect"+"(redirectTarget) to: "+closeURL+"("+closeURLTarget+")"+" "
              + "  /"+ u.toString());
        }else
          if (logger!=null) logger.debug("EW... notify/setBool parentApplet disconnected!");
        
        if (logger!=null) logger.info("Keep underApplet -- END RUNNING THREAD -- Common.connectionState: "+rDesktop.common.getConnectionState()); 
			
			}	catch (OrderException e) {
				e.printStackTrace();
				
			}	catch (RdesktopException e) {
				e.printStackTrace();
				
			}	catch (MalformedURLException e) {
				System.err.println(e.getClass().getName() + ": " + e.getMessage());
				e.printStackTrace();
				
			}	catch(ExceptionInInitializerError  e){
					
					e.printStackTrace();					
					// Marks the start as failed so the title area shows cannotConnect.
					RdpApplet.cannotStart=true;
					
			}catch(AccessControlException e){
				
				e.printStackTrace();
				RdpApplet.cannotStart=true;
			
			} catch (NullPointerException e) {
				
				e.printStackTrace();
		
			} finally{
			  
			  // Runs after success and after every caught exception.
			  parentApplet.onFinished();
			  parentApplet.canClickToFront=false;
			}
			
		}
	}
