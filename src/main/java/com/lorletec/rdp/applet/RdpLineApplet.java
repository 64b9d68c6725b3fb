/*
 * Sets up a design01/ line applet, 942×22 with KB in/out, loading the background image before base
 * init; click-to-front is enabled afterwards, and destroy flushes the image.
 */
package com.lorletec.rdp.applet;

public class RdpLineApplet extends RdpLineAppletAll
{
	@Override
	public void init()
	{
		jpgPath = "design01/";
    System.out.println("RdpLineApplet: Imagepath set to: " + jpgPath);

    withKBInOut = true;
    oiHeight	= 22;
		oiWidth = 942;
		
		imgBg = super.getImageResource("applet-bg.jpg");

		super.init();

		canClickToFront = true;
	}

	@Override
	public void destroy()
  {
	  imgBg.flush();
    super.destroy();
  }

}
