/*
 * Sets the image folder to design01/ before the base init runs.
 */
package com.lorletec.rdp.applet;

public class RdpApplet01 extends RdpApplet
{
	@Override
	public void init()
	{
		jpgPath = "design01/";
	
		super.init();
	}
}
