/*
 * Runs an RDP client inside a browser applet and draws a small status bar with clickable icons for
 * the session window, the SSL certificate and the redirected drive. init loads the icon images
 * into ClickRegion objects and installs the mouse listeners. start turns applet parameters into a
 * separator-joined argument line, splits it into an array and hands it, with a new RdesktopHH, to
 * an RdpThread; stop ends the session and destroy releases the images, the dialog thread and the
 * click timer. paintBackGraphic redraws the whole bar into an offscreen image and also sets each
 * region's click rectangle, so mouse hit tests use the layout of the last paint. The user
 * preferences notify two observers: one swaps the redirected drive of the running session, and the
 * other (the applet) refreshes the shown drive and repaints.
 */
package com.lorletec.rdp.applet;

import com.lorletec.rdp.RdesktopHH;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;

import net.propero.rdp.RdesktopException;

import org.apache.log4j.Logger;

/**
 * Parameter example for applet tag
 * <pre> 
		&lt; param name="prop" value="localProp.txt" &gt;

		&lt;param name="closeURLTarget" value="_blank"&gt;

		&lt;param name="redirectClipboardOff" value="false"&gt;
		&lt;param name="rdp4" value="false"&gt;
		&lt;param name="PerfFlag" value="0x02"&gt;
		&lt;param name="realuser" value="uuu"&gt;
		&lt;param name="realdomain" value="ddd"&gt;
		&lt;param name="ticket" value="ttt"&gt;
		&lt;param name="password" value="pw"&gt;
		&lt;param name="reSound" value="false"&gt;
 * </pre>
 *
 */
public class RdpApplet extends Applet implements Observer {
    /**
     * Sets the hand cursor over a clickable region and repaints only when the hovered region
     * changes; the hit test also switches each region's current image to hover or normal.
     */
    class MyMouseMotionAdapter extends MouseMotionAdapter {
        @Override
        public void mouseMoved(MouseEvent e) {
            // Every region is tested even after a hit, because onHooverAndCanClick resets the
            // image of the regions not under the mouse; when regions overlap, the highest index
            // wins.
            int tmpOnClickRegion = -1;
            for (int ii = 0; ii < nClickRegions; ii++) {
                if (arrClickRegions[ii].onHooverAndCanClick(e.getX(), e.getY())) {
                    tmpOnClickRegion = ii;
                }
            }
            // The front region only counts as a link when a session window exists to raise;
            // otherwise the default cursor is shown even though the region reports a hit.
            if (tmpOnClickRegion == -1 || (tmpOnClickRegion == ClickToFront && (rDesktop == null || rDesktop.common == null))) {
                RdpApplet.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } else {
                RdpApplet.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            // Comparing with the field avoids a repaint on every mouse move inside the same
            // region: moving within region 4 keeps onClickRegion at 4 and paints nothing.
            if (onClickRegion != tmpOnClickRegion) {
				onClickRegion = tmpOnClickRegion;
                repaint();
			}
        }
    }

    /**
     * Scheduled on clickTimer after a click. When it fires it puts the clicked region back to its
     * normal image and repaints, so the pressed look lasts MSEC_SHOW_CLICKED_BUTTON milliseconds.
     */
    class TimerTaskResetClickButton extends TimerTask {
        private ClickRegion clicked = null;

        public TimerTaskResetClickButton(ClickRegion clicked) {
            this.clicked = clicked;
        }

        @Override
        public void run() {
            clicked.resetCurrImage();
            repaint();
        }
    }

    /**
     * Resolves a click to a region index and runs that region's action; hit testing uses the
     * rectangles set by the last paintBackGraphic.
     */
    class MyMouseAdapter extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // This local variable shadows the applet's hover field, so a click leaves the hover
            // state alone; as in mouseMoved, the highest matching index wins.
            int onClickRegion = -1;
            for (int ii = 0; ii < nClickRegions; ii++) {
                if (arrClickRegions[ii].onClicked(e.getX(), e.getY())) {
                    onClickRegion = ii;
                }
            }
            // The repaint shows the clicked image that onClicked just set; the timer task below
            // swaps it back.
            repaint();
            // -1 means nothing was hit, and no reset is scheduled. Otherwise the applet's click
            // timer resets the button.
            if (onClickRegion != -1) {
                TimerTaskResetClickButton tt = new TimerTaskResetClickButton(arrClickRegions[onClickRegion]);
                clickTimer.schedule(tt, MSEC_SHOW_CLICKED_BUTTON);
            }
            // Both the drive text (ClickHomeDir) and the drive icon (ClickHomeImg) open the
            // non-modal drive dialog. The KB regions are built with canClick false, so a hit never
            // selects their cases.
            switch (onClickRegion) {
                case ClickHomeDir:
                case ClickHomeImg:
                    showDriveDlg(true, 0);
                    break;
                case ClickCert:
                    if (rDesktop != null) {
						System.out.println("..show Cert!");
						rDesktop.showSSLcert(doModalCert);
					}
                    break;
                case ClickToFront:
                    if (rDesktop != null && rDesktop.common != null) {
						// Seamless sessions have their own frame object, so the options flag
						// decides which window is raised.
						if (rDesktop.common.options.seamless) {
							System.out.println("SeamlessFrames toFront");
							rDesktop.common.seamlessFrame.toFront();
						} else {
							System.out.println("Frame toFront");
							rDesktop.common.frame.toFront();
						}
					}
                    break;
                case ClickKBIn:
                    break;
                case ClickKBOut:
                    break;
            }
        }
    }

    // the imagepath for the controlfiles
    static String jpgPath = "design01/";
    /**
     * File names below are looked up under jpgPath through getImageResource. An empty name loads
     * no image for that state, so the region keeps its normal image on hover or click.
     */
    static String jpg_HOME_YES = "home-yes.jpg";
    static String jpg_HOME_YES_HOOVER = "";
    static String jpg_HOME_YES_CLICKED = "";
    static String jpg_HOME_NO = "home-no.jpg";
    static String jpg_HOME_NO_HOOVER = "";
    static String jpg_HOME_NO_CLICKED = "";
    static String jpg_HOME_DISABLED = "home-disable.jpg";
    static String jpg_SSL_YES = "ssl-yes.jpg";
    static String jpg_SSL_YES_HOOVER = "";
    static String jpg_SSL_YES_CLICKED = "";
    static String jpg_SSL_NO = "ssl-no.jpg";
    static String jpg_KBIN = "in-gruen.jpg", jpg_KBOUT = "out-rot.jpg";
    /**
     * The front region has no image names, so it draws nothing and its click rectangle is set
     * directly in paintBackGraphic.
     */
    static String jpg_APPSYM = "",
        jpg_APPSYM_HOOVER = "",
        jpg_APPSYM_CLICKED = "";

    /**
     * Delay in milliseconds before TimerTaskResetClickButton restores a clicked region's normal
     * image.
     */
    static int MSEC_SHOW_CLICKED_BUTTON = 800;
    /**
     * One timer for all click resets, cancelled in destroy.
     */
    Timer clickTimer = new Timer(true);

    /**
     * Class for all Clickregions in the control-image at the bottom
     */
    public class ClickRegion {
        /**
         * A region switches imgCurr among these three images; any of them may be null when its
         * file name was empty or when canClick was false at construction.
         */
        Image imgNormal = null, imgHoover = null, imgClicked = null;
        Image imgCurr = null;
        /**
         * imgRect holds the bounds of the last drawn image. rmouseClickRegion is the hit
         * rectangle, which starts empty (0,0,0,0) and matches no point until drawImg or
         * setClickRegion gives it a size.
         */
        Rectangle imgRect = new Rectangle();
        Rectangle rmouseClickRegion = new Rectangle();
        public boolean canClick = false; // also hoover

        /**
         * Hover and clicked images are loaded only when the region is clickable; imgCurr starts at
         * the normal image, which stays null for an empty name.
         */
        public ClickRegion(String norm, String hoover, String clicked, boolean canClick) {
            if (norm != null && !norm.equals("")) {
				imgNormal = getImageResource(norm);
			}
            if (canClick) {
                if (hoover != null && !hoover.equals("")) {
					imgHoover = getImageResource(hoover);
				}
                if (clicked != null && !clicked.equals("")) {
					imgClicked = getImageResource(clicked);
				}
            }
            this.canClick = canClick;
            imgCurr = imgNormal;
        }

        /**
         * Flushes the image resources; the applet's destroy calls this for every slot of
         * arrClickRegions.
         */
        public void destroy() {
            if (imgNormal != null) {
				imgNormal.flush();
			}
            if (imgHoover != null) {
				imgHoover.flush();
			}
            if (imgClicked != null) {
				imgClicked.flush();
			}
            if (imgCurr != null) {
				imgCurr.flush();
			}
        }

        /**
         * With no normal image the current image is left as it is.
         */
        public void resetCurrImage() {
            if (imgNormal != null) {
				imgCurr = imgNormal;
			}
        }

        public Image currImage() {
            return imgCurr;
        }

        /**
         * Replaces all three images and shows the new normal image right away.
         */
        public void setImages(Image norm, Image hoover, Image clicked) {
            imgNormal = norm;
            imgHoover = hoover;
            imgClicked = clicked;
            imgCurr = imgNormal;
        }
        /**
         * Width and height come from the last drawImg, so they are 0 before the first paint of
         * this object.
         */
        public int getClickImgWidth() {
			return imgRect.width;
		}
        public Image getCurrImage() {
            return imgCurr;
        }
        public int getClickImgHeight() {
			return imgRect.height;
		}
        /**
         * Called by drawImg with the image bounds, and called directly for regions without an
         * image, such as the drive text and the front region.
         */
        public void setClickRegion(int x, int y, int w, int h) {
            this.rmouseClickRegion.x = x;
            this.rmouseClickRegion.y = y;
            this.rmouseClickRegion.width = w;
            this.rmouseClickRegion.height = h;
        }
        public void setCanClick(boolean can) {
            canClick = can;
        }

        /**
         * Side effect: a hit shows the hover image when one exists, and a miss always reverts to
         * the normal image, so callers must test every region on each move.
         */
        public boolean onHooverAndCanClick(int x, int y) {
            Point pp = new Point(x, y);
            if (canClick && rmouseClickRegion.contains(pp)) {
				if (imgHoover != null) {
					imgCurr = imgHoover;
				}
				return true;
			}
            imgCurr = imgNormal;
            return false;
        }

        /**
         * Records the drawn bounds and makes them the hit rectangle. Images from getImageResource
         * were waited for with MediaTracker, so their sizes are normally known; AWT reports -1 for
         * a size it does not know yet. With no current image nothing is drawn and the old
         * rectangles stay.
         */
        public void drawImg(Graphics g, int x, int y, Applet observer) {
            if (imgCurr != null) {
                g.drawImage(imgCurr, x, y, observer);
                imgRect.x = x;
                imgRect.y = y;
                imgRect.height = imgCurr.getHeight(observer);
                imgRect.width = imgCurr.getWidth(observer);
                // call this before onClicked!
                setClickRegion(x, y, imgRect.width, imgRect.height);
            }
        }
        /**
         * Uses the same hit rule as onHooverAndCanClick, but a hit shows the clicked image; a
         * region with canClick false never reports a click.
         */
        public boolean onClicked(int x, int y) {
            Point pp = new Point(x, y);
            if (canClick && rmouseClickRegion.contains(pp)) {
				if (imgClicked != null) {
					imgCurr = imgClicked;
				}
				return true;
			}
            imgCurr = imgNormal;
            return false;
        }
    }

    /**
     * While true, every paint replaces the state text with the cannotConnect message; it starts
     * true and is not cleared in this class.
     */
    public static boolean cannotStart = true;
    /**
     * Pixel gaps used between icons, texts and the bar edges.
     */
    int spaceX = 4, spaceY = 4;
    /**
     * Used only when the redirectOutput parameter is yes: System.out and System.err then go to
     * aPrintStream, which appends to aTextArea.
     */
    TextArea aTextArea = null;
    PrintStream aPrintStream = null;
    boolean redirectOutput = false;

    String optstr;
    int posOptstrAb = 0;
    static Logger logger = null;

    /**
     * Created in start and null before start and after destroy; the paint and mouse paths check
     * it, and its common field, before use.
     */
    RdesktopHH rDesktop = null;

    /**
     * These are indexes into arrClickRegions. nClickRegions must stay one above the highest index.
     */
    static final int ClickKBIn = 0;
	static final int ClickKBOut = 1;
	static final int ClickHomeImg = 2;
	static final int ClickHomeDir = 3;
	static final int ClickCert = 4;
	static final int ClickToFront = 5;
	static final int nClickRegions = 6;
	/**
	 * The ClickHomeImg slot is swapped among homeDirYes, homeDirNo and homeDirDisabled on each
	 * paintBackGraphic, so the three objects keep their own image state.
	 */
	ClickRegion[] arrClickRegions = new ClickRegion[nClickRegions];
	ClickRegion homeDirYes, homeDirNo, homeDirDisabled;
	/**
	 * Index of the hovered region, -1 for none; only mouseMoved writes it.
	 */
	int onClickRegion = -1;

    /**
     * Decides in init whether the two KB regions are created.
     */
    boolean withKBInOut = true; // und Arrows
    boolean canShowZert = false;
    /**
     * Set in init from the reDrives parameter; false disables the drive dialog, the drive regions
     * and the --redirectDrives argument.
     */
    boolean canChooseRDir = true;
    boolean canClickToFront = false;

    String dispUser;

    /**
     * Open dialog to choose remote directory as drive on this local client
     */
    DlgSettings dlg = null;
    boolean doModalSets = true;
    /**
     * Passed to showSSLcert when the certificate region is clicked.
     */
    boolean doModalCert = true;
    String appName = "HHJavaRDP";

    // from applet paramter
    String dlgDriveText = "";
    /**
     * Filled in start. The dialog runs threaded unless dlgDriveShowModal is set true, a modal
     * timeout of 0 means no close timer, and dlgDriveNeverOnStart suppresses the dialog at start.
     */
    boolean dlgDriveShowThreaded = true;
    int dlgDriveModalTimeout = 0;
    boolean dlgDriveNeverOnStart = false;

    /**
     * Created in init with size oiWidth by oiHeight; paint draws nothing while it is null.
     */
    Image offscreenImage;

    // Attention: must fit to size of backImage!
    int oiHeight = 105; // Offscreen height
    int oiWidth = 405; // Offscreen width
    int wControl = 350; // width modal control
    int hControl = 46; // hight  modal control
    /**
     * Moves every text baseline up by this many pixels; 0 keeps the texts on the computed
     * baselines.
     */
    int hOffText = 0;

    Color colContolBackground = Color.BLACK;
	Color colTextKBs = Color.WHITE;
	Color colTextOther = Color.WHITE;
	Color colTextDisabled = Color.GRAY;
	/**
	 * Also used as the fill of the whole offscreen image around the bar.
	 */
	Color colSepLines = new Color(0x4f6373);

    /**
     * Holds the chosen drive name and directory; start registers the two observers on it and stop
     * removes them.
     */
    UserPrefs2 userPrefs = new UserPrefs2("");
	/**
	 * Directory of the drive shown in the bar; empty means no drive is selected, and a failed
	 * drive swap resets it to empty.
	 */
	String rDriveAppSession = "";

    /**
     * Swaps the redirected drive of a running session when the user preferences change. After an
     * RdesktopException the new drive is not redirected, and the bar shows no drive.
     */
    class ObserverRDriveChanged implements Observer {
        /**
         * The old drive is removed before the new one is set; nothing happens before start has
         * created rDesktop.
         */
        public void update(Observable o, Object args) {
            if (rDesktop != null) {
                try {
                    rDesktop.removeLastRDrive();
                    rDesktop.setNewRDrive(userPrefs.getRDriveName(), userPrefs.getRDriveDir());
                    rDriveAppSession = userPrefs.getRDriveDir();
                } catch (RdesktopException e) {
					e.printStackTrace();
					rDriveAppSession = "";
					repaint();
				}
            }
        }
    }

    /**
     * Cut str to Pixel StrWidth, add "..." on end
     * @param g
     * @param str
     * @param maxPixWidth
     * @return
     */
    public String cutStrToMaxPixLen(Graphics g, String str, int maxPixWidth) {
        // A string that fits is returned unchanged. Otherwise characters are dropped from the end
        // until the text plus "..." fits: a 120-pixel string with maxPixWidth 80 is shortened
        // until it and "..." need at most 80 pixels, and if nothing fits the result is just "...".
        if (g.getFontMetrics().stringWidth(str) <= maxPixWidth) {
			return str;
		}
        while (g.getFontMetrics().stringWidth(str + "...") > maxPixWidth && str.length() > 0) {
			str = str.substring(0, str.length() - 1);
		}
        return str + "...";
    }

    /**
     * Draws the current drive icon, which also resets the icon's hit rectangle to the drawn
     * bounds.
     */
    public void setHomeButton(Graphics g, int x, int y) {
        arrClickRegions[ClickHomeImg].drawImg(g, x, y, RdpApplet.this);
    }

    /**
     * y is the text baseline. The icon top sits hh - spaceY above it, the text starts two gaps
     * after the icon and is cut to the width left over, and the ClickHomeDir rectangle covers that
     * text strip, hh pixels high above the baseline. With the defaults paintBackGraphic passes x =
     * 111, y = 46 and width = 243.
     */
    public void setHomeButton2(int x, int y, int width, String dispRDrive, Color fg, Graphics g) {
        // The height is read before drawing, so it comes from this object's previous draw, which
        // is 0 right after paintBackGraphic swaps in an object that has not been drawn yet.
        int hh = arrClickRegions[ClickHomeImg].getClickImgHeight();
        setHomeButton(g, x, y - hh + spaceY);
        g.setFont(new Font("SansSerif", Font.PLAIN, 11));
        g.setColor(fg);

        int strx = x + spaceX + arrClickRegions[ClickHomeImg].getClickImgWidth() + spaceX;
        int stry = y;
        int ww = width - (spaceX + arrClickRegions[ClickHomeImg].getClickImgWidth() + spaceX);
        String str = cutStrToMaxPixLen(g, dispRDrive, ww);
        g.drawString(str, strx, stry - hOffText);
        arrClickRegions[ClickHomeDir].setClickRegion(strx, stry - hh, ww, hh);
    }
    /**
     * draw background-graphic with KB-sizes, state and user
     */
    public void paintBackGraphic() {
        // Needs the offscreen image from init; paint and start call this before drawing or before
        // starting the session thread.
        if (offscreenImage == null) {
			return;
		}
        // A fresh Graphics is taken on each call and disposed at the end.
        Graphics g = offscreenImage.getGraphics();

        int strx, stry;
        String str;
        Color colBackground = colSepLines;
        // position back-control

        int xControl = (oiWidth - wControl) / 2, yControl = (oiHeight - hControl) / 2;
        // With the defaults the bar is centred: xControl = (405 - 350) / 2 = 27 and yControl =
        // (105 - 46) / 2 = 29, so xMid = 107 splits the KB column from the state column and yMid =
        // 29 + 23 = 52 splits the upper row from the lower one.
        int xMid = xControl + 80;
        int yMid = yControl + hControl / 2;

        g.setColor(colBackground);
        g.fillRect(0, 0, oiWidth, oiHeight);

        g.setFont(new Font("SansSerif", Font.PLAIN, 9));
        str = StringRes.getString("dontClose");
        int width = g.getFontMetrics().stringWidth(str);
        // The notice is centred over the bar and drawn 10 pixels above it, at y = 19 with the
        // defaults.
        int x = xControl + (wControl - width) / 2;
        int y = yControl - 10;
        // draw text Leseanleitung
        g.setColor(new Color(0xd9d7ac));
        g.drawString(str, x, y);

        // control-bar background not transparent
        g.setColor(colContolBackground);
        g.fillRect(xControl, yControl, wControl, hControl);

        g.setColor(colSepLines);
        g.drawLine(xMid, yMid, xControl + wControl, yMid);
        // vertical mid line
        g.drawLine(xMid, yControl, xMid, yControl + hControl);

        /** 
         * draw static formates
         */
        arrClickRegions[ClickKBOut/*arrows*/].drawImg(g, xControl + spaceX, yControl + spaceY, RdpApplet.this);
        // KBOut is drawn in the upper row and KBIn in the lower row at the left edge; the
        // certificate icon starts the lower right row, and its width later offsets the state text.
        // The front region set below covers the whole left column from (1, 1), xMid wide and
        // hControl high, and is set again on each paint.
        arrClickRegions[ClickKBIn/*arrows*/].drawImg(g, xControl + spaceX, yMid + spaceY, RdpApplet.this);
        arrClickRegions[ClickCert/*arrows*/].drawImg(g, xMid + spaceX, yMid + spaceY, RdpApplet.this);

        // always able to click to connect-Frame
        arrClickRegions[ClickToFront].setClickRegion(1, 1, xMid, hControl);

        // RemoteDrives
        String dispRDrive = StringRes.getString("rDriveNotAllowed");
        JButton selHome = null;
        int ix = xMid + spaceX;
        int iy = yMid - (spaceY + 2); // baseline y
        // A non-zero drive error from the running session disables the drive controls in the same
        // way as reDrives=no.
        boolean disabledOnTS = (rDesktop != null && rDesktop.getRDriveServerConnectionError() != 0);
        // There are three cases. A drive that is allowed and chosen shows homeDirYes with the
        // directory; one that is allowed but empty shows homeDirNo with the not-selected text;
        // anything else shows homeDirDisabled and makes the drive text unclickable.
        if (canChooseRDir && !disabledOnTS) {
			arrClickRegions[ClickHomeDir].setCanClick(true);
			if (rDriveAppSession.equals("")) {
				arrClickRegions[ClickHomeImg] = homeDirNo;
				setHomeButton2(ix, iy, wControl - xMid, StringRes.getString("rDriveNotSelected"), colTextOther, g);
			} else {
				dispRDrive = rDriveAppSession;
				arrClickRegions[ClickHomeImg] = homeDirYes;
				setHomeButton2(ix, iy, wControl - xMid, dispRDrive, colTextOther, g);
			}
		} else {
			arrClickRegions[ClickHomeDir].setCanClick(false);
			arrClickRegions[ClickHomeImg] = homeDirDisabled;
			setHomeButton2(ix, iy, wControl - xMid, StringRes.getString("rDriveNotAllowed"), colTextDisabled, g);
		}

        g.setFont(new Font("SansSerif", Font.PLAIN, 11));
        g.setColor(colTextOther);

        String msg = null;

        // connection state
        boolean show0 = false; // DISCONNECT, WARN
        // The numeric states come from common. States 4, 6 and 7 also force both KB rates to 0,
        // and state 7 calls setBsRecv(0) on every paint that sees it; any other number leaves msg
        // null.
        if (rDesktop != null && rDesktop.common != null) {
			switch (rDesktop.common.getConnectionState()) {
	            case 1:
					msg = StringRes.getString("CONNECTING");
	                break;
	            case 2:
					msg = StringRes.getString("CONNECTED");
	                break;
	            case 3:
					msg = StringRes.getString("DISCONNECTING");
	                break;
	            case 4:
					show0 = true;
					msg = StringRes.getString("DISCONNECTED");
	                break;
	            case 5:
					msg = StringRes.getString("SESSIONCLOSING");
	                break;
	            case 6:
					show0 = true;
					msg = StringRes.getString("SESSIONCLOSED");
	                break;
	            case 7:
					show0 = true;
					msg = StringRes.getString("STILLCONNECTED");
					rDesktop.common.setBsRecv(0);
					break;
			}
		}
        // cannotStart overrides whatever state was read; with neither a known state nor the flag,
        // the bar shows "...".
        if (cannotStart) {
			msg = StringRes.getString("cannotConnect");
		}
        if (msg == null) {
			msg = "...";
		}

        // state
        strx = xMid + spaceX + arrClickRegions[ClickCert].getClickImgWidth() + spaceX;
        // The state text starts after the certificate icon on the lower baseline and is cut so it
        // ends at wControl.
        stry = yControl + hControl - (spaceY + 2);
        str = cutStrToMaxPixLen(g, msg, wControl - strx);
        g.drawString(str, strx, stry - hOffText);

        // The full, uncut width sets stateTo, the leftmost x the user separator may take.
        int pixLenState = g.getFontMetrics().stringWidth(msg);
        int stateTo = strx + spaceX + pixLenState;

        int pixLenUser = 0;
        stry = yControl + hControl - (spaceY + 2);
        // A missing or empty realuser parameter shows the unknown text instead.
        if (dispUser == null || dispUser.equals("")) {
			str = StringRes.getString("unknown");
		} else {
			str = dispUser;
		}

        pixLenUser = g.getFontMetrics().stringWidth(str);

        // connect-user
        g.setColor(colSepLines);
        // Example: a user name 60 pixels wide gives strx = 350 - 68 = 282. If the state text ends
        // at stateTo = 300, the separator moves to 300 and the name starts at 304, cut to 46
        // pixels.
        strx = wControl - (pixLenUser + spaceX + spaceX);
        // seperation-line between state and user
        if (stateTo > strx) {
			strx = stateTo;
		}
        g.drawLine(strx, yMid, strx, yControl + hControl);
        g.setColor(colTextOther);
        strx += spaceX;
        str = cutStrToMaxPixLen(g, str, wControl - strx);
        g.drawString(str, strx, stry - hOffText);

        // KB sent/recevied
        long sendKBs = 0, recvKBs = 0;

		if (rDesktop != null && rDesktop.common != null) {
			sendKBs = rDesktop.common.getKBsSend();
		}

        // show zero when disconnected
        if (show0) {
			sendKBs = 0;
		}
        // kb sent right aligned
        str = Long.toString(sendKBs) + " KB/s";
        // Right-aligned against the mid line: with the defaults the text ends at xMid - 6 = 101,
        // whatever its width.
        strx = xMid - spaceX - 2 - g.getFontMetrics().stringWidth(str);
        // kb sent line
        g.setColor(colTextKBs);
        g.drawString(str, strx, yMid - (spaceY + 2) - hOffText);

		if (rDesktop != null && rDesktop.common != null) {
			recvKBs = rDesktop.common.getKBsRecv();
		}

        // show zero when disconnected
        if (show0) {
			recvKBs = 0;
		}
        // kb received right aligned
        str = Long.toString(recvKBs) + " KB/s";
        strx = xMid - spaceX - 2 - g.getFontMetrics().stringWidth(str);
        // kb rcvd line
        g.drawString(str, strx, yControl + hControl - (spaceY + 2) - hOffText);
        g.dispose();
    }

    @Override
    public void paint(Graphics g) {
        // Rebuilds the bar from the current state first, so every paint shows the latest values.
        if (offscreenImage != null) {
            // draw controlbar into offscreen-graphic-buffer
            paintBackGraphic();
            // draw the complete buffer
            g.drawImage(offscreenImage, 0, 0, this);
        }
    }

    /**
     * Observer callback from userPrefs: takes the new directory and paints at once through
     * getGraphics instead of waiting for repaint.
     */
    public void update(Observable o, Object arg) {
        rDriveAppSession = userPrefs.getRDriveDir();
        Graphics g = getGraphics();
        // null while the applet is not displayable
        if (g != null) {
            update(g);
            g.dispose();
        }
    }
    /**
     * Overriden so we can exclude the default call to clearRect in update,
     * which would cause flickering
     */
    @Override
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * @param desc - output description
     * @param doGc - call System.gc() before
     */
    public static void showMem(String desc, boolean doGc) {
        // Without doGc only desc is printed; with it, the totals after System.gc() are printed in
        // KB (bytes / 1024).
        System.out.println(desc);

        long total, free, used;
        total = Runtime.getRuntime().totalMemory();
        free = Runtime.getRuntime().freeMemory();
        used = total - free;

        if (doGc) {
			System.out.println("call System.gc()!!");
			System.gc();
			total = Runtime.getRuntime().totalMemory();
			free = Runtime.getRuntime().freeMemory();
			used = total - free;
			System.out.println(desc + " - TOTAL/FREE/USED memory  after gc(): " + (total / 1024) + "/"
					+ (free / 1024) + "/" + (used / 1024));
		}
    }

    /**
     * Builds the URL from the code base and a file name; a malformed URL is printed and getImage
     * receives null.
     */
    private Image loadImage(String filename) {
        URL url = null;
        try {
            url = new URL(getCodeBase().toString() + filename);
        } catch (Exception e) {
			e.printStackTrace();
		}
        Image img = getImage(url);
        return img;
    }
    /**
     * Get Img from class path
     * @param name
     * @return
     */
    public Image getImageResource(String name) {
        Image img = null;
        try {
            // Uses the context class loader, so images come from the class path under jpgPath,
            // e.g. design01/home-yes.jpg.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            URL url = loader.getResource(jpgPath + name);
            img = getToolkit().getImage(url);

            // Blocks until the image has loaded or failed, so ClickRegion sizes are usually
            // available at the first paint; an interrupt ends the wait early and is ignored.
            MediaTracker mt = new MediaTracker(this);
            mt.addImage(img, 0);
            try {
                mt.waitForAll();
            } catch (InterruptedException error) {
            }
        } catch (Exception e) {
            // Any failure, such as a missing resource, is printed, and the image built so far,
            // possibly null, is returned.
            System.err.println("Error in getImageResource: " + jpgPath + name);
            e.printStackTrace();
            System.err.println(e.toString());
        }
        return img;
    }

    // APPLET
    @Override
    public void init() {
        try {
            showMem("Applet Init", false);
            System.out.println("---- init Applet....");
            System.out.println("RdpApplet: Imagepath is: " + jpgPath);
            // Must run before paintBackGraphic, which returns early without it; AWT's createImage
            // returns null while the applet is not displayable.
            offscreenImage = createImage(oiWidth, oiHeight);

            rDriveAppSession = userPrefs.getRDriveDir();
            String reDrives = getParameter("reDrives");
            canChooseRDir = true;
            if (reDrives != null) {
				// Only "no" or "false", in any case, turns redirection off; any other value, or no
				// parameter, keeps it on.
				canChooseRDir = !reDrives.toLowerCase().equals("no") && !reDrives.toLowerCase().equals("false");
			}

            homeDirYes = new ClickRegion(jpg_HOME_YES, jpg_HOME_YES_HOOVER, jpg_HOME_YES_CLICKED, canChooseRDir);
            homeDirNo = new ClickRegion(jpg_HOME_NO, jpg_HOME_NO_HOOVER, jpg_HOME_NO_CLICKED, canChooseRDir);
            // The disabled icon is never clickable, whatever reDrives says.
            homeDirDisabled = new ClickRegion(jpg_HOME_DISABLED, "", "", false);
            // paintBackGraphic puts the current home region here; until then the disabled one
            arrClickRegions[ClickHomeImg] = homeDirDisabled;
            // The drive text has no image; its rectangle comes from setHomeButton2 and its
            // clickability from paintBackGraphic.
            arrClickRegions[ClickHomeDir] = new ClickRegion("", "", "", false);
            String zert = getParameter("sslgateway");
            // This local variable, not the field of the same name, chooses the certificate icon: a
            // non-empty sslgateway parameter gives a clickable icon with hover and clicked images.
            boolean canShowZert = (zert != null && !zert.equals(""));
            if (canShowZert) {
                arrClickRegions[ClickCert] = new ClickRegion(jpg_SSL_YES, jpg_SSL_YES_HOOVER, jpg_SSL_YES_CLICKED, true);
            } else {
                arrClickRegions[ClickCert] = new ClickRegion(jpg_SSL_NO, "", "", false);
            }

            if (withKBInOut) {
                arrClickRegions[ClickKBIn] = new ClickRegion(jpg_KBIN, "", "", false);
                arrClickRegions[ClickKBOut] = new ClickRegion(jpg_KBOUT, "", "", false);
            }
            arrClickRegions[ClickToFront] = new ClickRegion(jpg_APPSYM, jpg_APPSYM_HOOVER, jpg_APPSYM_CLICKED, true);

            try {
                // Logger creation errors are printed and leave logger null, and every later use of
                // logger here checks for null.
                logger = Logger.getLogger(RdpApplet.class); // Log4JApp
            } catch (ExceptionInInitializerError e) {
				e.printStackTrace();
			} catch (AccessControlException e) {
				e.printStackTrace();
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
            addMouseListener(new MyMouseAdapter());
            addMouseMotionListener(new MyMouseMotionAdapter());

            // isSet accepts only "yes" in any case, unlike genFlag, which also takes true and 1.
            redirectOutput = (isSet("redirectOutput"));
            if (redirectOutput) {
                // Redirect System.out to FilteredStream
                aPrintStream = new PrintStream(new FilteredStream(new ByteArrayOutputStream()));
                System.setOut(aPrintStream);
                System.setErr(aPrintStream);
                // Create a TextArea and lay it out
                aTextArea = new TextArea();
                // The BorderLayout centre makes the text area fill the applet.
                setLayout(new BorderLayout());
                // Add components to Applet
                add("Center", aTextArea);
            }
        } catch (Exception e) {
			e.printStackTrace();
		}

        System.out.println("...init Applet END");
    }

    RdpThread rThread = null;
    ShowDriveDlgThread dlgDriveThread = null;

    /**
     * Does nothing when drives are not allowed. Threaded mode starts a ShowDriveDlgThread, kept so
     * destroy can close it. Otherwise a modal DlgSettings blocks in showDlg, a TimerTaskCloseDlg
     * is scheduled on its own Timer when timeoutMs > 0, and that timer is cancelled once the
     * dialog returns so it cannot fire later.
     */
    private void showDriveDlg(boolean threaded, int timeoutMs) {
        if (canChooseRDir) {
            if (threaded) {
                dlgDriveThread = new ShowDriveDlgThread(dlgDriveText, userPrefs, this);
                dlgDriveThread.start();
            } else {
                dlg = new DlgSettings(dlgDriveText, userPrefs, true, dlgDriveNeverOnStart);
                Timer timer = null;
                if (timeoutMs > 0) {
                    TimerTaskCloseDlg tt = new TimerTaskCloseDlg(dlg);
                    timer = new Timer();
                    timer.schedule(tt, timeoutMs);
                }
                dlg.showDlg();
                if (timer != null) {
                    timer.cancel();
                }
                dlg = null;
            }
        }
    }
    @Override
    public String getName() {
        return appName;
    }

    @Override
    public void start() {
        showMem("Applet Start", false);

        // Overwrites the default name; getParameter returns null when the tag has no appName.
        appName = getParameter("appName");

        System.out.println("---- start Applet (" + appName + " " + RdesktopHH.version + ")....");

        // Each option is appended after SEP, and an unset parameter yields an empty string, so
        // runs of SEP appear that StringTokenizer treats as one delimiter. Example:
        // --noShellMaximize, then -u with value name, then an unset -p give the tokens
        // --noShellMaximize, -u, name.
        String argLine = "";
        argLine += "--noShellMaximize";

        argLine += SEP + genParam("-m", "keymap");
        argLine += SEP + genParam("-u", "username");
        argLine += SEP + genParam("-p", "password");
        argLine += SEP + genParam("-n", "hostname");
        argLine += SEP + genParam("-t", "port");
        argLine += SEP + genParam("-l", "debug_level");
        argLine += SEP + genParam("-s", "shell");
        argLine += SEP + genParam("-T", "title");
        argLine += SEP + genFlag("--redirectSound", "reSound");
        argLine += SEP + genFlag("-A", "seamless");
        argLine += SEP + genFlag("-f", "fullscreen");
        // -s is added twice, once for shell and once for command; when both are set, both pairs
        // reach the array in this order.
        argLine += SEP + genParam("-s", "command");
        argLine += SEP + genParam("-d", "domain");
        argLine += SEP + genParam("-o", "bpp");
        argLine += SEP + genParam("-g", "geometry");
        argLine += SEP + genParam("-c", "directory");
        argLine += SEP + genFlag("--console", "console");
        argLine += SEP + genFlag("--use_rdp4", "rdp4");
        // logging
        argLine += SEP+genFlag("--debug_key", "debug_key");
        argLine += SEP+genFlag("--debug_hex", "debug_hex");
        argLine += SEP+genFlag("--debug_hex_drives", "debug_hex_drives");
        argLine += SEP + genFlag("--no_remap_hash", "no_remap_hash");

        argLine += SEP + genFlag("--bmcache", "bmcache");
        argLine += SEP + genParam("--log4j_config", "log4j_config");

        argLine += SEP + genParam("--perfFlag", "perfflag");

        argLine += SEP + genFlag("--redirectClipboardOff", "redirectClipboardOff");

        // RemoteApp (RAIL)
        argLine += SEP + genFlag("--seamlessRAIL", "remoteAppOn");

        argLine += SEP + genFlag("--seamlessRAILdbg", "remoteAppDbg");
        argLine += SEP + genFlag("--showMsgIfServerCannotRAIL", "remoteAppMsgIfServerCannotRail");
        // RemoteApp Shell
        argLine += SEP + genParam("--seamlessRAILApp", "remoteApp");
        argLine += SEP + genParam("--seamlessRAILAppParam", "remoteAppParam");

        argLine += SEP + genFlag("--mppcCompression", "mppcCompression");

        // NET-PROXY
        // ssl gateway
        argLine += SEP + genParam("--sslgateway", "sslgateway");

        argLine += SEP + genParam("--proxy", "proxy");
        argLine += SEP + genParam("--proxytype", "proxytype");

        // TS.
        argLine += SEP + genParam("--ticket", "ticket");
        argLine += SEP + genParam("--realuser", "realuser");
        argLine += SEP + genParam("--realdomain", "realdomain");

        argLine += SEP + genParam("--sessionsharing", "sessionsharing");
        argLine += SEP + genParam("--serverlist", "serverlist");

        argLine += SEP + genFlag("--geometry100Percent", "geometry100Percent");

        // R-DRIVES
        // observe remove old RDRives and add new
        userPrefs.addObserver(new ObserverRDriveChanged());
        // observe if changed than repaint
        userPrefs.addObserver(this);

        // noServer is true when the server parameter is missing or empty; it skips the modal start
        // dialog and is passed on to RdpThread.
        boolean noServer = getParameter("server") == null || getParameter("server").length() == 0;

        dlgDriveText = getParameter("dlgDriveText");
        // The dialog is threaded unless dlgDriveShowModal is yes, true or 1, and
        // dlgDriveNeverOnStart takes the same values; the flag X only serves to test whether
        // genFlag returned anything.
        dlgDriveShowThreaded = (genFlag("X", "dlgDriveShowModal").length() == 0);
        dlgDriveNeverOnStart = (genFlag("X", "dlgDriveNeverOnStart").length() != 0);
        String ss = getParameter("dlgDriveModalTimeoutMsec");
        if (ss != null) {
			try {
				// An unparsable value is printed and the timeout stays 0, meaning no close timer.
				dlgDriveModalTimeout = Integer.parseInt(ss);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
        // The modal dialog runs before --redirectDrives is appended below, so a drive chosen in it
        // can reach the session arguments through rDriveAppSession.
        if (!noServer) {
            if (!dlgDriveNeverOnStart) {
                if (!dlgDriveShowThreaded) {
                    if (canChooseRDir && userPrefs.openDlgOnStart) {
                        // modal - link by threaded TimerTask
                        if (logger != null) {
                            logger.info("show Dlg on start (not threaded) with timeout " + dlgDriveModalTimeout + " msecs");
                        }
                        showDriveDlg(false, dlgDriveModalTimeout);
                    }
                }
            }
        }

        // --redirectDrives=r-drive-name[=/path]
        if (canChooseRDir) {
            // Example: drive name H and directory /home/x give the tokens --redirectDrives and
            // H=/home/x.
            if (!rDriveAppSession.equals("")) {
				argLine += SEP + "--redirectDrives" + SEP + userPrefs.getRDriveName() + "=" + userPrefs.getRDriveDir();
			}
        }
        // The server value is appended without an option name, as the last token.
        argLine += SEP + genParam("","server");

        System.out.println(getDocumentBase());
        System.out.println(getCodeBase());

        // STRING TO ARGS
        StringTokenizer tok = new StringTokenizer(argLine, SEP);
        // countTokens already skips empty runs, so the loop fills the array exactly.
        String[] args = new String[tok.countTokens()];
        int nArgs = 0;

        while (tok.hasMoreTokens()) {
			args[nArgs++] = tok.nextToken();
		}

        try {
            // The constructor must set up common, since it is dereferenced right away; a
            // NullPointerException from this block is only printed.
            rDesktop = new RdesktopHH();
            rDesktop.common.underApplet = true;
            rDesktop.common.applet = this;
            // genFlag returns "xx" only for a sysTray value of yes, true or 1.
            if  (genFlag("xx", "sysTray").equals("xx")) {
    			rDesktop.setWithTray(true);
            }

            // show below controlbar => connection name
            dispUser = getParameter("realuser");

            String closeURL = getParameter("closeURL");
            String closeURLTarget = getParameter("closeURLTarget");
            System.out.println("realuser: " + getParameter("realuser") + " ++ closeURL: " + closeURL + "; ++ closeURLTarget: "
					+ closeURLTarget);
            // The thread receives the parsed arguments, the closeURL and closeURLTarget
            // parameters, the applet and noServer.
            rThread = new RdpThread(rDesktop, args, closeURL, closeURLTarget, this, noServer);
            String msg = "!!START Thread: redirect_on_exit: " + getParameter("redirect_on_exit") + "[" + this + "]";
            if (logger != null) {
				logger.info(msg);
			} else {
				System.out.println(msg);
			}
            // paint to offscreenimage
            paintBackGraphic();
            rThread.start();
        } catch (NullPointerException e) {
			e.printStackTrace();
		}
        // The threaded dialog opens only after the session thread starts, so a drive chosen there
        // reaches the session through ObserverRDriveChanged rather than the argument line.
        if (!dlgDriveNeverOnStart) {
			if (dlgDriveShowThreaded) {
				if (canChooseRDir) {
	                if (userPrefs.openDlgOnStart) {
                        if (logger != null) {
                            logger.info("show Dlg on start (threaded)");
                        }
						// not modal
						showDriveDlg(true, 0);
					}
				}
			}
		}
        System.out.println("... start Applet END");
    }
    @Override
    public void stop() {
        System.out.println("--- stop Applet 1");
        try {
            System.out.println("... try paint");
            if (logger != null) {
				logger.debug("!!STOP!!");
			}
            if (rDesktop != null && rDesktop.common != null) {
                System.out.println("... rDesktop exit");
                rDesktop.common.exit("RdpApplet - stop");
            }
            System.out.println("... stop Applet --- common.exit done");
        } catch (NoClassDefFoundError e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Removing both observers lets the next start register them again without duplicates.
        userPrefs.deleteObservers();

        // rThread is cleared and one thread waiting on this applet's monitor is woken, inside the
        // synchronized block that notify requires.
        synchronized (this) {
            rThread = null;
            if (logger != null) {
				logger.debug("!!STOP Thread notify!!");
			}
            System.out.println("!!STOP Thread notify!");
            // signal rthread 
            notify();
        }
        showMem("Applet Stop", true);
        System.out.println("... stopt Applet END");
    }
    @Override
    public void destroy() {
        System.out.println("--- destroy Applet");
        // end destroy of ClickRegion
        for (int ii = 0; ii < nClickRegions; ii++) {
			arrClickRegions[ii].destroy();
		}
        if (offscreenImage != null) {
			offscreenImage.flush();
		}
        if (dlgDriveThread != null) {
			dlgDriveThread.close();
		}
        // Cancelling drops any pending button reset, so no TimerTaskResetClickButton runs after
        // destroy.
        clickTimer.cancel();
        super.destroy();
        rDesktop = null;
        rThread = null;

        showMem("Applet Destroy", true);
        System.out.println("... destroy Applet END");
    }

    /**
     * Separator for the argument line; a parameter value that contains this character is split
     * into several arguments by the tokenizer.
     */
    final static String SEP = "\u00a7";

    private boolean isSet(String parameter) {
        String s = getParameter(parameter);
        // Only "yes", in any case, counts as set; a missing parameter is false.
        if (s != null && s.equalsIgnoreCase("yes")) {
			return true;
		}
        return false;
    }

    /**
     * Create Arg for applet as flag if param=yes
     * @param flag
     * @param parameter
     * @return
     */
    private String genFlag(String flag, String parameter) {
        // Returns flag for yes, true or 1, and the empty string for no, false, 0, any other value
        // or a missing parameter, all compared ignoring case. Example: seamless=TRUE gives -A.
        String s = getParameter(parameter);
        if (s != null) {
            System.out.println("Flag: " + parameter + " = " + s);
            if (s.equalsIgnoreCase("no")
                    || s.equalsIgnoreCase("false")
                    || s.equalsIgnoreCase("0")) {
				return "";
			} else if (s.equalsIgnoreCase("yes")
					|| s.equalsIgnoreCase("true")
					|| s.equalsIgnoreCase("1")) {
				return flag;
			}
        }
        return "";
    }
    /**
     * create concatenated flags from the perf flag parameter
     * @param parameter Parameter value string
     * @return String
     */
    private String genParamFromPerfflag(String parameter) {
        String s = getParameter(parameter);
        String name = "";
        System.out.println("PerfFlag: " + parameter + "=" + s);
        // A missing or empty value, or the text null, yields no flags.
        if (s == null || s.equals("") || s.equals("null")) {
			return "";
		}
        // The value is parsed as a decimal int, and a non-numeric one throws NumberFormatException
        // to the caller. Example: 384 has bit 0x08 clear and bits 0x80 and 0x100 set, giving
        // --theming, --fontsmoothing and --desktopcomposition, each followed by SEP.
        int perfFlag = Integer.parseInt(s);
        if ((perfFlag & 0x08) == 0) {
			name += "--theming" + SEP;
		}
        if ((perfFlag & 0x80) != 0) {
			name += "--fontsmoothing" + SEP;
		}
        if ((perfFlag & 0x100) != 0) {
			name += "--desktopcomposition" + SEP;
		}
        return name;
    }

    /**
     * @param name - name of the option if value set, eg. --sessionsharing
     * name = "" - only value in param
     * @param parameter - name of the config parameter
     * @return -
     */
    private String genParam(String name, String parameter) {
        String s = getParameter(parameter);
        if (s == null || s.equals("")) {
			return "";
		}
        // The values of password and ticket are logged only as ****.
        System.out.println("Parameter: " + parameter + " = "
                + (parameter.equals("password") || parameter.equals("ticket") ? "****" : s));
        // An empty name returns the bare value, as used for the server.
        if (name != "" ) {
			return name + SEP + s;
		}
		// without name !!
        return s;
    }
    /** 
     * Write output into the text area
     */
    class FilteredStream extends FilterOutputStream {
        /**
         * The byte-array writes append text decoded with the platform default charset to aTextArea
         * and pass nothing on; a single-byte write(int) falls through to the wrapped stream.
         */
        public FilteredStream(OutputStream aStream) {
            super(aStream);
        }
        @Override
        public void write(byte b[]) throws IOException {
            String aString = new String(b);
            aTextArea.append(aString);
        }
        @Override
        public void write(byte b[], int off, int len) throws IOException {
            String aString = new String(b, off, len);
            aTextArea.append(aString);
        }
    }

    /**
     * Has no body, so a call has no effect.
     */
    public void onFinished() {
    }
}
