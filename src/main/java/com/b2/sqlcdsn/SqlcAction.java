/*
 * Shared base for the servlet's actions. init binds the request, response, servlet and session,
 * checks authorization and opens the response writer; only after that can a subclass's
 * doSqlcAction produce output. sendHtml streams an HTML template from BASEDIR to that writer,
 * replacing SQLC comment tags with request details or output from a generator. Connections opened
 * through the create helpers are collected so closeConnections can close them together, while
 * getCatalog keeps its catalog in the session for reuse. The newThread flag decides whether
 * displayError writes an error page now or stores the message in the session.
 */
package com.b2.sqlcdsn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public abstract class SqlcAction implements SqlcIDsnConstants {

    protected HttpServletRequest req;
    protected HttpServletResponse res;
    protected PrintWriter out;
    protected SqlcdsnServlet servlet;
    protected SqlcSession session;
    protected SessionData sessionData;
    /**
     * Every non-null connection opened by the create helpers is kept here until closeConnections
     * empties the list.
     */
    protected Vector connections = new Vector(3);
    /**
     * When true, displayError stores messages in the session instead of writing to the response.
     */
    protected boolean newThread = false;

    protected final static String BASEDIR = "/java/servlets/sqlcdsn/";
    /**
     * A full template tag is this prefix, one space, a name, one space, then the closing -->.
     */
    protected final static String SQLCTOKEN = "<!-- SQLC";
    protected final static int SQLCTOKENLEN = SQLCTOKEN.length();


    SqlcAction() {
    }


    protected void setNewThread() {
        newThread = true;
    }

    protected void clearNewThread() {
        newThread = false;
    }

    protected boolean getNewThread() {
        return newThread;
    }

    /**
     * Callers get the trimmed value, or null when the parameter is missing or only whitespace, so
     * blank and absent are treated alike.
     */
    protected String validateInput(String paramName) {
        String value = req.getParameter(paramName);
        if(value == null) {
            return null;
        }
        value = value.trim();
        if(value.length() == 0) {
            return null;
        } else {
            return value;
        }
    }


    /**
     * The caller must already have positioned rset on its first row, because the do-while reads
     * the current row before calling next. Columns 1, 2, 6 and 7 are read and trimmed when not
     * null, and one TableInfo is added per row.
     */
    protected Vector addImportableTables(ResultSet rset, short originalType) throws SQLException {

        Vector importables = new Vector(10);
        do {
            String schema = rset.getString(1);
            if( schema != null ) {
                schema = schema.trim();
            }
            String table = rset.getString(2);
            if( table != null ) {
                table = table.trim();
            }
            String userStr = rset.getString(6);
            if( userStr != null ) {
                userStr = userStr.trim();
            }
            String passwordStr = rset.getString(7);
            if( passwordStr != null ) {
                passwordStr = passwordStr.trim();
            }
            TableInfo origTableInfo;
            importables.addElement(origTableInfo = new TableInfo(
                                 originalType, schema, table, userStr, passwordStr));
            origTableInfo.checkForRenameOfOriginal();
            if(getTrace()) {
                log("adding table candidate for import: " + (schema != null ? schema + "." : "") + table);
            }
        } while(rset.next());

        return importables;
    }

    /*
     * perform common initialization
     */
    boolean init(HttpServletRequest req, HttpServletResponse res,
                   HttpServlet servlet, SqlcSession session) throws SqlcDsnException {

	// These fields are set before authorization because doAuthorize receives this action.
	this.req = req;
	this.res = res;
	this.servlet = (SqlcdsnServlet)servlet;
	this.session = session;

	/*
	 * check authorization
         */
	if(!this.session.doAuthorize(req, res, servlet, this)) {
            // On refusal the writer is never opened and sessionData is not read.
            return false;
        }
        sessionData = session.getSessionData();
        /*
         * get an output stream
         */
	try {
	    // A writer failure is logged and thrown as SqlcDsnException rather than returned as false.
	    out = res.getWriter();
	} catch (IOException ie) {
            String errStr = "Error getting writer: " + ie.getMessage();
            reportError(errStr);
            throw new SqlcDsnException(errStr);
	}
        return true;
    }


    /**
     * Subclass work, run only after init has returned true.
     */
    abstract void doSqlcAction() throws SqlcDsnException;

    /*
     * reads from a named html file and sends it to the client
     * html files can contain tags of the form
     *                  <!-- SQLC name -->
     * 5 predefined names are accepted here, other names are passed to the generator
     * if one is given
     */
    void sendHtml(String htmFile, GenerateDynamicHTML generator) throws SqlcDsnException {

	// The whole file is read into one char buffer sized from the file length, and a read that
	// returns fewer characters is reported as an error.
	String filePath = BASEDIR + htmFile;
	BufferedReader htmReader = null;
	File htmlFile = null;
	char [] charBuf = null;
	String htmString = null;

	try {

	    /*
	     * open the file
	     */
	    int numRead,  length;

	    try {
		htmlFile = new File(filePath);
		htmReader = new BufferedReader(new FileReader(htmlFile));
	    } catch (FileNotFoundException fe) {
                String errStr = "File not found :" + fe.getMessage();
                reportError(errStr);
		throw new SqlcDsnException(errStr);
	    } catch (IOException ioe) {
                String errStr = "IOException :" + ioe.getMessage();
                reportError(errStr);
		throw new SqlcDsnException(errStr);
	    }
	    length = (int) htmlFile.length();
	    charBuf = new char[length];
	    try {
		if((numRead = htmReader.read(charBuf, 0, length)) != length) {
                    String errStr = "Read error: length: " + length + " actually read: " + numRead;
                    reportError(errStr);
		    throw new SqlcDsnException(errStr);
		}
	    } catch (IOException ioe) {  
                String errStr = "Error reading htm file: " + ioe.getMessage();
                reportError(errStr);
		throw new SqlcDsnException(errStr);
	    }
	    htmString = new String(charBuf);
	    // The generator shares the request, response and writer, so its output lands exactly where
	    // its tag stood.
	    if(generator != null) {
		generator.req = req;
		generator.res = res;
		generator.out = out;
	    }
      	    
	    /*
	     * loop through the file copying to output, substituting html for predefined tags
             * as we go
	     */
	    int curPos = 0;
	    int tagStart = 0;
	    while(curPos < length) {
		if((tagStart = htmString.indexOf(SQLCTOKEN, curPos)) == -1) {
		    /*
		     * done
		     */
		    out.write(htmString.substring(curPos, length));
		    return;
		} else {
		    /*
		     * copy stuff til then to output
		     */
		    out.write(htmString.substring(curPos, tagStart));
		    /*
		     * work on the substitution
		     */
		    int nameStart = tagStart + (SQLCTOKENLEN+1);
		    // Example: for a<!-- SQLC Protocol -->b, tagStart is 1 and nameStart is 1+10=11, which
		    // skips the space after SQLC. The next space is at 19, so the name is Protocol, the
		    // substring from 20 to 23 must be -->, and curPos becomes 23, where b is copied.
		    int nameEnd = htmString.indexOf(' ', nameStart);
		    if(nameEnd == -1) {
                        String errStr = "Malformed tag: no trailing space";
                        reportError(errStr);
                        throw new SqlcDsnException(errStr);
		    }
		    String custom = htmString.substring(nameStart, nameEnd);
		    // Five names are handled here. Any other name goes to the generator; with no
		    // generator, the tag writes nothing but is still consumed.
		    if(custom.equals("ServletURL")) {
			writeServletURL();
		    } else if(custom.equals("Protocol")) {
			writeProtocol();
		    } else if(custom.equals("ServerAddr")) {
			writeServerAddr();
		    } else if(custom.equals("ServerName")) {
			writeServerName();
		    } else if(custom.equals("ServerPort")) {
			writeServerPort();
                    } else if(generator != null) {
                        generator.sendDynamic(custom);
		    }
                    /*
                     * the tag should be followed by an " -->".  check
                     */
		    if(!htmString.substring(nameEnd+1, nameEnd+4).equals("-->")) {
                        String errStr = "Malformed tag: no end of comment";
                        reportError(errStr);
                        throw new SqlcDsnException(errStr);
		    }
		    // Move past the space and the three closing characters.
		    curPos = nameEnd + 4;
		}

	    }
	} finally {
	    // The reader is closed on every exit, including thrown exceptions, and a failure to close
	    // is only logged.
	    try {
		if(htmReader != null) {
		    htmReader.close();
                }
	    } catch (IOException ioe) {
                reportError("Error closing file: " + ioe.getMessage());
	    }
	}
    }

    private void writeServletURL() {
	// The URL is passed through encodeUrl, which can add the session id, so links keep the
	// session.
	StringBuffer url = HttpUtils.getRequestURL(req);
	url = new StringBuffer(res.encodeUrl(url.toString()));
	out.write(url.toString());
    }

    private void writeProtocol() {
        StringBuffer url = HttpUtils.getRequestURL(req);
        url = new StringBuffer(res.encodeUrl(url.toString()));
        int index;
        // Writes the text before the first colon, for example http for an http URL, and nothing
        // when there is no colon.
        if((index = url.toString().indexOf(':')) != -1) {
            out.write(url.toString().substring(0, index));
        }
    }

    private void writeServerAddr() {
	out.write(req.getServerName());
    }

    private void writeServerName() {
        // The value comes from the JVM system property server.name.
        String servName = System.getProperty("server.name");
	out.write(servName);
    }

    private void writeServerPort() {
	out.write(getAdminPort());
    }

    /**
     * Each stored connection is closed in insertion order, and the list is then emptied so a later
     * call does not close them again.
     */
    protected void closeConnections() throws SqlcDsnException {

        int size = connections.size();
        for(int i = 0; i < size; i++) {
            SqlcConnection conn = (SqlcConnection)connections.elementAt(i);
            if(conn != null) {
                if(getTrace()) {
                    log("closing connection: " + conn.getDict());
                }
                conn.close(); 
            }
        }
        connections.removeAllElements();
    }

    /**
     * Null results are skipped, so the create helpers can pass a failed creation straight through.
     */
    protected void addConnection(SqlcConnection conn) {
        if(conn != null) {
            connections.addElement(conn);
        }
    }

    protected SqlcConnection createConnection(String dict) throws SqlcDsnException {  
       SqlcConnection conn = SqlcConnection.createConnection(dict, this);
       addConnection(conn);
       return conn;
    }

    protected SqlcConnection createConnection(ConnectInfo c) throws SqlcDsnException {
       return createConnection(c.dict);
    }

    /**
     * The driver name is used as the dictionary name for the connection.
     */
    protected SqlcConnection createConnection(DriverConnectInfo c) throws SqlcDsnException {
       return createConnection(c.drivername);
    }

    /**
     * A catalog made here is tracked and closed with the other connections, unlike the
     * session-held catalog from getCatalog.
     */
    protected SqlcCatalogConnection createCatalogConnection() throws SqlcDsnException {
       SqlcCatalogConnection conn = SqlcCatalogConnection.createConnection(this);
       addConnection(conn);
       return conn;
    }

    protected SqlcRemoteConnection createRemoteConnection(DriverConnectInfo c) throws SqlcDsnException {
       SqlcRemoteConnection conn = SqlcRemoteConnection.createConnection(c, this);
       addConnection(conn);
       return conn; 
    }

    protected SqlcCatalogConnection getCatalog() throws SqlcDsnException {
        /*
         * if we have a good catalog in our session, reuse it
         */
        SqlcCatalogConnection catalog = (SqlcCatalogConnection)this.sessionData.catalog;
        // The session catalog is reused while it is open; a closed one is replaced.
        if(catalog != null && !catalog.isClosed()) {
            log("reusing catalog");
            return catalog;
        }
        /*
         * otherwise construct a new one and store in the session
         */
        SqlcCatalogConnection newCatalog = SqlcCatalogConnection.createConnection(this);
        log("returning new catalog");
        // A null result leaves the session untouched, so the old closed catalog stays there and
        // null is returned.
        if(newCatalog != null) {
            session.putCatalog(newCatalog);
            this.sessionData.catalog = newCatalog;
        }
        return newCatalog;
    }

    protected void log(String msg) {
        this.servlet.log(msg);
    }

    protected void logSuccess() {
            log("action succeeded");
    }
            
    protected void reportError(String msg) {
        log(msg);
    }

    void displayError(String msg) throws SqlcDsnException {
        reportError(msg);
	// With newThread set, the message waits in the session for later display; otherwise an error
	// page is written to this response.
	if(newThread) {
	    session.putErrorMessage(msg);
        } else {
	    DoErrGeneralAction.displayErrorMessage(req, res, servlet, msg);
        }
    }

    String getLocalString(String key) {
        return Localizer.getLocalString(key);
    }

    String getPort() {
	return servlet.getPort();
    }

    String getAdminPort() {
	return servlet.getAdminPort(req);
    }

    boolean getTrace() {
	return servlet.getTrace();
    }

    SessionData getSessionData() {
	return session.getSessionData();
    }

    HttpServletRequest getServletRequest() {
	return req;
    }

    HttpServletResponse getServletResponse() {
	return res;
    }

    SqlcdsnServlet getServlet() {
	return servlet;
    }

    void putProgressMessage(String message) {
        session.putProgressMessage(message);
    }

    /**
     * Progress reporting ends with the literal message Completed.
     */
    void putEndProgressMessage() {
        session.putProgressMessage("Completed");
    }
}
