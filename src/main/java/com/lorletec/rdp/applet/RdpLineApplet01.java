/*
 * Sets up a design01/ line applet, 942×22 with KB in/out, without its own background image, and
 * enables click-to-front after base init.
 */
package com.lorletec.rdp.applet;

public class RdpLineApplet01 extends RdpLineAppletAll
{
  @Override
  public void init()
  {
    jpgPath = "design01/";
    System.out.println("RdpLineApplet01: Imagepath set to: " + jpgPath);

    withKBInOut = true;
    oiHeight    = 22;
    oiWidth     = 942;
    
    super.init();

    canClickToFront = true;
  }

  @Override
  public void destroy()
  {
    super.destroy();
  }
}
