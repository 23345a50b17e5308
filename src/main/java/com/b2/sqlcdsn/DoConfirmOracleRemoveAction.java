/*
 * Completes an Oracle Data Source removal after the user confirms it, using the DSN the configure
 * page stored in the session. Confirm runs ODBCUndo with UNDO_ORACLE_FULL on a local connection
 * and the catalog entry, with no remote connection; Cancel undoes nothing. A successful result
 * clears the stored DSN and shows the list page; otherwise the DSN stays in the session.
 */
package com.b2.sqlcdsn;

public class DoConfirmOracleRemoveAction extends SqlcAction {
	DoConfirmOracleRemoveAction() throws SqlcDsnException {
    
	}

	boolean doRemove() throws SqlcDsnException {
		// get the DSN from the session
		String removeDsn = session.getRemoveDsn();

		if(getTrace()) {
			log("attempting to remove dsn: " + removeDsn);
		}

		if(removeDsn == null) {
			log("internal error: no stored remove dsn");
			return false;
		}

		SqlcConnection localCon = new SqlcConnection(removeDsn, this);
		SqlcCatalogConnection catalogCon = createCatalogConnection();
		if(catalogCon == null) {
			return false;
		}

		ConnectInfo info = catalogCon.getConnectionInfo(removeDsn);
		if(info == null) {
			return false;
		}
		if(ODBCUndo.undo(this, UNDO_ORACLE_FULL, localCon, catalogCon, info, null)) {
			if(getTrace()) {
				logSuccess();
			}

			return true;
		}

		return false;
	}

	boolean doCancel() {
		return true;
	}

	void doSqlcAction() throws SqlcDsnException {
		boolean result = false;

		if(req.getParameter("Confirm") != null) {
			result = doRemove();
		}
		else if(req.getParameter("Cancel") != null) {
			result = doCancel();
		}

		if(result) {
			// remove the DSN from the session
			session.removeRemoveDsn();
			// show the list
			DoListAction.showListPage(req, res, servlet);
		}
	}
}
