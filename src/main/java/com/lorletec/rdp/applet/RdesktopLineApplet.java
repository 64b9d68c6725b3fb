/*
 * Lays the status display out as a single 22-pixel strip, 942 pixels wide, reusing the parent's
 * connection start, mouse handling and drive dialog. init sets the strip size and loads a
 * background image before calling the parent init, which creates the off-screen image with that
 * size. paintBackGraphic draws the background, two divider lines, the drive button and certificate
 * icon, and a title that the disconnected message replaces.
 */
package com.lorletec.rdp.applet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;


public class RdesktopLineApplet extends RdesktopApplet
{
	
	int hControl = 22;
	
	int wTitles = 700;
	
	int wKBInOrOut = 60;
	int wButtons = 40;
	
	/**
	 * Column positions: with the defaults xLineKBIn is 700, xLineKBOut 800, xLineBottons 900 and
	 * wControl 940.
	 */
	int xLineKBIn = wTitles;
	int xLineKBOut = xLineKBIn + wKBInOrOut + wButtons;
	int xLineBottons = xLineKBOut + wKBInOrOut + wButtons;
	int wControl = xLineBottons + wButtons;
	
	

	
	/**
	 * Hides the parent's constant of the same value; code in this class reads this field.
	 */
	int space	= 4;

	
	Image imgBg;
		

	public void paintBackGraphic() {
		String title;
		
		int xControl;
		int yControl;
		
		int strx;
		int stry;
		
		if (offscreenImage == null) return;
		Graphics g = offscreenImage.getGraphics();
		Color col = new Color(0x4F6373);
		String str;
		
		
		xControl = 0;
		yControl = 0;
	
		if (imgBg != null) {
			g.drawImage(imgBg, 0, 0, oiWidth, oiHeight, this); 
		}	
		
		
		g.setFont(new Font("SansSerif", Font.PLAIN, 9));
		
		g.setColor(col);
		g.drawLine(xLineKBIn, yControl, xLineKBIn, yControl+hControl);
		g.drawLine(xLineBottons, yControl, xLineBottons, yControl+hControl);

		
		
		int xx = xLineBottons;
		
		if (canChooseRDir ) {
			if (rDriveAppSession.equals("") ) {
				setHomeButton(imgNoUserHome,  g, xx + space, yControl + space);
			} else {
				setHomeButton(imgUserHome, g,xx + space, yControl + space);
			} 
		} else { 
			setHomeButton(imgUserHomeDisabled, g, xx + space, yControl + space);
		}

		if (imgZert != null) {
			// The certificate icon follows the home icon, offset by the width of imgUserHome
			// whichever home image was drawn.
			xx = xx + space + imgUserHome.getWidth(this);
			
			g.drawImage(imgZert,  xx +space, yControl + space, this);
			rmouseZert.width =   imgZert.getWidth(this);
			rmouseZert.height =  imgZert.getHeight(this);
			rmouseZert.x =  xx + space;
			rmouseZert.y =	yControl + space;
	}
		
		
		g.setFont(new Font("SansSerif", Font.PLAIN, 11));
		g.setColor(Color.WHITE);
		
		String msg = null; 
		switch (connectionState) {
		case CONNECTING:
			msg = StringRes.getString("CONNECTING"); 
			break;		
		case DISCONNECTED:
			msg = StringRes.getString("DISCONNECTED"); 
			break;
		default: 
		}
		if (msg==null) msg = "...";

		
		strx = space;
		stry = hControl - (space+2);
		
		title = getParameter("title");
		
		// When disconnected, the status message replaces the title parameter.
		if (msg!=null&&connectionState==DISCONNECTED)
		{
			title = msg;
		}
		
		str = cutStrToMaxPixLen(g, title, wTitles-strx);
		g.drawString(str, strx, stry);
		g.dispose();

		
	}

	public void paint(Graphics g) {
		if (offscreenImage != null) {
			paintBackGraphic();
			g.drawImage(offscreenImage, 0, 0, this);
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

    public void init() 
    {
    	withKBInOut 		  = true;
  	   

    	// Set before super.init so that createImage there uses the strip size.
    	oiHeight = 22;
    	oiWidth  = 942;
  		imgBg = super.getImageResource("applet-bg.jpg");
    	super.init();
    }
   
    public void destroy()
    {
    	// imgBg comes from init, so destroy expects init to have run.
    	imgBg.flush();

    	super.destroy();
    	  
    }

}
