/*
 * Constants shared by the sqlcdsn classes: import result codes, data source type codes, string
 * tags, undo step numbers and remote dictionary names. SqlcConnection gets them by implementing
 * this interface.
 */
package com.b2.sqlcdsn;

/**
 * most constants used by the sqlcdsn stuff.
 */
public interface SqlcIDsnConstants
{
	/**
	 * Import results written into TableInfo.resultCode: doImportTables skips a table whose first
	 * entry is RESULT_ERROR, then sets its second entry to RESULT_SUCCESS, RESULT_RENAME or
	 * RESULT_ERROR.
	 */
	short RESULT_UNKNOWN = -1;
	short RESULT_SUCCESS = 0;
	short RESULT_ERROR = 1;
	short RESULT_RENAME = 2;
	short RESULT_ALREADYEXISTS = 3;

	short TYPE_UNKNOWN = -1;
	short TYPE_ODBC = 0;
	short TYPE_ORACLE = 1;

	String TAG_SERVLETURL = "ServletURL";
	String TAG_SERVERADDR = "ServerAddr";
	String TAG_SERVERPORT = "ServerPort";
	String TAG_SERVERNAME = "ServerName";
	String TAG_SELECTEXISTINGDATABASE = "SelectExistingDatabase";
	String TAG_TABLESIMPORTEDCOUNT = "TablesImportedCount";
	String TAG_TABLESRENAMEDCOUNT = "TablesRenamedCount";
	String TAG_TABLESNOTIMPORTEDCOUNT = "TablesNotImportedCount";
	String TAG_ERRTEXT = "ErrorText";
	String TAG_ODBCTABLE = "ODBCTable";
	String TAG_ORACLETABLE = "OracleTable";
	String TAG_OLDNEWPAIR = "OldNewPair";
	String TAG_NOTIMPORTEDPAIR = "NotImportedPair";
	String TAG_HOSTNAME = "HostName";
	String TAG_HOSTUSERNAME = "HostUsername";
	String TAG_HOSTPASSWORD = "HostPassword";
	String TAG_REMOTEDSN = "RemoteDSN";
	String TAG_REMOTEUSERNAME = "RemoteUsername";
	String TAG_REMOTEPASSWORD = "RemotePassword";
	String TAG_ORACLEUSERNAME = "OracleUsername";
	String TAG_ORACLEPASSWORD = "OraclePassword";
	String TAG_ORACLESERVER = "OracleServer";
	String TAG_DATASOURCE = "Datasource";
	String TAG_TABLES = "Tables";
	String TAG_PROGRESSTEXT = "ProgressText";
	String TAG_PROTOCOL = "Protocol";

	/**
	 * Undo step numbers run upward from 0, with -1 for unknown.
	 */
	int UNDO_UNKNOWN = -1;
	int UNDO_CREATEDLOCALDICT = 0;
	int UNDO_INSERTEDCATALOGRECORD = 1;
	/**
	 * Alias, not a new step: it equals 1, the same value as UNDO_INSERTEDCATALOGRECORD, so both
	 * names compare equal.
	 */
	int UNDO_ORACLE_FULL = UNDO_INSERTEDCATALOGRECORD;
	int UNDO_IMPORTEDTOODBX = 2;
	/**
	 * Likewise an alias, equal to 2 and sharing the value of UNDO_IMPORTEDTOODBX.
	 */
	int UNDO_ODBC_FULL = UNDO_IMPORTEDTOODBX;
	int UNDO_IMPORTEDTOLOCAL = 3;

	String REMOTEDICT = "sqliod";
	String REMOTESERVICE = "sqliodbcserv";
}
