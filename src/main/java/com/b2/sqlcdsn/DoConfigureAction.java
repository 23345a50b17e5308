/*
 * Handles the buttons of the configuration page for one Data Source. doSqlcAction picks a handler
 * from whichever of the Update, Clone, Remove, ShowTables or Create parameters it finds first, in
 * that order. Update and Clone look up the Database entry in the catalog; a DriverConnectInfo
 * result takes the ODBC path and any other ConnectInfo takes the Oracle path. Each path first
 * fills oldPathInfo_ in a prepare step and only then renders a template whose dynamic tags read
 * the shared fields, so prepare must succeed before sendHtml runs. Remove only stores the DSN in
 * the session for a later confirmation page.
 */
package com.b2.sqlcdsn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class DoConfigureAction extends SqlcAction {
    Vector showTableV_;
    ConnectInfo connectInfo_;
    DriverConnectInfo driverConnectInfo_;
    OldPathInfo oldPathInfo_;

    DoConfigureAction() throws SqlcDsnException {
    
	}

	/**
	 * Only the first parameter found is acted on; if none of the five is present, nothing is sent.
	 */
	void doSqlcAction() throws SqlcDsnException {
		if(req.getParameter("Update") != null) {
			doUpdate();
		}
		else if(req.getParameter("Clone") != null) {
			doClone();
		}
		else if(req.getParameter("Remove") != null) {
			doRemove();
		}
		else if(req.getParameter("ShowTables") != null) {
			doShowTables();
		}
		else if(req.getParameter("Create") != null) {
			doCreate();
		}
	}

	/**
	 * Returns the ConnectInfo of the Data Source named by the Database
	 * parameter of the request. Null is returned if the parameter is missing
	 * or the catalog lookup fails.
	 */
	protected ConnectInfo getConnectionInfo() throws SqlcDsnException {
		String dsn = req.getParameter("Database");
		if(dsn == null) {
			return null;
		}
		SqlcCatalogConnection cat = createCatalogConnection();
		if(cat == null) {
			return null;
		}

		return cat.getConnectionInfo(dsn);
	}

	/**
	 * Opens a connection from connectInfo_ and parses its old path, requested with no schema, into
	 * oldPathInfo_. Returns false when the connection can't be made or the old path is missing or
	 * unreadable; in the last two cases an error page has already been shown, so callers render
	 * nothing more.
	 */
	protected boolean prepareOracle() throws SqlcDsnException {
		SqlcConnection con = createConnection(connectInfo_);
		if(con == null) {
			return false;
		}
		try {
			String oParam = con.getOldPath(null);
			if(oParam == null) {
				displayError("Received null table information from: " +
							 con.getDict() + 
							 ".<br>The Data Source is corrupt and should be recreated.");
				return false;
			}
			oldPathInfo_ = SqlcConnection.parseOldPath(oParam);
		}
		catch(SQLException e) {
			displayError(getLocalString("Error getting Oracle information: ") +
						 e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Two-step lookup: the local connection supplies the remote schema, then a remote connection
	 * built from the same driverConnectInfo_ supplies the old path for that schema, which is
	 * parsed into oldPathInfo_. Any failed step returns false; the null and SQLException cases
	 * display an error first.
	 */
	protected boolean prepareODBC() throws SqlcDsnException {
		SqlcConnection con = createConnection(driverConnectInfo_);
		if(con == null) {
			return false;
		}
		try {
			String remoteSchema = con.getRemoteSchema();
			if(remoteSchema == null) {
				displayError(getLocalString("Can't get remote schema from: ") +
							 con.getDict() +
							 ".<br>The Data Source is corrupt and should be recreated.");
				return false;
			}

			SqlcConnection rcon = createRemoteConnection(driverConnectInfo_);
			if(rcon == null) {
				return false;
			}
			String oParam = rcon.getOldPath(remoteSchema);
			if(oParam == null) {
				displayError("Received null table information from remote " +
							 "connection. <br>The local Data Source may " +
							 "be out of sync with the remote cache.");
				return false;
			}

			oldPathInfo_ = SqlcRemoteConnection.parseOldPath(oParam);
		}
		catch(SQLException e) {
			displayError(getLocalString("Error getting ODBC information: ") +
						 e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Replaces the five HTML-significant characters with entities, so catalog values can sit
	 * inside element text or quoted attributes; for example a&b"c becomes a&amp;b&quot;c. Null
	 * input returns null.
	 */
	private static String escapeHtml(String s) {
		if(s == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Fills the ODBC template's tags from driverConnectInfo_ and oldPathInfo_, which doClone or
	 * doUpdate and then prepareODBC must have set. Unknown tags write nothing, and a null remote
	 * username or password leaves its field empty.
	 */
	protected void sendHtmlODBC(String htmlDocument) throws SqlcDsnException {
		GenerateDynamicHTML genTags = new GenerateDynamicHTML() {
			public void sendDynamic(String tag) {
				if(tag.equals("Datasource")) {
					out.write(escapeHtml(driverConnectInfo_.drivername));
				}
				else if(tag.equals("HostName")) {
					out.write(escapeHtml(driverConnectInfo_.remhost));
				}
				else if(tag.equals("HostUsername")) {
					out.write(escapeHtml(driverConnectInfo_.remuser));
				}
				else if(tag.equals("HostPassword")) {
					out.write(escapeHtml(driverConnectInfo_.rempwd));
				}
				else if(tag.equals("RemoteDSN")) {
					out.write(escapeHtml(oldPathInfo_.dsn));
				}
				else if(tag.equals("RemoteUsername")) {
					String user = oldPathInfo_.username;
					if(user != null) {
						out.write(escapeHtml(user));
					}
				}
				else if(tag.equals("RemotePassword")) {
					String pwd = oldPathInfo_.password;
					if(pwd != null) {
						out.write(escapeHtml(pwd));
					}
				}
			}
		};

		sendHtml(htmlDocument, genTags);
	}

	/**
	 * Fills the Oracle template's tags from connectInfo_ and oldPathInfo_; a null password or
	 * server leaves its field empty, and unknown tags write nothing.
	 */
	protected void sendHtmlOracle(String htmlDocument) throws SqlcDsnException {
		GenerateDynamicHTML genTags = new GenerateDynamicHTML() {
			public void sendDynamic(String tag) {
				if(tag.equals("Datasource")) {
					out.write(escapeHtml(connectInfo_.dict));
				}
				else if(tag.equals("OracleUsername")) {
					out.write(escapeHtml(oldPathInfo_.username));
				}
				else if(tag.equals("OraclePassword")) {
					String pwd = oldPathInfo_.password;

					if(pwd != null) {
						out.write(escapeHtml(pwd));
					}
				}
				else if(tag.equals("OracleServer")) {
					String oraServer = oldPathInfo_.server;
					if(oraServer != null) {
						out.write(escapeHtml(oraServer));
					}
				}
			}
		};

		sendHtml(htmlDocument, genTags);
	}

	protected void doClone() throws SqlcDsnException {
		ConnectInfo info = getConnectionInfo();

		if(info == null) {
			log("internal error: null info returned for clone operation");
			return;
		}
		// DriverConnectInfo marks an ODBC Data Source; any other ConnectInfo is treated as Oracle.
		// The chosen field must be set before the prepare step reads it.
		if(info instanceof DriverConnectInfo) {
			driverConnectInfo_ = (DriverConnectInfo) info;
			cloneODBC();
		}
		else {
			connectInfo_ = info;
			cloneOracle();
		}
	}

	protected void doUpdate() throws SqlcDsnException {
		ConnectInfo info = getConnectionInfo();

		if(info == null) {
			log("internal error: null info returned for update operation");
			return;
		}
		if(info instanceof DriverConnectInfo) {
			driverConnectInfo_ = (DriverConnectInfo) info;
			updateODBC();
		}
		else {
			connectInfo_ = info;
			updateOracle();
		}
	}

	/**
	 * Deletes nothing here: it records the DSN in the session and shows a confirmation page for
	 * its connection type, and the confirm-remove actions later read the DSN back from the
	 * session.
	 */
	protected void doRemove() throws SqlcDsnException {
		String dsn = req.getParameter("Database");
		SqlcCatalogConnection cat = createCatalogConnection();
		if(cat == null) {
			return;
		}

		short conType = cat.getConnectionType(dsn);
		// TYPE_UNKNOWN means no catalog entry was found; any known type other than TYPE_ORACLE
		// gets the ODBC confirmation page.
		if(conType != TYPE_UNKNOWN) {
			// save the DSN for later retrieval
			session.putRemoveDsn(dsn);
			sendHtml(conType == TYPE_ORACLE ? 
					 "ConfirmRemoveOracle.htm" : 
					 "ConfirmRemoveODBC.htm", null);
		}
		else {
			displayError(getLocalString("Can't locate catalog entry for: ") +
						 dsn);
		}
	}

	/**
	 * Reads column 1 of each row as a table name, trimming it and skipping nulls, then renders
	 * ShowTables.htm. Its Tables tag expands to one lower-cased row per name plus a total-count
	 * row, so two tables give three rows.
	 */
	protected void doShowTables() throws SqlcDsnException {
		String sym = req.getParameter("Database");
		if(sym == null) {
			log("internal error: Database missing.  " +
				  "(Parameter Database is required to do show-tables)");
			return;
		}
		SqlcConnection con = createConnection(sym);
		if(con == null) {
			return;
		}

		ResultSet rs = con.doShowTables();
		if(rs != null) {
			showTableV_ = new Vector();
			try {
				while(rs.next()) {
					String tname = rs.getString(1);
					if(tname != null) {
						showTableV_.addElement(tname.trim());
						if(getTrace()) {
							log("showing table: " + tname);
						}
					}
				}
			
				GenerateDynamicHTML genTableTags = new GenerateDynamicHTML() {
					public void sendDynamic(String tag) {
						if(tag.equals("Tables")) {
							StringBuffer buf = new StringBuffer("");

							for(int i=0; i < showTableV_.size(); i++) {
								String tname = 
									((String) showTableV_.elementAt(i)).toLowerCase();
								buf.append("<TR><TD>" + escapeHtml(tname) + "</TD></TR>");
							}
							buf.append("<TR><TD><CENTER>Total number of tables: " + 
									   showTableV_.size() + 
									   "</CENTER></TD></TR>");
							out.write(buf.toString());
							
							// Releases the list once it has been written; each doShowTables call
							// builds a new one.
							showTableV_.removeAllElements();
							showTableV_ = null;

						}
					}
				};

				sendHtml("ShowTables.htm", genTableTags);
			}
			catch(SQLException e) {
				displayError("error getting table list: " +
							 e.getMessage());
			}
			finally {
				// Runs on both success and SQLException, so the result set is closed whether or
				// not the page was rendered.
				try {
					if(rs != null) {
						rs.close();
					}
				}
				catch(SQLException ignore) {;}
			}
		}
		else {
			log("internal error: doShowTables() of the connection returned a null result set");
		}
	}

	protected void doCreate() throws SqlcDsnException {
		String token = req.getParameter("CreateType");

		// Only the exact value Oracle selects the Oracle form; any other value shows the ODBC
		// form.
		sendHtml(token.equals("Oracle") ? "CreateOracle.htm" : "CreateODBC.htm", null);
	}

	protected void cloneODBC() throws SqlcDsnException {
		// Clone and update differ only in the template name, and each renders only when the
		// prepare step returned true.
		if(prepareODBC()) {
			sendHtmlODBC("CloneODBC.htm");
		}
	}

	protected void cloneOracle() throws SqlcDsnException {
		if(prepareOracle()) {
			sendHtmlOracle("CloneOracle.htm");
		}
	}

	protected void updateODBC() throws SqlcDsnException {
		if(prepareODBC()) {
			sendHtmlODBC("UpdateODBC.htm");
		}
	}

	protected void updateOracle() throws SqlcDsnException {
		if(prepareOracle()) {
			sendHtmlOracle("UpdateOracle.htm");
		}
	}
}
