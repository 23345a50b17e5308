/*
 * Keeps per-user state for the servlet in an HttpSession under keys prefixed "sqlcdsn." and gates
 * requests with HTTP Basic authentication. doAuthorize returns true at once when a non-empty
 * username is already stored. Otherwise it decodes the Authorization header, stores the username
 * and password, and accepts them only if SqlcCatalogConnection.createConnection returns a
 * connection, blanking the username when it does not. The put/get/remove pairs are typed wrappers
 * over single session values, so each getter returns null until its matching put runs.
 */
package com.b2.sqlcdsn;

import java.io.IOException;
import java.util.Base64;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

///////////////////
//
//  Public class SqlcSession
//
//	A simple wrapper class for obtaining session data via the Session object
//
//
////////////////////////////////////////////////////////////////////////////////
public class SqlcSession
{
	protected static final String BASENAME	= "sqlcdsn";
	protected static final String USERNAME	= BASENAME + ".user";
	protected static final String PASSWORD	= BASENAME + ".password";
	protected static final String CATALOG	= BASENAME + ".catalog";
    protected static final String PORT		= BASENAME + ".port";
	protected static final String RESULTS	= BASENAME + ".results";
 	protected static final String REMOVEDSN	= BASENAME + ".remove.dsn";
	protected static final String UPDATE	= BASENAME + ".update";
	protected static final String PROGRESS	= BASENAME + ".progress";
	protected static final String PROGRESSDISPLAYED	= BASENAME + ".progressDisplayed";
	protected static final String ERROR					= BASENAME + ".error";
	
	/**
	 * Every accessor reads or writes this session directly, so values are shared by all requests
	 * that carry the same session.
	 */
	protected HttpSession session;

	SqlcSession( HttpSession s )
	{
		session = s;
	}

	HttpSession getSession()
	{
		return session;
	}

	boolean doAuthorize(HttpServletRequest req, HttpServletResponse res,
							HttpServlet sqlcdsn, SqlcAction action) throws SqlcDsnException
	{
    	try
    	{
        	//Check for existing username
        	String user = getUsername();
        	// A stored non-empty username counts as logged in; a failed login stores an empty
        	// string, which falls through to a fresh check.
        	if(user != null && user.length() > 0 )
            	return true;

        	//If SSL is required then the request must have been processed over a secured channel
        	String scheme = req.getScheme();
        	// The flag is a request attribute, not a header; only the case-insensitive value
        	// "true" on a non-https scheme gives the 403.
        	String sslRequired = (String)req.getAttribute("SSL_REQUIRED_FOR_LOGIN");
        	if( scheme.equalsIgnoreCase("https") == false &&
            	sslRequired != null && sslRequired.equalsIgnoreCase("true") == true )
        	{
            	res.sendError(HttpServletResponse.SC_FORBIDDEN, 
                           "Accessing this servlet requires a secure connection.");
            	return false;
        	}

        	//See if the request contains authorization header information
        	String auth = req.getHeader("Authorization");
        	if( auth == null )
        	{
            	// A missing header gets a 401 with this challenge, which makes a browser prompt
            	// for credentials and resend with a header.
            	res.setHeader("WWW-Authenticate", "BASIC realm=\"SQLCDSN\"");  
            	res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            	return false;
        	}
        	//Check to see is the authorization is BASIC
        	else if( auth.toUpperCase().startsWith("BASIC ") == false )
        	{
            	res.sendError(HttpServletResponse.SC_FORBIDDEN, "Only BASIC Authorization is supported.");
            	return false;
        	}

        	//Decode a BASIC authorization header
        	String userpassEncoded = auth.substring(6);  
        	// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks;
        	// the bytes become text in the platform default charset.
        	String userpassDecoded = new String(Base64.getMimeDecoder().decode(userpassEncoded));            
        	int colon = userpassDecoded.indexOf(':');
        	// Example: "bob:pw" gives colon 3, username "bob" and password "pw"; with no colon,
        	// colon + 1 is 0, so the whole text becomes the password and the empty username is
        	// refused below.
        	String username = colon == -1 ? "" : userpassDecoded.substring(0, colon);
        	String password = userpassDecoded.substring(colon+1);
        	username = username.trim();
        	password = password.trim();
        	//Make sure a username was provided
        	if( username.length() == 0 )
        	{
            	res.setHeader("WWW-Authenticate", "BASIC realm=\"SQLCDSN\"");  
            	res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Username is required");
            	return false;
        	}
        	// The credentials go into the session before the connection attempt, and the username
        	// is blanked afterwards if no connection results.
        	putUsername(username);
        	putPassword(password);

        	//Make sure the credentials are valid - Create an catalog connection
        	SqlcConnection conn = null;
        	try
        	{
            	conn = SqlcCatalogConnection.createConnection(action);
        	}
        	finally
        	{
            	// The finally block also runs when createConnection throws SqlcDsnException, so
            	// the username is blanked before that exception leaves this method.
            	if(conn == null)
            	{
                	//Username and password are no longer needed
                	putUsername("");
            	}
        	}
        	if(conn == null)
        	{
            	res.setHeader("WWW-Authenticate", "BASIC realm=\"SQLCDSN\"");
            	res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid Username/Password");
            	return false;
        	}

        	return true;
    	}   
    	catch(IOException e)
    	{
        	// An IOException, which can come from sendError, ends the check as a refusal.
        	return false;
    	}
	}

	SessionData getSessionData()
	{
		// Built from the current session values, any of which may be null.
		return new SessionData( getUsername(), getPassword(), getCatalog() );
	}

    /** Puts a catalog object in the session. **/
	void putCatalog( SqlcCatalogConnection catalog )
	{
        // putValue, getValue and removeValue are the older HttpSession names for setAttribute,
        // getAttribute and removeAttribute.
        session.putValue( CATALOG, catalog );
	}

    /** Gets a catalog object from the session. **/
	SqlcCatalogConnection getCatalog()
	{
		// The cast throws ClassCastException if another type was stored under this key.
		return (SqlcCatalogConnection)session.getValue( CATALOG );
	}

	void putResults( Vector results )
	{
		session.putValue( RESULTS, results );
	}

	Vector getResults()
	{
		return (Vector)session.getValue( RESULTS );
	}

    void removeResults()
    {
        session.removeValue( RESULTS );
    }

	void putRemoveDsn( String dsn )
	{
		session.putValue( REMOVEDSN, dsn );
	}

	String getRemoveDsn()
	{
		return (String)session.getValue( REMOVEDSN );
	}

    void removeRemoveDsn()
    {
        session.removeValue( REMOVEDSN );
    }

	void putUsername( String username )
	{
		session.putValue( USERNAME, username );
	}

	String getUsername()
	{
		return (String)session.getValue( USERNAME );
	}

	void putPassword( String password )
	{
		session.putValue( PASSWORD, password );
	}

	String getPassword()
	{
		return (String)session.getValue( PASSWORD );
	}

	void putUpdateInfo( UpdateInfo info )
	{
		session.putValue( UPDATE, info );
	}

	UpdateInfo getUpdateInfo()
	{
		return (UpdateInfo)session.getValue( UPDATE );
	}

    void removeUpdateInfo()
    {
        session.removeValue( UPDATE );
    }

	void putProgressMessage( String message )
	{
		session.putValue( PROGRESS, message );
	}

	String getProgressMessage()
	{
		return (String)session.getValue( PROGRESS );
	}

    void removeProgressMessage()
    {
        session.removeValue( PROGRESS );
    }

	void putErrorMessage( String message )
	{
		session.putValue( ERROR, message );
	}

	String getErrorMessage()
	{
		return (String)session.getValue( ERROR );
	}

    void removeErrorMessage()
    {
        session.removeValue( ERROR );
    }

	void setProgressDisplayed()
	{
		// The marker is the literal "yes", which progressHasBeenDisplayed compares against.
		session.putValue( PROGRESSDISPLAYED, "yes" );
    }

	boolean progressHasBeenDisplayed()
	{
		String pD = (String)session.getValue( PROGRESSDISPLAYED );
		// Any value other than "yes", or no value at all, counts as not displayed.
		if ( pD != null && pD.equals( "yes" ))
			return true;
		else
			return false;
	}

    void removeProgressDisplayed()
    {
        session.removeValue( PROGRESSDISPLAYED );
    }
}
