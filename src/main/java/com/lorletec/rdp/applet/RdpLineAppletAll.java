/*
 * Paints a one-row control strip for the applet into an offscreen image and copies it to the
 * screen. paint calls paintBackGraphic, which fills the background, draws the separator lines and
 * the home-directory and certificate buttons, and then calls displayTitleOrState. That method
 * shows a state message or the session or seamless title, and only in state 2 it calls displayKBs
 * to draw the receive and send rates. Column positions are set once by the field initializers, so
 * changing a width later does not move any column.
 */
package com.lorletec.rdp.applet;

import com.lorletec.rdp.SessionManager;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * All in one line: title/state, KB in/out and buttons.
 */
public class RdpLineAppletAll extends RdpApplet{

  int hControl = 22;
  int wTitles = 700; //title and state+kb in/out
  int wKBInOrOut = 60;
  int wButtons = 40; //shared (with separators)

  /**
   * The KB-in column begins exactly where the title column ends.
   */
  int xLineKBIn= wTitles; //start of kb in
  int xLineTitleState= spaceX; //start of title/state writing

  /**
   * With the defaults, xLineKBOut is 700+60+40=800, xLineBottons is 800+60+40=900 and wControl is
   * 940.
   */
  int xLineKBOut= xLineKBIn + wKBInOrOut + wButtons;
  int xLineBottons= xLineKBOut + wKBInOrOut + wButtons;
  int wControl= xLineBottons + wButtons;

  boolean KBInOutWithSep= true;

  Image imgBg=null;

  /**
   * Reads the rates, or shows 0 when there is no desktop or common object. For each direction it
   * draws the icon, if any, and then the text cut to the pixels that are left in its column.
   */
  public void displayKBs(Graphics g, boolean withSep){

    long recvKBs=0, sendKBs=0;

    if (rDesktop!=null && rDesktop.common!=null){
      recvKBs=rDesktop.common.getKBsRecv();
      sendKBs=rDesktop.common.getKBsSend();
    }

    if (withSep){
      g.setColor(colSepLines);
      g.drawLine(xLineKBOut, 0, xLineKBOut, hControl);
    }

    g.setFont(new Font("SansSerif", Font.PLAIN, 11));
    g.setColor(colTextKBs);
    int xx=xLineKBIn+spaceX;
    if (arrClickRegions[ClickKBIn]!=null){
      arrClickRegions[ClickKBIn].drawImg(g,xx,spaceY, this);
      xx+= arrClickRegions[ClickKBIn].getClickImgWidth();
    }
    xx+=spaceX;

    String strIn= Long.toString(recvKBs) + " KB/s";
    // Text baseline, shared by both rates and raised by hOffText when drawn.
    int yy= hControl-(spaceY+2);
    // The KB-in text may only run up to the KB-out column.
    String text=cutStrToMaxPixLen(g, strIn, xLineKBOut- xx);
    g.drawString(text,xx,yy-hOffText);

    xx= xLineKBOut+spaceX;
    if (arrClickRegions[ClickKBOut]!=null){
      arrClickRegions[ClickKBOut].drawImg(g,xx,spaceY, this);
      xx+= arrClickRegions[ClickKBOut].getClickImgWidth();
    }
    xx+=spaceX;

    String strOut= Long.toString(sendKBs) + " KB/s";
    text=cutStrToMaxPixLen(g, strOut, xLineKBOut+wKBInOrOut- xx);
    g.drawString(text,xx,yy-hOffText);
  }

  public void displayTitleOrState(Graphics g){

    g.setFont(new Font("SansSerif", Font.PLAIN, 11));
    String msg= null;
    // Defaults to 1 so that, with no desktop, the state!=2 test below still lets a cannotStart
    // message replace the title.
    int state= 1;

    if (rDesktop!=null && rDesktop.common!=null){
      state= rDesktop.common.getConnectionState();
      switch(state){
      case 1:
        msg=StringRes.getString("CONNECTING");
        break;
      case 2:
        // Rates are drawn only while connected.
        displayKBs(g, KBInOutWithSep);
        msg=StringRes.getString("CONNECTED");
        break;
      case 3:
        msg=StringRes.getString("DISCONNECTING");
        break;
      case 4:
        msg=StringRes.getString("DISCONNECTED");
        break;
      case 5:
        msg=StringRes.getString("SESSIONCLOSING");
        break;
      case 6:
        msg=StringRes.getString("SESSIONCLOSED");
        break;
      case 7:
        msg=StringRes.getString("STILLCONNECTED");

        // In state 7 the received-bytes counter is reset on every repaint.
        rDesktop.common.setBsRecv(0L); //reset received bytes counter
        break;
      }
    }

    // A failed start overrides any state message.
    if (cannotStart)
      msg= StringRes.getString("cannotConnect");

    //write title - seamless session windows can have different titles
    int strx=xLineTitleState;
    int stry= hControl-(spaceY+2);
    String title="";
    if (rDesktop!=null){
      title=SessionManager.GetSessionManager().getSessionTitle(rDesktop.sessionIdx);
      // Seamless window titles replace the session title when a seamless frame exists.
      if (rDesktop.common!=null && rDesktop.common.seamlessFrame!=null){
         title= rDesktop.common.seamlessFrame.getAppWinTitles();
      }
    }
    // In state 2 the title stays visible instead of CONNECTED. An unknown state leaves msg null,
    // so the title is shown.
    if (msg!=null && state!=2){
      title=msg;
    }

    // Cut to the pixels between the title start and the KB-in column.
    String shown=cutStrToMaxPixLen(g, title, wTitles-strx);

    g.setColor(colTextOther);
    g.drawString(shown,strx,stry-hOffText);

  }

  /**
   * Does nothing until the offscreen image exists, and repaints all of it on each call.
   */
  public void paintBackGraphic(){

    if (offscreenImage==null) return;
    Graphics g=offscreenImage.getGraphics();

    int xControl=0;
    int yControl=0;

    //background
    if (imgBg!=null)
      g.drawImage(imgBg,0,0,oiWidth, oiHeight, this);
    else{
      g.setColor(colContolBackground);
      g.fillRect(0,0,oiWidth, oiHeight);
    }

    //draw KB In , Buttons, Kb Out backgrounds
    g.setFont(new Font("SansSerif", Font.PLAIN, 9));
    g.setColor(colSepLines);

    //KB in
    g.drawLine( (xControl+xLineKBIn), (yControl), (xControl+xLineKBIn), (yControl+hControl));

    //buttons right side
    g.drawLine( (xControl+xLineBottons), (yControl), (xControl+xLineBottons), (yControl+hControl));

    //buttons left side
    int xx=xLineBottons; //buttons left side

    //home dir
    boolean disabledOnTS= (rDesktop!=null) && (rDesktop.getRDriveServerConnectionError()!=0);
    // The button shows as disabled when directory choice is off or the drive server reports a
    // nonzero error. Otherwise an empty rDriveAppSession gives the "no" image and any other value
    // gives the "yes" image.
    if (canChooseRDir && !disabledOnTS){

      if (rDriveAppSession.equals("")){
        arrClickRegions[ClickHomeImg]=homeDirNo;
        setHomeButton(g, xx+spaceX, yControl+ spaceY);
      }else{
        arrClickRegions[ClickHomeImg]=homeDirYes;
        setHomeButton(g, xx+spaceX, yControl+ spaceY);
      }
    }else{
      arrClickRegions[ClickHomeImg]=homeDirDisabled;
      setHomeButton(g, xx+spaceX, yControl+spaceY);
    }
    //dialog
    if (arrClickRegions[ClickCert].getCurrImage()!=null){
      // The certificate button sits one gap after the home button's image.
      xx+= spaceX+ arrClickRegions[ClickHomeImg].getClickImgWidth();
      arrClickRegions[ClickCert].drawImg(g, xx+spaceX, yControl+ spaceY, this);
    }

    displayTitleOrState(g);

    // While clickable, the whole title column acts as the bring-to-front region.
    if (arrClickRegions[ClickToFront].canClick)
      arrClickRegions[ClickToFront].setClickRegion(0, 0, wTitles, hControl);
    g.dispose();

  }

  public void paint(Graphics g){

    if (offscreenImage==null) return;
      // Rebuilds the offscreen image before each copy to the screen.
      paintBackGraphic(); //background grafics + static buttons
      g.drawImage(offscreenImage,0,0,this);
  }

  /**
   * Skips the background clear done by AWT's default update, so the strip is painted straight from
   * the offscreen image.
   */
  public void update(Graphics g){
    paint(g);
  }

}
