/*
 * Rejects repeated authorization header values within a session: for each session cookie value it
 * remembers the most recent ten headers and fails any request that reuses one of them.
 */
package auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.LocalServer;
import app.LogHolder;

import app.config.AppConfig;

public abstract class SessionTokenGuard 
{
    private static final String logTag = "b";
	private static Map tokensBySession;

	
    /**
     * Being static synchronized, all calls share one lock around the shared map. The android
     * system type or a missing session cookie passes unchecked, and a missing authorization header
     * fails. Any exception, e.g. from an absent systemtype value, returns false.
     */
    public static synchronized boolean isValid(final LocalServer.Request request, final String sessionIdCookieName)
    {
    	boolean validRequest = true;
        synchronized (request) 
        {
        	try
        	{
                if(AppConfig.getInstance().getValue("systemtype").equalsIgnoreCase("android") == true)
                {
                    return validRequest;
                }
            	final String sessionId = request.getCookies().getCookieValue(sessionIdCookieName);
            	// no session cookie: nothing to track
    			if (sessionId == null || sessionId.length() == 0)
            	{
        			return true;
        		}
            	String secret = request.getHeaders().get("authorization");
            	if(secret == null) 
            	{
            		return false;
            	}
            	ArrayList tokens = (ArrayList)tokensBySession.get(sessionId);
            	if(tokens != null)
            	{
            		if(tokens.contains(secret)) 
            		{
            			return false;
            		} 
            		else if(tokens.size() >= 10) 
            		{
            			// At ten entries the oldest is dropped before adding, so an eleventh
            			// distinct value evicts the first, which is then accepted again.
            			tokens.remove(0);
            		}
            	} 
            	else 
            	{
            		tokens = new ArrayList();
            		tokensBySession.put(sessionId, tokens);
            	}
            	tokens.add(secret);
        	}
        	catch (Exception e)
        	{
            	LogHolder.getLogger().getLogger().logError(logTag + " isValid " + e.getMessage());
            	validRequest = false;
        	}
        }	
    	return validRequest;
    }
    
    static 
    {
        tokensBySession = new HashMap();
    }
}
