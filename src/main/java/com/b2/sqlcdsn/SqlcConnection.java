package com.b2.sqlcdsn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
	Base class for connections to Sequitur databases.
 */
public class SqlcConnection implements SqlcIDsnConstants
{
	/**
	 * Only the driver prefix. Host, port, database and credentials go in the connection
	 * properties.
	 */
	protected final String PROTOCOL = "jdbc:sqli:";
	protected final String TRACEFILE = "sqlcdsn.trc";

	// system table for local dictionary and remote database
	protected final static String SYSTEM_TABLE = "system.dictionary";
	protected final static String OLDPATH_COLUMN = "fdedit";

	// return code from Sequitur for duplicate table names
	protected final static int SS_RQP_DUPTAB = -23457910;
	// number of duplicates worth attempting
	protected final static int MAXDUPS = 99;
	// rename reason to use on duplicates
	protected final static String DUPREASON =
		"Unable to import table after attempting to resolve duplicate name";

	// variables for doing import
	protected String importOldPath;
	/**
	 * Set by doImportTables and read by buildImportSql, so they must be assigned before any import
	 * SQL is built.
	 */
	protected String importDbType;

	protected Connection connection;
	/**
	 * Every query uses this one statement. Running a new query on it closes any ResultSet still
	 * open from an earlier query.
	 */
	protected Statement statement;
	protected ResultSet resultSet;

	// name of the local dictionary
	protected String dict;
	// info structure used by the static (factory method) pingOracle.
	protected OldPathInfo pingOldPath;
	// instance of SqlcAction that is currently using this connection
	protected SqlcAction action;

	/**
	 * constructor is protected; use factory methods instead
	 */
	protected SqlcConnection(final String dictName, final SqlcAction anAction)
	{
		// dict names the database that open() connects to. pingOldPath stays null here.
		dict = dictName;
		action = anAction;
	}

	/**
	 * constructor is protected; use factory methods instead
	 */
	protected SqlcConnection(final OldPathInfo pingThis, SqlcAction anAction)
	{
		// dict stays null here, so this form serves only openCloseOracle.
		pingOldPath = pingThis;
		action = anAction;
	}

	/**
	 * Builds a throwaway connection, opens it and closes it at once. The result only tells whether
	 * the Oracle source accepted the login.
	 */
	static boolean pingOracle(OldPathInfo pingThis, SqlcAction action)
	throws SqlcDsnException
	{
		SqlcConnection sqlc = new SqlcConnection(pingThis, action);
		return sqlc.openCloseOracle(true);
	}

	boolean open()
	throws SqlcDsnException
	{
		return open(true);
	}

	/**
	 * With mustSucceed false, every failure returns false without a message. With true, a message
	 * is shown first. A missing SessionData returns false silently either way.
	 */
	boolean open(boolean mustSucceed)
	throws SqlcDsnException
	{
		Properties props = new Properties();
		SessionData sd = action.getSessionData();
		if (sd == null)
			return false;
		String user = sd.username;
		if (user == null)
		{
			if (mustSucceed)
			{
				String errStr = getLocalString(
					"No username supplied for connection to: ") + dict;
				displayError(errStr);
			}
			return false;
		}
		String passwd = sd.password;
		if (passwd == null)
		{
			if (mustSucceed)
			{
				String errStr = getLocalString(
					"No password supplied for connection to: ") + dict;
				displayError(errStr);
			}
			return false;
		}
		props.put("user", user);
		props.put("password", passwd);
		props.put("host", "localhost");
		props.put("port", action.getPort());
		props.put("database", dict);
		// Settings are comma-joined, e.g. the trace settings followed by the remote server string.
		// The property is left out when nothing was added.
		StringBuffer environs = new StringBuffer("");
		boolean trace = getTrace();
		if (trace)
			environs.append("SS_TRACE=y,SMARTTRACE=" + TRACEFILE);

		// For a remote connection, append its server environment string
		if (this instanceof SqlcRemoteConnection)
		{
			if (environs.length() > 0)
				environs.append(",");
			environs.append(
				((SqlcRemoteConnection)this).getDbServer());
		}
		if (environs.length() > 0)
			props.put("environs", environs.toString());
		try
		{
			if (trace)
			{
				String pre = this instanceof SqlcRemoteConnection ?
					"remote " : "";
				String logStr = "Attempting " + pre + "connection to " + dict;
				log(logStr);
			}
			connection = DriverManager.getConnection(PROTOCOL, props);
			if (trace)
				logSuccess();
			// Other queries run on statement, so they need a successful open() first.
			statement = connection.createStatement();
			return true;
		}
		catch (SQLException se)
		{
			if (mustSucceed)
			{
				String errStr = getLocalString(
					"Unable to connect to database ") + dict +
					": " + se.getMessage();
				displayError(errStr);
			}
			return false;
		}
	}

	/**
	 * Only connections built with the ping constructor get past the first check. This uses the
	 * session credentials with the built old path as the database, then closes. statement is never
	 * created here.
	 */
	boolean openCloseOracle(boolean mustSucceed)
	throws SqlcDsnException
	{
		if (pingOldPath == null)
		{
			if (mustSucceed)
			{
				String errStr = getLocalString(
					"No login information supplied for connection to Oracle Data Source");
				displayError(errStr);
			}
			return false;
		}
		Properties props = new Properties();
		SessionData sd = action.getSessionData();
		if (sd == null)
			return false;
		String user = sd.username;
		if (user == null)
		{
			if (mustSucceed)
			{
				String errStr =
					getLocalString("No NDS username supplied for connection to Oracle Data Source: ") + pingOldPath.username;
				displayError(errStr);
			}
			return false;
		}
		String pwd = sd.password;
		if (pwd == null)
		{
			if (mustSucceed)
			{
				String errStr = getLocalString("No NDS password supplied for connection to Oracle Data Source: ") + pingOldPath.username;
				displayError(errStr);
			}
			return false;
		}
		props.put("user", user);
		props.put("password", pwd);
		props.put("host", "localhost");
		props.put("port", action.getPort());

		props.put("database", DoCreateOracleAction.buildOldPath(pingOldPath,
			true));
		// Always starts non-empty, so environs is always sent and the remote server string always
		// gets a leading comma.
		StringBuffer environs = new StringBuffer("SS_DBTYPE=oracle");
		boolean trace = getTrace();
		if (trace)
			environs.append(",SS_TRACE=y,SMARTTRACE=" + TRACEFILE);

		// For a remote connection, append its server environment string
		if (this instanceof SqlcRemoteConnection)
		{
			if (environs.length() > 0)
				environs.append(",");
			environs.append(
				((SqlcRemoteConnection)this).getDbServer());
		}

		props.put("environs", environs.toString());

		try
		{
			if (trace)
			{
				String pre = this instanceof SqlcRemoteConnection ?
					"remote " : "";
				String logStr = "Attempting " + pre + "connection to Oracle Data Source: " + pingOldPath.username;
				log(logStr);
			}
			connection = DriverManager.getConnection(PROTOCOL, props);
			if (trace)
				logSuccess();
			// The connection is only a probe. Success is all the caller learns.
			close();
			return true;
		}
		catch (SQLException se)
		{
			if (mustSucceed)
			{
				String errStr = getLocalString("Unable to connect to Oracle Data Source: ") + se.getMessage();
				displayError(errStr);
			}
			return false;
		}
	}

	// Basic utility routines below this line...

	static String buildQuotedString(String name)
	{
		// e.g. r becomes 'r'. Characters inside name are copied as given.
		StringBuffer sb = new StringBuffer("'");
		sb.append(name);
		sb.append("'");
		return (new String(sb));
	}

	/**
	 * Splits user/password@server, e.g. "u/p@s" gives username "u", password "p" and server "s".
	 * Without a slash, the whole trimmed string is the username. Without @, no server is set. Only
	 * the last piece is trimmed. Null or empty input gives null.
	 */
	protected static OldPathInfo parseOldPath(String oldPath)
	{
		if (oldPath == null || oldPath.length() == 0)
			return null;
		OldPathInfo oldPathInfo = new OldPathInfo();
		int slash = oldPath.indexOf('/');
		if (slash == -1)
			oldPathInfo.username = oldPath.trim();
		else
		{
			oldPathInfo.username = oldPath.substring(0, slash);
			int at = oldPath.indexOf('@', slash + 1);
			if (at == -1)
				oldPathInfo.password = oldPath.substring(slash + 1).trim();
			else
			{
				oldPathInfo.password = oldPath.substring(slash + 1,
					at);
				oldPathInfo.server = oldPath.substring(at + 1).trim();
			}
		}
		return oldPathInfo;
	}

	/**
	 * With a null schemaName, every schema is searched and the first distinct value is returned.
	 * Returns null when no row matches. The schema name is bound as a parameter, not spliced into
	 * the SQL.
	 */
	String getOldPath(String schemaName)
	throws SQLException
	{
		StringBuffer sb = new StringBuffer("select distinct ");
		sb.append(OLDPATH_COLUMN);
		sb.append(" from ");
		sb.append(SYSTEM_TABLE);
		sb.append(" where rtype = ");
		sb.append(buildQuotedString("r"));
		if (schemaName != null)
		{
			sb.append(" and ");
			sb.append("sname");
			sb.append(" = ?");
		}
		String stmt = sb.toString();
		String oldPath = null;
		PreparedStatement ps = connection.prepareStatement(stmt);
		try
		{
			if (schemaName != null)
				ps.setString(1, schemaName);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				oldPath = rs.getString(1);
			rs.close();
		}
		finally
		{
			ps.close();
		}
		return oldPath;
	}

	/**
	 * The caller must close the returned ResultSet. It lives on the shared statement.
	 */
	ResultSet getHostTables()
	throws SQLException
	{
		StringBuffer sb = new StringBuffer("select defval from ");
		sb.append(SYSTEM_TABLE);
		sb.append(" where rtype = ");
		sb.append(buildQuotedString("r"));
		String stmt = sb.toString();
		return statement.executeQuery(stmt);
	}

	/**
	 * Reads only the first row and takes the text before the first dot, e.g. "sch.tab" gives
	 * "sch". No row, a null value or no dot each log a message and return null.
	 */
	String getRemoteSchema()
	throws SQLException
	{
		String remoteSchema = null;
		ResultSet rs = null;
		try
		{
			rs = getHostTables();
			if (rs.next())
			{
				// get any one remote table
				String hostTable = rs.getString(1);
				if (hostTable != null)
				{
					int ndx;
					if ((ndx = hostTable.indexOf('.')) != -1)
					{
						remoteSchema = hostTable.substring(0, ndx);
					}
					else
						log("internal error: host table column in local dictionary has improper format");
				}
				else
					log("returned host table is null");
			}
			else
				log("internal error: no tables found in getRemoteSchema");
		}
		finally
		{
			if (rs != null)
				rs.close();
		}
		return remoteSchema;
	}

	ResultSet doSelectTables(String dbType, String oldPath)
	throws SqlcDsnException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("select table with tabletype = ");
		sb.append(buildQuotedString(dbType));
		sb.append(", oldpath = ");
		// These offsets bracket the quoted old path, including its quotes, so the trace shows
		// '****' in its place. They must be taken right around that append.
		int oldPathStart = sb.length();
		sb.append(buildQuotedString(oldPath));
		int oldPathEnd = sb.length();
		sb.append(", system");
		try
		{
			if (this.getTrace())
			{
				// keep login details of the old path out of the trace
				StringBuffer traceSb = new StringBuffer(sb.toString());
				traceSb.replace(oldPathStart, oldPathEnd, "'****'");
				this.log("executing: " + traceSb.toString());
			}
			String progStr = this.getLocalString("Selecting database tables...");
			this.putProgressMessage(progStr);
			return statement.executeQuery(sb.toString());
		}
		catch (SQLException se)
		{
			String errStr = getLocalString("Error selecting tables") +
				": " + se.getMessage();
			displayError(errStr);
		}
		// Reached only after the error has been shown. Callers must check for null.
		return null;
	}

	// build the sql needed to create the table.
	// 'table' is the table to create (the final or odbx table).
	// 'hostTable' is the existing host table that we are importing.

	String buildImportSql(String table, final String hostTable)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("create table ");
		sb.append(table);
		sb.append(" with import");
		sb.append(", tabletype=");
		sb.append("\"");
		sb.append(importDbType);
		sb.append("\"");
		sb.append(", oldpath=");
		sb.append("\"");
		// Here the offsets exclude the surrounding double quotes, so the trace keeps the quotes
		// around ****.
		int oldPathStart = sb.length();
		sb.append(importOldPath);
		int oldPathEnd = sb.length();
		sb.append("\"");
		sb.append(", hosttable=");
		sb.append("\"");
		sb.append(hostTable);
		sb.append("\"");

		if (getTrace())
		{
			// keep login details of the old path out of the trace
			StringBuffer traceSb = new StringBuffer(sb.toString());
			traceSb.replace(oldPathStart, oldPathEnd, "****");
			log("executing sql: " + traceSb.toString());
		}
		return sb.toString();
	}

	/**
	 * appends _nn to base. The value of the incrementer is formatted
	 * with at least 2 digits because we are usually generating only
	 * 99 duplicates.
	 */
	protected String appendIncrement(String base, byte incrementer)
	{
		if (base == null)
			return null;
		// e.g. ("tab", 5) gives "tab_05" and ("tab", 12) gives "tab_12".
		StringBuffer sb = new StringBuffer(base).append("_");
		if (incrementer < 10)
			sb.append("0");
		sb.append(String.valueOf(incrementer));
		return (sb.toString());
	}

	/**
	 * processDuplicates handles the case where SQLI has rejected
	 * an import (on account of the table already existing). We attempt
	 * to resolve this by renaming the table.
	 *@param tbl -- table info whose target name gets the increment
	 *@param hostTable -- source host table being imported
	 *@param table -- what we append the incremented integer to.
	 *	This name is not fully qualified.
	 *@param origSEx -- original SQLException generated by the import
	 *@return null if resolved, otherwise the SQLException that remained
	 *	unresolved.
	 */
	protected SQLException processDuplicates(TableInfo tbl,
		final String hostTable, final String table,
		final SQLException origSEx)
	{
		// Tries suffixes _01 through _99. Stops at the first success and returns null, or at any
		// error other than a duplicate name and returns that error. If all 99 clash, the last
		// duplicate error is returned and tbl keeps the last name tried.
		SQLException tmpSEx = origSEx;
		byte counter = 1;
		String tmpTable = table;
		// Leaves room for the three-character suffix, e.g. a 30-character name becomes 28
		// characters plus _01, 31 in all.
		if (tmpTable.length() > 28)
		{
			// truncate name to 28 characters before appending
			if (this.getTrace())
				log("truncating table name for append: " + table);
			tmpTable = tmpTable.substring(0, 28);
		}
		while (counter <= MAXDUPS)
		{
			// Renames the same field that finishImport reads for this kind of connection.
			if (this instanceof SqlcRemoteConnection)
			{
				tbl.odbxTable = appendIncrement(tmpTable, counter);
			}
			else
			{
				tbl.finalTable = appendIncrement(tmpTable, counter);
			}
			try
			{
				finishImport(tbl, hostTable);
				tmpSEx = null;
				break;
			}
			catch (SQLException se)
			{
				if (se.getErrorCode() != SS_RQP_DUPTAB)
				{
					tmpSEx = se;
					break;
				}
			}
			++counter;
		}
		return tmpSEx;
	}

	protected void finishImport(TableInfo tbl, final String hostTable)
	throws SQLException
	{
		String table;
		if (this instanceof SqlcRemoteConnection)
			table = tbl.getFullOdbxTable();
		else
			table = tbl.getFullFinalTable();
		statement.execute(buildImportSql(table, hostTable));
		if (getTrace())
			logSuccess();
	}

	/*
		doImportTables - imports a list of importable tables.
		Results of the imports are stored in the TableInfo entries.
		Rather than throw, this routine stores exceptions in the
		TableInfo structure. This is so that a single bad import
		does not prevent further imports.

		We can import either into the local dictionary or into the
		odbx jsqli dictionary.
	 */
	boolean doImportTables(String importDbType,
		String importOldPath, Vector tables)
	throws SqlcDsnException
	{
		// Both must be set before finishImport, which builds its SQL from them.
		this.importDbType = importDbType;
		this.importOldPath = importOldPath;

		boolean forOdbx = this.importDbType.equalsIgnoreCase("odbx");

		// Each table's outcome goes into resultCode[1] and errorReason[1]. The method itself
		// always returns true.
		for (Enumeration en = tables.elements();
			en.hasMoreElements(); /* empty */)
		{
			TableInfo tbl = (TableInfo)en.nextElement();
			// index 0 holds the earlier result, index 1 the import result
			if (tbl.resultCode[0] == RESULT_ERROR)
			{
				// Can't import this one...already ruled out
				continue;
			}
			// The source name is captured as a string before any rename. processDuplicates then
			// changes only the target, never the table being imported.
			String hostTable = null;
			try
			{
				tbl.finalSchema = "global";
				if (forOdbx)
				{
					tbl.finalTable = tbl.odbxTable;
					hostTable = tbl.getFullOdbxTable();
				}
				else		// importing local
				{
					tbl.finalTable = tbl.hostTable;
					hostTable = tbl.getFullOrigTable();
				}

				String progStr = this.getLocalString(
					"Importing into Data Source: ") + tbl.origTable;
				this.putProgressMessage(progStr);
				finishImport(tbl, hostTable);
				tbl.resultCode[1] = RESULT_SUCCESS;
			}
			catch (SQLException se)
			{
				SQLException sqlx = se;
				if (sqlx.getErrorCode() == SS_RQP_DUPTAB)
				{
					// we have a duplicate table. See if we can resolve it
					SQLException dupx = processDuplicates(tbl, hostTable,
						tbl.finalTable, sqlx);
					if (dupx == null)
					{
						// The continue skips the error bookkeeping below.
						tbl.resultCode[1] = RESULT_RENAME;
						if (this.getTrace())
							log(tbl.getFullOrigTable() + " has been renamed" +
								" to " + tbl.finalTable +
								" on import into local Data Source");
						continue;		// imported under a new name
					}
					sqlx = dupx;
				}

				// unable to handle the duplicate or unable to handle anything
				tbl.resultCode[1] = RESULT_ERROR;
				tbl.errorReason[1] = sqlx.getMessage();
				if (getTrace())
					log("error importing table " + hostTable +
						" to local Data Source: " + sqlx.getMessage());
			}
		}
		return true;
	}

	ResultSet doShowTables()
	throws SqlcDsnException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("select tname from ");
		sb.append(SYSTEM_TABLE);
		sb.append(" where rtype = 'r'");
		try
		{
			return statement.executeQuery(sb.toString());
		}
		catch (SQLException se)
		{
			String errStr = getLocalString("Error doing show-tables") +
				": " + se.getMessage();
			displayError(errStr);
		}
		return null;
	}

	protected boolean isClosed()
	throws SqlcDsnException
	{
		// A null connection counts as closed. If the check itself fails, the error is shown and
		// the connection is reported as closed.
		boolean closed = true;
		try
		{
			if (connection != null)
				closed = connection.isClosed();
		}
		catch (SQLException se)
		{
			String errStr = getLocalString("Connection Error") +
				": " + se.getMessage();
			displayError(errStr);
		}
		return closed;
	}

	protected void close()
	throws SqlcDsnException
	{
		// Close errors are only logged, never shown to the user.
		if (!isClosed())
		{
			try
			{
				if (connection == null)
					return;
				connection.close();
			}
			catch (SQLException se)
			{
				String failStr = getLocalString("Close Error") +
					": " + se.getMessage();
				log(failStr);
			}
		}
	}

	/**
	 * Returns null when open fails. open() has already shown the reason.
	 */
	static SqlcConnection createConnection(final String dictName,
		final SqlcAction anAction)
	throws SqlcDsnException
	{
		SqlcConnection sqlc = new SqlcConnection(dictName, anAction);
		if (sqlc == null)
			return null;
		boolean rc = sqlc.open();
		if (rc == false)
		{
			sqlc = null;
		}
		return sqlc;
	}

	String getDict()
	{
		return dict;
	}

	protected void displayError(String msg)
	throws SqlcDsnException
	{
		action.displayError(msg);
	}

	protected String getLocalString(final String key)
	{
		return action.getLocalString(key);
	}

	protected void log(final String logMe)
	{
		action.log(logMe);
	}

	protected void logSuccess()
	{
		action.logSuccess();
	}

	protected boolean getTrace()
	{
		return action.getTrace();
	}

	protected void putProgressMessage(String msg)
	{
		action.putProgressMessage(msg);
	}

}
