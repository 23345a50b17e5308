package com.b2.sqlcdsn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Creates a local ODBC Data Source and imports the tables of the remote
 * Data Source in one operation.
 */
public class DoCreateODBCAction extends ODBCAction 
		implements SqlcIDsnConstants {
	protected SqlcConnection localDict;
	protected String oldPath;

	String getOldPath() {
		return this.oldPath;
	}

    DoCreateODBCAction() throws SqlcDsnException {
    }

	/**
	 * Joins the non-empty parts with slashes, so ("d", "u", "p") gives "d/u/p". Null or empty
	 * username and password are left out.
	 */
	static String buildOldPath(String dsn, String username, String password) {
		StringBuffer str = new StringBuffer(dsn);

		if(username != null && username.length() > 0) {
			str.append("/" + username);
		}
		if(password != null && password.length() > 0) {
			str.append("/" + password);
		}
		return str.toString();
	}

	static String buildOldPath(OldPathInfo info) {
		return buildOldPath(info.dsn, info.username, info.password);
	}

	void storeOldPath(String dsn, String username, String password) {
		oldPath = buildOldPath(dsn, username, password);
	}

	// strips quotes and back quotes and splits an optional schema off the table name
	protected TableInfo parseHostTable(String htable) {
		if(htable == null) {
			return null;
		}
		StringBuffer workBuf = new StringBuffer();
		int strLen = htable.length();
		for(int i = 0; i < strLen; i++) {
			char tmp = htable.charAt(i);
			if(tmp != '"' && tmp != '`') {// remove double quote and accent graves
				workBuf.append(tmp);
			}
		}
		htable = workBuf.toString().trim();
		// Only the first dot splits the name, so a.b.c gives schema a and table b.c.
		int ind = htable.indexOf('.');
		if(ind != -1) {
			return new TableInfo(TYPE_ODBC,
									htable.substring(0, ind),
									htable.substring(ind + 1));
		}

		// if there is no dot treat the token as a table
		return new TableInfo(TYPE_ODBC,
								null,
								htable);
	}
	
	// adds to the vector the relevent table information neccesary to known the source and target
	// table
	protected Vector addExistingTables(ResultSet rows) throws SQLException {
		Vector vec = new Vector(10);
		
		// Like addImportableTables, this expects rows already on the first row. Columns are 1 host
		// table, 2 schema and 3 table, and every entry starts as RESULT_ALREADYEXISTS.
		do {
			String hostTable = rows.getString(1);
			TableInfo tinfo = parseHostTable(hostTable);
			tinfo.odbxSchema = rows.getString(2);
			if(tinfo.odbxSchema != null) {
				tinfo.odbxSchema = tinfo.odbxSchema.trim();
			}
			tinfo.odbxTable = rows.getString(3).trim();
			tinfo.resultCode[0] = RESULT_ALREADYEXISTS; // default result
			vec.addElement(tinfo);
			if(getTrace()) {
				log("using table from already imported DSN: " +
					  (tinfo.origSchema != null ? (tinfo.origSchema + "." ) : "") + 
					  tinfo.origTable);
			}
		}
		while(rows.next());

		return vec;
	}

	void doSqlcAction() throws SqlcDsnException {
		Vector basicTableInfo = null;
		int undoCode; // used when we undo

		SqlcCatalogConnection cat = createCatalogConnection();
		if(cat == null) {
			return;
		}

		// retrieve all required input
		if(!getUserInput()) {
			return;
		}

		remoteDsn = remoteDsn.toLowerCase(); // force to lower case

		// save the old path info built from the remote access settings
		storeOldPath(remoteDsn, remoteUsername, remotePassword);

		// create the dict
		putProgressMessage(getLocalString("Creating local Data Source"));
		localDict = cat.createDict(dsn, this); // create local dict
		if(localDict == null) {
			return;
		}

		undoCode = UNDO_CREATEDLOCALDICT; // undo everything up through the dict creation level

		// setup info for call to catalog creation
		DriverConnectInfo subInfo = 
			new DriverConnectInfo(REMOTEDICT, // canonical name
							req.getServerName(), // server host name
							 this.getPort(),
							 "", // no environs
							 dsn,
							 hostUsername,
							 hostPassword,
							 hostName, 
							 REMOTESERVICE, // driver here
							 "ODBC"); 
		// From here every failure calls DsnUndo with the current undoCode. The code is raised
		// after each finished step, so only work already done is rolled back.
		if(!cat.insertConnectionRecord(subInfo, this)) {
			// error, clean up and display the error
			DsnUndo.undo(this, undoCode, localDict, cat, null, null);
			return;
		}

		undoCode = UNDO_INSERTEDCATALOGRECORD; // also undo the catalog record
		// create a new temp connection
		putProgressMessage(getLocalString("Connecting to remote Data Source"));
		SqlcRemoteConnection subCon = createRemoteConnection(subInfo);
		if(subCon == null) {
			// clean up
			DsnUndo.undo(this, undoCode, localDict, cat, subInfo, null);
			return;
		}
		// truncate the DSN to at most 132 characters
		if(remoteDsn.length() > 132) {
			// The old path was already built from the full name. Only the name later passed to the
			// remote doImportTables is shortened.
			remoteDsn = remoteDsn.substring(0, 132);
			if(getTrace()) {
				log("remoteDsn has been truncated to: " + remoteDsn);
			}
		}

		ResultSet rows;
		try {
			rows = subCon.checkForExistingOldPath(getOldPath());
		}
		catch(SQLException e) {
			displayError(getLocalString("Error determining if DSN has already been imported: ") +
						 e.getMessage());
			DsnUndo.undo(this, undoCode, localDict, cat, subInfo, null);
			return;
		}

		try {
			// A match means this remote DSN was imported before. Its existing table rows are
			// reused and no remote import is repeated.
			boolean existingDsn = rows.next();
			boolean newImport = false;
			if(!existingDsn) {
				// get a list of tables from the remote connection
				rows.close();
				rows = subCon.doSelectTables("odbc", getOldPath());
				if(rows == null) {
					DsnUndo.undo(this, undoCode, localDict, cat, subInfo, null);
					return;
				}
				// False when the remote side lists no tables. In that case basicTableInfo stays
				// null and no remote import runs.
				newImport = rows.next();
			}

			if(existingDsn) {
				basicTableInfo = addExistingTables(rows);
			}
			else if(newImport) {
				basicTableInfo = addImportableTables(rows, TYPE_ODBC);
			}

			if(!existingDsn && basicTableInfo != null) {
				// register the tables at the remote connection
				if(!subCon.doImportTables("odbc", getOldPath(),
										  basicTableInfo, remoteDsn)) {
					DsnUndo.undo(this, undoCode, localDict, cat, subInfo, null);
					return;
				}
				undoCode = UNDO_IMPORTEDTOODBX; // also undo the imported remote tables
			}

			// register the tables in the local dict
			localDict.doImportTables("odbx", subCon.getOldPath(), basicTableInfo);
			session.putResults(basicTableInfo);
		}
		catch(SQLException e) {
			displayError("error getting table info: " + e.getMessage());
			DsnUndo.undo(this, undoCode, localDict, cat, subInfo, null);
		}
		finally {
			// The result set is closed and the progress stream ended even after an error.
			try {
				if(rows != null) {
					rows.close();
				}
			}
			catch(SQLException ignore) {;}
			
			// finally terminate the progress messages
			putEndProgressMessage();
		}
    }
}
