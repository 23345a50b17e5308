/*
 * Manages the catalog connection, which opens on the "db/catalog" dictionary and keeps one row per
 * data source in its system.connection table. Dictionaries are created and dropped through SQL
 * sent on the inherited statement, and their records are inserted, deleted and looked up in that
 * table. Lookups go through buildConnectionQuery and getConnectionRecord, and then
 * getConnectionType or getConnectionInfo reads the first matching row by column position. Those
 * positions must match the value order written by insertConnectionRecord. SQLExceptions are
 * caught, shown through displayError and turned into null, false or TYPE_UNKNOWN instead of being
 * thrown.
 */
package com.b2.sqlcdsn;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlcCatalogConnection extends SqlcConnection {
    /**
     * Dictionary name passed to the superclass constructor, so every instance of this class works
     * on the catalog.
     */
    protected static final String CATALOG = "db/catalog";
    protected static final String CONNECTION_TABLE = "system.connection";

    /**
     * Only binds the connection to CATALOG; the static factories below are what open it.
     */
    protected SqlcCatalogConnection(SqlcAction action) {
        super(CATALOG, action);
    }
    
    /**
     * Returns the new connection if open() returns true, otherwise null; a SqlcDsnException from
     * opening passes to the caller.
     */
    static SqlcCatalogConnection createConnection(SqlcAction action) throws SqlcDsnException
    {
        SqlcCatalogConnection c = new SqlcCatalogConnection(action);
        return ((c != null) && (c.open()) ? c : null);            
    }

    /**
     * Same as createConnection, but opens with open(false); the result is null when that call
     * returns false.
     */
    static SqlcCatalogConnection createAuthenticateConnection(SqlcAction action)
                                                throws SqlcDsnException
    {
        SqlcCatalogConnection c = new SqlcCatalogConnection(action);
        return ((c != null) && (c.open(false)) ? c : null);            
    }

    //crt local dictionary
    protected SqlcConnection createDict(String dict, SqlcAction cd)
                                        throws SqlcDsnException
    {
        try {
            if (getTrace()) {
                log("Attempting to create local dictionary: " + dict);
            }

            // Runs a query against the system table before the create. Its result set is not kept,
            // but an SQLException here skips the create and makes the method return null.
            statement.executeQuery("select distinct {fn database()} from " +
                                    SYSTEM_TABLE);

            // The DSN gets the same name as the dictionary, and the name is concatenated unquoted
            // into the statement.
            statement.execute("create database " + dict +
                                " with dsn= " + dict);
            if (getTrace()) {
                logSuccess();
            }

        } catch (SQLException e) {
            displayError(getLocalString("Create Error") + ": " +
                                            e.getMessage());
            return null;
        }
        if (getTrace()) {
            log("Successfully created dictionary: " + dict);
        }

        // Reached only after the create succeeded; the action supplies the connection to the new
        // dictionary.
        return cd.createConnection(dict);
    }

    //remove local dictionary, closing its connection first
    protected boolean removeDict(SqlcConnection dict, SqlcAction cd)
                                        throws SqlcDsnException
    {
        try {
            if (getTrace()) {
                log("Attempting to remove local dictionary: " + dict.dict);
            }

            // Closed before the drop is sent, so if the drop fails, false is returned and this
            // dictionary connection is still left closed.
            dict.close();

            statement.execute("drop database " + dict.dict +
                                " with dsn= " + dict.dict);
            if (getTrace()) {
                logSuccess();
            }

        } catch (SQLException e) {
            displayError(getLocalString("Drop Error") + ": " +
                                            e.getMessage());
            return false;
        }
        if (getTrace()) {
            log("Successfully removed dictionary: " + dict.dict);
        }

        return true;
    }


    //remove local dictionary
    protected boolean removeDict(String dict, SqlcAction cd)
                                        throws SqlcDsnException
    {
        try {
            if (getTrace()) {
                log("Attempting to remove local dictionary: " + dict);
            }

            // Drops by name only and closes no connection, unlike the overload that takes a
            // SqlcConnection.
            statement.execute("drop database " + dict +
                                " with dsn= " + dict);
            if (getTrace()) {
                logSuccess();
            }

        } catch (SQLException e) {
            displayError(getLocalString("Drop Error") + ": " +
                                            e.getMessage());
            return false;
        }
        if (getTrace()) {
            log("Successfully removed dictionary: " + dict);
        }

        return true;
    }


    //delete local dict info from the catalog
    protected boolean deleteConnectionRecord(ConnectInfo ci, SqlcAction cd)
                                throws SqlcDsnException
    {
        StringBuffer query = new StringBuffer("delete from " +
                                            SqlcCatalogConnection.CONNECTION_TABLE +
                                            " where ");
        
        // Driver records are keyed by remdriver and local ones by dict, the same two keys that
        // buildConnectionQuery matches on.
        if (ci instanceof DriverConnectInfo)
            query.append("remdriver = " +
                         SqlcConnection.buildQuotedString(((DriverConnectInfo)ci).drivername));
        else
            query.append("dict = " +
                         SqlcConnection.buildQuotedString(ci.dict));

        if (getTrace()) {
            StringBuffer msg = new StringBuffer("");
            msg.append("Deleting from catalog: ");
            if (ci instanceof DriverConnectInfo)
                msg.append("Remote ODBC with DSN = " +
                                ((DriverConnectInfo)ci).drivername);
            else
                msg.append("local Oracle with DSN = " + ci.dict);
            log(msg.toString());
        }

        try {
            // A delete that matches zero rows raises no SQLException, so it still returns true.
            statement.execute(query.toString());
        } catch (SQLException e) {
            displayError(getLocalString("Delete Error") + ": " +
                                            e.getMessage());
            return false;
        }

        return true;
    }

    //put local dict info into the catalog
    protected boolean insertConnectionRecord(ConnectInfo ci, SqlcAction cd)
                                        throws SqlcDsnException
    {
        // No column list is given, so the eleven values must follow the table's column order. That
        // order is username, dict, host, port, environs, remdriver, remuser, rempwd, remhost,
        // remserver and remtype, which are positions 1 to 11 as read back by getConnectionInfo.
        StringBuffer query = new StringBuffer("insert into " +
                                            SqlcCatalogConnection.CONNECTION_TABLE +
                                            " values(");
        //cd.username
        query.append(SqlcConnection.buildQuotedString(cd.getSessionData().username) + 
                        ",");

        // dict
        query.append(SqlcConnection.buildQuotedString(ci.dict.toLowerCase()) + 
                        ",");
        // host
        query.append(SqlcConnection.buildQuotedString(ci.host) + 
                        ",");
        // port
        query.append(  ci.port + 
                        ",");
        // environs
        query.append(  SqlcConnection.buildQuotedString(ci.environs) + 
                        ",");

        // Driver records fill the six remote columns and lowercase drivername, remhost and
        // remserver, as dict is lowercased above. Local records get an empty quoted string in each
        // of these columns.
        if (ci instanceof DriverConnectInfo) {
            //remdriver
            query.append(  SqlcConnection.buildQuotedString(((DriverConnectInfo) ci).drivername.toLowerCase()) + 
                            ",");

            //remuser
            query.append(  SqlcConnection.buildQuotedString(((DriverConnectInfo) ci).remuser) + 
                            ",");

            //rempwd
            query.append(  SqlcConnection.buildQuotedString(((DriverConnectInfo) ci).rempwd) + 
                            ",");

            //remhost
            query.append(  SqlcConnection.buildQuotedString(((DriverConnectInfo) ci).remhost.toLowerCase()) + 
                            ",");

            //remserver
            query.append(  SqlcConnection.buildQuotedString(((DriverConnectInfo) ci).remserver.toLowerCase()) + 
                            ",");

            //remtype
            query.append(  SqlcConnection.buildQuotedString(((DriverConnectInfo) ci).remtype));
        } else {
            //remdriver
            query.append(  SqlcConnection.buildQuotedString("") + 
                            ",");

            //remuser
            query.append(  SqlcConnection.buildQuotedString("") + 
                            ",");

            //rempwd
            query.append(  SqlcConnection.buildQuotedString("") + 
                            ",");

            //remhost
            query.append(  SqlcConnection.buildQuotedString("") + 
                            ",");

            //remserver
            query.append(  SqlcConnection.buildQuotedString("") + 
                            ",");

            //remtype
            query.append(  SqlcConnection.buildQuotedString(""));
        }
        // Closes the values list after remtype, which is the only value without a trailing comma.
        query.append(")");

        if (getTrace()) {
            StringBuffer msg = new StringBuffer("");
            msg.append("Inserting into catalog for ");
            if (ci instanceof DriverConnectInfo)
                msg.append("Remote ODBC with DSN = " +
                                ((DriverConnectInfo)ci).drivername);
            else
                msg.append("local Oracle with DSN = " + ci.dict);
            log(msg.toString());
        }

        try {
            // A failed insert is shown with the same Create Error text that createDict uses.
            statement.execute(query.toString());
        } catch (SQLException e) {
            displayError(getLocalString("Create Error") + ": " +
                                            e.getMessage());
            return false;
        }

        return true;
    }


    /**
     * Matches either a local record by dict whose remtype is not 'ODBC', or a driver record by
     * remdriver. Example: for dsn sales, with Q standing for buildQuotedString("sales"), the text
     * is select * from system.connection where (dict = Q and not remtype = 'ODBC') or remdriver =
     * Q.
     */
    protected String buildConnectionQuery(String dsn)
    {
        StringBuffer where = new StringBuffer("select * from " + CONNECTION_TABLE + " where ");
        where.append( "(dict = " + SqlcConnection.buildQuotedString(dsn) + " and not remtype = 'ODBC')");
        where.append(" or remdriver = " + SqlcConnection.buildQuotedString(dsn));

        return where.toString();
    }

    /**
     * Returns an open result set of the shared statement, which the caller must close. Under JDBC
     * rules, running another statement on this connection first would close it. Returns null after
     * an SQLException.
     */
    ResultSet getConnectionRecord(String dsn)
                                        throws SqlcDsnException
    {
        try {
            String query = buildConnectionQuery(dsn);
            if (getTrace()) {
                log("fetching connection record with query: " + query);
            }
            return statement.executeQuery(query);
        } catch (SQLException e) {
            displayError(getLocalString("Fetch Error") + ": " +
                                            e.getMessage());
            return null;
        }
    }

    short getConnectionType(String dsn)
                                        throws SqlcDsnException
    {
        // Stays TYPE_UNKNOWN when the result set is null, no row matches, or reading the row
        // throws.
        short ctype = TYPE_UNKNOWN;
        ResultSet rp = getConnectionRecord(dsn);
		try {
			if (rp != null) {
				// Only the first matching row decides the type; any further rows are ignored.
				if (rp.next()) {
                    // column 11 (remtype) is null for local dictionaries
                    String reminfo = rp.getString(11);
                    ctype = (reminfo == null) ? TYPE_ORACLE : TYPE_ODBC;

                }
            }
        } catch (SQLException e) {
            displayError(getLocalString("Fetch Error") + ": " +
                                            e.getMessage());
        } finally {
            // A failure to close is only logged, so the type already computed is still returned.
            try {
                if (rp != null)
                    rp.close();
            }
            catch (SQLException e) {log("internal error: error closing statement - " + e.getMessage());}
        }

        return ctype;   
    }

    ConnectInfo getConnectionInfo(String dsn)
                                        throws SqlcDsnException
    {
        ConnectInfo ci = null;
        // Reads the same first matching row as getConnectionType, so both methods agree on which
        // record a DSN refers to.
        ResultSet rp = getConnectionRecord(dsn);
		try {
			if (rp != null) {
				if (rp.next()) {
                    // get type
                    String reminfo = rp.getString(11);
                    // A null remtype gives a plain ConnectInfo from columns 2 to 5 (dict, host,
                    // port, environs). Otherwise a DriverConnectInfo is built from columns 2 to 10
                    // plus that remtype. The port is read as a string in both cases.
                    if (reminfo == null) {
                        ci = new ConnectInfo(rp.getString(2),
                                    rp.getString(3),
                                    rp.getString(4),
                                    rp.getString(5));
                    } else {
                        ci = new DriverConnectInfo(rp.getString(2),
                                    rp.getString(3),
                                    rp.getString(4),
                                    rp.getString(5),
                                    rp.getString(6),
                                    rp.getString(7),
                                    rp.getString(8),
                                    rp.getString(9),
                                    rp.getString(10),
                                    reminfo);
                    }
                } else {
                    // A missing record is only logged, not shown through displayError, and the
                    // method returns null.
                    log("internal error: no connection record found for DSN: " + dsn);
                }
            }
        } catch (SQLException e) {
            displayError(getLocalString("Fetch Error") + ": " +
                                            e.getMessage());
        } finally {
            try {
                if (rp != null)
                    rp.close();
            }
            catch (SQLException e) {log("internal error: error closing statement - " + e.getMessage());}
        }

        // Null when no row matched, the query failed, or reading the row threw an SQLException.
        return ci;
    }


}
