/*
 * Tears down a data source in reverse order of creation: remote tables, then the catalog
 * connection record, then the local dictionary. undo picks the starting point from a stage level
 * and falls through to every later step. dropRemoteTables finds the remote schema from the local
 * dictionary before dropping tables on the remote side.
 */
package com.b2.sqlcdsn;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
	Undo the stages of creating a data source.
*/
public class DsnUndo implements SqlcIDsnConstants
{
	static boolean dropRemoteTables(SqlcAction action, ConnectInfo info, SqlcConnection dictConnection, SqlcRemoteConnection rconn) throws SqlcDsnException
	{
			///////////
			// Get information about the remote table names
			/////
		ResultSet host_table_names = null;
		try
		{
			host_table_names = dictConnection.getHostTables();
			String first_host_table_pathname = null;
			if (host_table_names.next())
			{
				// Only the first host table name is read, and its schema is used for every remote
				// table.
				first_host_table_pathname = host_table_names.getString(1);
			}
			host_table_names.close();
				///////////
				// Null indicates an internal bug.
				/////
			if (first_host_table_pathname == null)
			{
				action.displayError("internal error: null hostTable returned from getHostTables");
				return false;
			}
				///////////
				// Extract host user name (schema)
				/////
			int dot_pos = first_host_table_pathname.indexOf('.');
			if (dot_pos == -1)
			{
				action.displayError("internal error: no schema in hostTable returned from getHostTables");
				return false;
			}
			// For a name such as SCOTT.EMP the schema is SCOTT, everything before the first dot.
			String remuser = first_host_table_pathname.substring(0, dot_pos);
				///////////
				// Get remote tables
				/////
			host_table_names = rconn.getRemoteTables(remuser);
				//////////
				// Drop remote versions
				/////
			rconn.dropRemoteTables(remuser, host_table_names);
			host_table_names.close();
			return true;
		}
		catch (SQLException e)
		{
			action.displayError(action.getLocalString("Error dropping remote tables: " + e.getMessage()));
			if (host_table_names != null)
			{
				try
				{
					host_table_names.close();
				}
				catch (SQLException sqle) { }
			}
		}
		return false;
	}
	/**
	 Undo all stages up to 'level'.
	*/
	static boolean undo(SqlcAction action, int level, SqlcConnection dictConnection, SqlcCatalogConnection dictionaryFileConnection, ConnectInfo info, SqlcRemoteConnection rconn) throws SqlcDsnException
	{
		boolean remoteok = true;
		boolean recordok = true;
		boolean dictok = true;
		// No case breaks before the dictionary step, so a higher stage runs every step below it.
		// Each step runs even if an earlier one failed, and an unknown level does nothing and
		// returns true.
		switch (level)																// dropping in stages
		{
			case UNDO_IMPORTEDTOODBX :
			case UNDO_IMPORTEDTOLOCAL :
				remoteok = dropRemoteTables(action, info, dictConnection, rconn);
			case UNDO_INSERTEDCATALOGRECORD :
				recordok = dictionaryFileConnection.deleteConnectionRecord(info, action);
			case UNDO_CREATEDLOCALDICT :
				dictok = dictionaryFileConnection.removeDict(dictConnection, action);
				break;
			default :
				break;
		}
		if (remoteok && recordok && dictok)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
