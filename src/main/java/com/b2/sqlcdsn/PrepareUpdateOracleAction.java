package com.b2.sqlcdsn;

/**
 * Prequalify and display Oracle remote info for update
 */
public class PrepareUpdateOracleAction extends OracleAction {

    PrepareUpdateOracleAction() throws SqlcDsnException {
        super();
    }

    void doSqlcAction() throws SqlcDsnException {

        if(!getUserInput()) {
            return;
        }
        /*
         * create an old path info object with the original remote connect info
         */
        OldPathInfo oldPathInfo = new OldPathInfo(null, username, password, server);
        // The old connect info is verified before anything is stored; on failure the session is
        // left unchanged.
        if(SqlcConnection.pingOracle(oldPathInfo, this)) {
            /*
             * create an update info object with the old and new connect info
             */
        UpdateInfo newUpdateInfo = new UpdateInfo(TYPE_ORACLE, dsn,
                    null, null, null, oldPathInfo);
            session.putUpdateInfo(newUpdateInfo);
            /*
             * the datasource can be used for one more update.  store it in the session, to be
             * retrieved when confirm is received.
             */
            session.putRemoveDsn(dsn);
            sendHtml("ConfirmUpdateOracle.htm", null);
        }
    }
}
