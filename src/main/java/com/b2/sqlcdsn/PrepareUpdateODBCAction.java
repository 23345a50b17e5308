package com.b2.sqlcdsn;

/**
 * Prequalify and display ODBC remote info for update
 */
public class PrepareUpdateODBCAction extends ODBCAction
				  implements SqlcIDsnConstants {

    PrepareUpdateODBCAction() throws SqlcDsnException {
        super();
    }


    /**
     * Tests the new connection details and, only if the ping succeeds, keeps them in the session
     * for the confirm page.
     */
    void doSqlcAction() throws SqlcDsnException {

        if(!getUserInput()) {
            return;
        }
        /*
         * create an old path info object with the original remote connect info
         */
        OldPathInfo oldPathInfo = new OldPathInfo(remoteDsn, remoteUsername, remotePassword, null);
        /*
         * create an update info object with the new connect info
         */
        UpdateInfo newUpdateInfo = new UpdateInfo(TYPE_ODBC, dsn, hostName, hostUsername, hostPassword, oldPathInfo);
        /*
         * test the remote connection
         */
        if(SqlcRemoteConnection.pingOdbc(newUpdateInfo, this)) {
            // Nothing is written to the session when the ping fails; the ping is expected to
            // report its own error.
            session.putUpdateInfo(newUpdateInfo);
            /*
             * the datasource can be used for one more update.  store it in the session, to be
             * retrieved when confirm is received.
             */
            session.putRemoveDsn(dsn);
            sendHtml("ConfirmUpdateODBC.htm", null);
        }
    }
}
