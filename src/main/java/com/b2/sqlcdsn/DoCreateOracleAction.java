package com.b2.sqlcdsn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Handle the creation of new Oracle Data Source.
 */
public class DoCreateOracleAction extends OracleAction
{
	protected SqlcConnection localDict;						// connection to local dictionary
	protected String oldPath;									// path to old-style data source
	//////////
	// Get the saved old-style path
	/////
	String getOldPath()
	{
		return oldPath;
	}
	DoCreateOracleAction() throws SqlcDsnException
	{	}
	///////////
	// Build an old path from existing user information.
	// If trace is true, add extra @ in front of server name.
	/////
	static String buildOldPath(OldPathInfo info, boolean trace)
	{
		return buildOldPath(info.username, info.password, info.server, trace);
	}
	///////////
	// Perform same function as preceding method.
	/////
	static String buildOldPath(String username, String password, String server, boolean trace)
	{
		// With trace true the server part starts with "@@"; for example "scott", "tiger", "db"
		// gives "scott/tiger@@db", or "scott/tiger@db" without trace. A null password or server
		// leaves that part out.
		StringBuffer sb = new StringBuffer(username);
		if (password != null)										// append non-null password
		{
			sb.append("/").append(password);
		}
		if (server != null)											// append non-null server
		{
			sb.append("@");
			if (trace)
			{
				sb.append("@");
			}
			sb.append(server);
		}
		return sb.toString();
	}
	/////////
	// Save constructed old path.
	/////
	void storeOldPath(String username, String password, String server)
	{
		oldPath = buildOldPath(username, password, server, false);
	}
	//////////
	// Do everything associated with creating and registering new Oracle data source
	//
	// 1) get user information
	// 2) create local data source
	// 3) register in catalog
	// 4) select importable tables
	// 5) import tables
	// 6) store results in session
	/////
	void doSqlcAction() throws SqlcDsnException
	{
		// variables to keep track of results for undo
		int stage = UNDO_UNKNOWN;				// number of actions successfully completed
		SqlcCatalogConnection dictionaryConnection = null;
		ConnectInfo info = null;
		try
		{
			ResultSet table_res = null;
			try
			{
					// create connection to dictionary file
				dictionaryConnection = createCatalogConnection();
				if (dictionaryConnection == null)
				{
					return;
				}
					// get userId and role
				if (!getUserInput())
				{
					return;
				}
					// save Oracle user information for later use
				storeOldPath(username, password, server);
					// create data source
				putProgressMessage(getLocalString("Creating local Data Source"));
				localDict = dictionaryConnection.createDict(dsn, this);
				if (localDict == null)
				{
					return;
				}
				// Stage 0 means only the local dictionary exists, so an undo at this level removes
				// just that dictionary.
				++stage;
					// add a row to the dictionary connection table
				info = new ConnectInfo(dsn, req.getServerName(), getPort(),"");
				if (!dictionaryConnection.insertConnectionRecord(info, this))
				{
					// The undo is given a null info because no connection record was inserted yet.
					DsnUndo.undo(this, stage, localDict, dictionaryConnection, null, null);
					return;
				}
				// Stage 1 means the connection record is also inserted, so an undo must delete it
				// as well as the dictionary.
				++stage;
					// get referenceable tables and remote definition
				table_res = localDict.doSelectTables("oracle", getOldPath());
				if (table_res == null)
				{
					DsnUndo.undo(this, stage, localDict, dictionaryConnection, info, null);
					return;
				}
				Vector importable_table_vector = null;
				// An empty table list shows an error and then falls through to the undo, because
				// the vector stays null.
				if (table_res.next())
				{
					importable_table_vector = addImportableTables(table_res, TYPE_ORACLE);
				}
				else
				{
					displayError(getLocalString("No tables to import!"));
				}
				if (importable_table_vector == null)
				{
					DsnUndo.undo(this, stage, localDict, dictionaryConnection, info, null);
					return;
				}
					// import tables
				localDict.doImportTables("oracle", getOldPath(), importable_table_vector);
					// store results
				session.putResults(importable_table_vector);
			}
			catch (SQLException e)
			{
				displayError("error getting table info: " + e.getMessage());
				// Stage tells the undo how far the create got, so only the steps that finished are
				// rolled back.
				DsnUndo.undo(this, stage, localDict, dictionaryConnection, info, null);
			}
			finally
			{
				if (table_res != null)
				{
					try
					{
						table_res.close();
					}
					catch (SQLException e) { }
				}
			}
		}
		finally
		{
			// The end progress message is sent on every exit path, including the early returns.
			putEndProgressMessage();
		}
	}
}
