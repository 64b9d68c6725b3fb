package com.lorletec.rdp;

/**
 * @name SessionInfo
 * store the needed information about the session.
 * 
 */
public class SessionInfo
{
	public String  Server      = null;
	public String  User        = null;
	public String  Domain      = null;
	public String  Title       = null;

	public int     nColorDepth = 0;
	public int     nSound      = 0;
	public int     nLoginType  = 0;
	public boolean bInUse      = false;
	public boolean bShareSession = false;
	
	/**
	 * Package-private, unlike the other fields, so only this package can reach the session's
	 * command channel.
	 */
	CommandChannel cmdChannel = null;
}
