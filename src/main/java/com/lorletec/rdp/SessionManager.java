/*
 * Keeps a fixed pool of ten session slots behind one shared static instance, and the public
 * methods that read or change slots are synchronized so slot updates happen one at a time.
 * RegisterSession claims the lowest free slot and returns its index as the session ID, or -1 when
 * all are taken. Callers pass that ID to getSessionTitle, StartInExsitingSession and
 * DeleteSession. FindSession returns the first in-use shareable slot whose color depth, sound and
 * login type equal the request and whose server and user pass ServerMatch and UserMatch.
 * DeleteSession only clears the in-use flag, so a slot keeps its old fields until it is registered
 * again.
 */
package com.lorletec.rdp;

import org.apache.log4j.Logger;

public class SessionManager
{
	static Logger logger = Logger.getLogger(SessionManager.class);
	
	/**
	 * Created when the class loads; because the constructor is public, any other instance would
	 * hold its own separate slots.
	 */
	private static SessionManager theSessionManager = new SessionManager();
	
	private final static int MAX_SESSIONS = 10;
	
	/**
	 * Index in this array is the session ID; bInUse marks a slot as taken.
	 */
	SessionInfo[] Sessions = null;
	
	public static SessionManager GetSessionManager()
	{
		return theSessionManager;
	}
	
	public SessionManager()
	{
		// Every slot is filled up front, so other methods can read slot fields without null
		// checks.
		Sessions = new SessionInfo[MAX_SESSIONS];
		for(int i=0; i<MAX_SESSIONS; i++)
		{
			Sessions[i] = new SessionInfo();
		}
	}
	
	/**
	 * Returns "" for a free slot; sessionIdx must lie in 0..9 or the array access throws.
	 */
	public synchronized String getSessionTitle(int sessionIdx)
	{
		String title = "";
		if(Sessions[sessionIdx].bInUse)
			title = Sessions[sessionIdx].Title;
		return title;
	}
	
	public synchronized int RegisterSession(String Server, String User, String Domain,
								String Title, int nColorDepth, int nSound, int nLoginType,
													boolean bShareSession, CommandChannel cmdChannel)
	{
		int nResult = -1;
		
		// The loop stops once nResult is set, so the lowest free index wins: with slots 0 and 2 in
		// use and 1 free, the result is 1.
		for(int i=0; i<MAX_SESSIONS && nResult==-1; i++)
		{
			if(Sessions[i].bInUse==false)
			{
				nResult = i;
				
				Sessions[i].bInUse = true;
				Sessions[i].Server = Server;
				Sessions[i].User = User;
				Sessions[i].Domain = Domain;
				Sessions[i].Title = Title;
				Sessions[i].nColorDepth = nColorDepth;
				Sessions[i].nSound = nSound;
				Sessions[i].nLoginType = nLoginType;
				Sessions[i].bShareSession = bShareSession;
				Sessions[i].cmdChannel = cmdChannel;
			}
		}

		String Message = "NetManSessionID: " + nResult;
		logger.info(Message);

		return nResult;
	}

	public synchronized int FindSession(String ServerList, String User, String Domain,
										int nColorDepth, int nSound, int nLoginType)
	{
		int nResult = -1;
		String Message;

		Message = "FindSession: " + User + " " + Domain + " " + nColorDepth + " " +
									nSound + " " + nLoginType;
		logger.info(Message);
		
		for(int i=0; i<MAX_SESSIONS && nResult==-1; i++)
		{
			
			if(Sessions[i].bInUse)
			{
				Message = "--- " +
							Sessions[i].Server + " " +
							Sessions[i].User + " " +
							Sessions[i].Domain + " " + 
							Sessions[i].Title + " " +
							Sessions[i].nColorDepth + " " +
							Sessions[i].nSound + " " +
							Sessions[i].nLoginType;
				if(Sessions[i].bShareSession)
					Message += " true"; else Message += " false";
				logger.info(Message);
			}
					
			// The chained ifs work as one AND; the first slot passing them all ends the loop.
			if(Sessions[i].bInUse && Sessions[i].bShareSession)
			if(nColorDepth==Sessions[i].nColorDepth)
			if(nSound ==Sessions[i].nSound)
			if(nLoginType==Sessions[i].nLoginType)
			if(ServerMatch(ServerList, Sessions[i].Server))
			if(UserMatch(User, Domain, Sessions[i].User, Sessions[i].Domain, nLoginType))
			{
				nResult = i;
			}
		}
		
		return nResult;
	}

	public synchronized int SaveApplication(String Application)
	{
		return -1;
	}

	/**
	 * IDs outside 0..9, including -1 from a full RegisterSession, are only logged and free
	 * nothing.
	 */
	public synchronized void DeleteSession(int nSessionID)
	{
		String Message;

		Message = "Delete Session: " + nSessionID;
		logger.info(Message);
		
		if(nSessionID<MAX_SESSIONS && nSessionID >=0)
		{
			Sessions[nSessionID].bInUse = false;
		}
		
		for(int i=0; i<MAX_SESSIONS; i++)
		{
			if(Sessions[i].bInUse)
			{
				Message = "still running session: "+
						i + ": " +
						Sessions[i].Server + " " +
						Sessions[i].User + " " +
						Sessions[i].Domain + " " + 
						Sessions[i].Title + " " +
						Sessions[i].nColorDepth + " " +
						Sessions[i].nSound + " " +
						Sessions[i].nLoginType;
				if(Sessions[i].bShareSession)
				{
					Message += " true";
				} else
				{
					Message += " false";
				}
				logger.info(Message);
			}
		}
	}

	public synchronized String GetApplication(int n)
	{
		return null;
	}

	/**
	 * SessionID must be a valid index; the title is appended so getSessionTitle returns a
	 * comma-joined list, and the ticket goes out over that slot's command channel.
	 */
	public synchronized void StartInExsitingSession(int SessionID, String Ticket, String title)
	{
		String Message = "SendTicket sessionID/InUse: " + SessionID + "/" + (Sessions[SessionID].bInUse ? "yes" : "no");
		logger.info(Message);
		if(Sessions[SessionID].bInUse)
		{
			Sessions[SessionID].Title += ", " + title;
			
			Sessions[SessionID].cmdChannel.SendNewTicket(Ticket);
		}
	}
	
	/**
	 * A null or empty list matches any server; otherwise both sides are wrapped in '|' so only
	 * whole entries match: list "a|b" becomes "|a|b|", which contains "|a|" but not "|ab|".
	 */
	private boolean ServerMatch(String ServerList, String Server)
	{
		boolean bResult = false;
		
		if(ServerList==null || ServerList.length()==0)
		{
			logger.info("Server does match -- ServerList is empty");
			bResult = true;
		} else
		{
			String List    = "|" + ServerList + "|";
			String _Server = "|" + Server     + "|";
			
			bResult = List.contains(_Server);
		}

		if(bResult)
		{
			logger.info("Server does match");
		} else
		{
			logger.info("Server does not match: " + " " + Server + "/" + (ServerList!=null ? ServerList : "noServerList"));
		}

		return bResult;
	}
	
	/**
	 * An empty requested user matches anyone; two users that both contain "NMANON" match whatever
	 * their domains; otherwise user and domain must both be equal.
	 */
	private boolean UserMatch(String User1, String Domain1, String User2, String Domain2, int nLoginType)
	{
		boolean bResult = false;
		
		logger.info("UserMatch: " + User1 + "@" + Domain1 + " - " + User2 + "@" + Domain2);
		
		if(User1==null || User1.length()==0)
		{
			logger.info("No User1");
			bResult = true;
		} else
		{
	        if (User1.contains("NMANON") && User2.contains("NMANON"))
	        {
	        	logger.info("NMANON");
				bResult = true;
			} else
			{
				bResult = (User1.equals(User2) && Domain1.equals(Domain2));
			}
		}

		if(bResult)
		{
			logger.info("User does match");
		} else
		{
			logger.info("User does not match");
		}
		
		return bResult;
	}
}
