/*
 * Sets up a 1000×26 design02/ line applet with no vertical spacing, white separators and 80-pixel
 * KB columns. paintBackGraphic replaces the base drawing, painting the bar into the offscreen
 * image from left to right. It draws an optional application icon and a separator, then one of
 * three home-button variants and an optional certificate icon. It then sets the KB-in and KB-out
 * positions, draws a separator before the title area, and hands over to displayTitleOrState.
 */
package com.lorletec.rdp.applet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class RdpLineApplet02 extends RdpLineAppletAll
{
	final static int IMG_HEIGHT	=	26;
	
	@Override
	public void init()
	{
		jpgPath = "design02/";
    System.out.println("RdpLineApplet02: Imagepath set to: " + jpgPath);
		
		jpg_HOME_YES_HOOVER = "home-yes-hoover.jpg";
		jpg_HOME_YES_CLICKED = "home-yes-clicked.jpg";
		
		jpg_HOME_NO_HOOVER = "home-no-hoover.jpg";
		jpg_HOME_NO_CLICKED = "home-no-clicked.jpg";

		jpg_SSL_YES_HOOVER = "ssl-yes-hoover.jpg";
		jpg_SSL_YES_CLICKED = "ssl-yes-clicked.jpg";
		
    jpg_APPSYM = "app-sym.jpg";
    jpg_APPSYM_HOOVER = "";
    jpg_APPSYM_CLICKED = "";

    oiHeight	= IMG_HEIGHT;
    hControl  = IMG_HEIGHT;
    oiWidth     = 1000;
    wControl    = 1000;
    spaceY      = 0;
		
		colContolBackground = new Color(0xB0BBC9);
    colSepLines = Color.WHITE;
		
		hOffText = 7;
		colTextKBs = Color.WHITE;
		colTextOther = Color.BLACK;
		
		KBInOutWithSep = false;
    xLineBottons    = 0;
    
    wKBInOrOut    = 80;

		super.init();
	}

  @Override
  public void paintBackGraphic()
  {
    // Nothing is drawn until the offscreen image exists.
    if(offscreenImage==null)
      return;

    Graphics g = offscreenImage.getGraphics();

    int xControl = 0, yControl = 0;


    // Without a background image, the bar is filled with the control background color instead.
    if(imgBg!=null)
      g.drawImage(imgBg, 0, 0, oiWidth, oiHeight, this);
    else
    {
      g.setColor(colContolBackground);
      g.fillRect(0, 0, oiWidth, oiHeight);
    }

    g.setFont(new Font("SansSerif", Font.PLAIN, 9));

    // application icon
    int xx = xLineBottons;
    
    // The app icon region is drawn only when it has an image, but the separator line is always
    // drawn.
    if(arrClickRegions[ClickToFront].getCurrImage()!=null)
    {
      arrClickRegions[ClickToFront].drawImg(g, xx, yControl+spaceY, this);
      xx += arrClickRegions[ClickToFront].getClickImgWidth();
    }
    g.setColor(colSepLines);
    g.drawLine(xx, yControl, xx, yControl + hControl);
    xx++;
    
    // A non-zero drive connection error from the remote desktop forces the disabled home button,
    // just as when choosing is not allowed; otherwise an empty rDriveAppSession selects the "no"
    // variant.
    boolean disabledOnTS = rDesktop!=null && rDesktop.getRDriveServerConnectionError()!=0;
    
    if(canChooseRDir && !disabledOnTS)
    {
      if(rDriveAppSession.equals(""))
      {
        arrClickRegions[ClickHomeImg] = homeDirNo;
        setHomeButton(g, xx, yControl+spaceY);
      } else
      {
        arrClickRegions[ClickHomeImg] = homeDirYes;
        setHomeButton(g, xx, yControl+spaceY);
      }
    } else
    {
      arrClickRegions[ClickHomeImg] = homeDirDisabled;
      setHomeButton(g, xx, yControl+spaceY);
    }
    // Advances by the width of whichever home variant was just placed in the click regions.
    xx += arrClickRegions[ClickHomeImg].getClickImgWidth();
    
    if(arrClickRegions[ClickCert].getCurrImage()!=null)
    {
      arrClickRegions[ClickCert].drawImg(g, xx, yControl+spaceY, this);
      xx += arrClickRegions[ClickCert].getClickImgWidth();
    }
    xx += spaceX;
    
    // Example with xx 200, spaceX 5, wKBInOrOut 80: KB-in at 200, KB-out at 285, separator at 375,
    // titles start at 381 and end at 1000-5 = 995, a width of 614.
    xLineKBIn = xx;
    xLineKBOut = xx + spaceX + wKBInOrOut;
    xLineTitleState = xLineKBOut + spaceX + wKBInOrOut+spaceX;
    g.setColor(colSepLines);
    g.drawLine(xLineTitleState, yControl, xLineTitleState, yControl + hControl);
    xLineTitleState += 1+spaceX;
    // wTitles is where the title column ends, as in RdpLineAppletAll
    wTitles = wControl-spaceX;
    
    displayTitleOrState(g);
    // Releases the Graphics taken from the offscreen image.
    g.dispose();
  }
}
