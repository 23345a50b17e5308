package com.b2.sqlcdsn;

import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * methods to perform the undo for ODBC remotes
 */

public class ODBCUndo implements SqlcIDsnConstants {

    /*
     * drop the remote tables
     */
    static boolean dropRemoteTables(SqlcAction action, ConnectInfo connect, SqlcConnection conn, SqlcRemoteConnection remoteConn)
                                                                                              throws SqlcDsnException {

        // Kept outside the try so the catch block can close whichever result set was open when the
        // error happened.
        ResultSet rset = null;
        String hostTable = null;

        /*
         * find the schema name of the remote tables
         */
        try {
            rset = conn.getHostTables();
            // Only the first host table is read; every remote table is assumed to share its
            // schema.
            if(rset.next()) {
                hostTable = rset.getString(1);
            }
            rset.close();
            /*
             * extract the schema -- tables are created with the same name in the remote
             */
            if(hostTable == null) {
                action.displayError("internal error: null hostTable returned from getHostTables");
                return false;
            }
            int dot;
            // The schema is the text before the first dot, e.g. "SALES.ORDERS" gives "SALES"; a
            // name without a dot is treated as an internal error.
            if((dot = hostTable.indexOf('.')) == -1) {
                action.displayError("internal error: no schema in hostTable returned from getHostTables");
                return false;
            }
	    String schema = hostTable.substring(0, dot);
            rset = remoteConn.getRemoteTables(schema);
            remoteConn.dropRemoteTables(schema, rset);
            rset.close();
            return true;

        } catch (SQLException e) {
            action.displayError(action.getLocalString("Error dropping remote tables: " + e.getMessage()));
            /*
             * clean up
             */
            if(rset != null) {
                try {
                    rset.close();
                } catch (SQLException ee) {}
            }
            return false;
        }
    }

    /*
     * perform the undo of all or part of an ODBC remote
     */
    static boolean undo(SqlcAction action, int phase, SqlcConnection conn, SqlcCatalogConnection catalogConn,
                              ConnectInfo connect, SqlcRemoteConnection remoteConn) throws SqlcDsnException {

        // Each flag starts true so that steps skipped for a lower phase do not count as failures.
        boolean tablesOK = true;
        boolean recordOK = true;
        boolean dictOK = true;

        /*
         * phase variable indicates how much has been accomplished
         * cases fall through to clean up from end back to beginning
         */

        switch(phase) {
            // Phases 2 and 3 both mean the remote tables exist; the missing breaks are intended,
            // so higher phases also undo every earlier step.
            case UNDO_IMPORTEDTOODBX :
            case UNDO_IMPORTEDTOLOCAL :
                tablesOK = dropRemoteTables(action, connect, conn, remoteConn);
            case UNDO_INSERTEDCATALOGRECORD :
                recordOK = catalogConn.deleteConnectionRecord(connect, action);
            case UNDO_CREATEDLOCALDICT :
		dictOK = catalogConn.removeDict(conn, action);
                break;
            // An unknown phase undoes nothing and reports success.
            default:
                break;
        }
	// All undo steps run even when an earlier one fails; the result is true only if every step
	// that ran succeeded.
	if(tablesOK && recordOK && dictOK) {
  	    return true;
	} else {
	    return false;
        }
    }
}
