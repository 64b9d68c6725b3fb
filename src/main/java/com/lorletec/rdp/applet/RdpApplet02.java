/*
 * Selects the design02/ images, colors and text offset and derives the control and image heights,
 * all assigned before super.init() so they are in place when it runs.
 */
package com.lorletec.rdp.applet;

import java.awt.Color;

public class RdpApplet02 extends RdpApplet
{
	final static int IMG_HEIGHT	=	26;
	
	@Override
	public void init()
	{
		jpgPath = "design02/";
		
		jpg_HOME_YES_HOOVER = "home-yes-hoover.jpg";
		jpg_HOME_YES_CLICKED = "home-yes-clicked.jpg";
		jpg_HOME_NO_HOOVER = "home-no-hoover.jpg";
		jpg_HOME_NO_CLICKED = "home-no-clicked.jpg";

		jpg_SSL_YES_HOOVER = "ssl-yes-hoover.jpg";
		jpg_SSL_YES_CLICKED = "ssl-yes-clicked.jpg";
		
		// Two image rows, each with spaceY above and below: with spaceY 3, (26+6)+(26+6) = 64.
		hControl	= IMG_HEIGHT + spaceY + spaceY + (IMG_HEIGHT + spaceY + spaceY);
		oiHeight	= hControl + (oiWidth - wControl);
		
		colContolBackground = new Color(0xB0BBC9);
		
		hOffText = 5;
		colTextKBs = Color.WHITE;
		colTextOther = Color.BLACK;
		
		super.init();
	}
}
