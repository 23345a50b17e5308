/*
 * Completes an ODBC Data Source removal after the user confirms it, using the DSN that the
 * configure page's Remove step stored in the session. On Confirm, doRemove opens the local and
 * catalog connections, looks up the catalog entry and runs ODBCUndo; on Cancel nothing is undone.
 * Either success clears the stored DSN and shows the list page.
 */
package com.b2.sqlcdsn;

public class DoConfirmODBCRemoveAction extends SqlcAction {
    DoConfirmODBCRemoveAction() throws SqlcDsnException {
    
	}

	boolean doRemove() throws SqlcDsnException {
		// get the DSN stored in the session
		String removeDsn = session.getRemoveDsn();
		if(removeDsn == null) {
			log("internal error: no stored remove dsn");
			return false;
		}
		// A present Remove parameter (1) also opens a remote connection and selects
		// UNDO_ODBC_FULL; an absent one (0) passes a null remote connection and undoes only
		// through the catalog-record level.
		int removeTables = (req.getParameter("Remove") == null ? 0 : 1);
		if(getTrace()) {
			log("preparing to remove dsn: " +
				  removeDsn + " " +
				  "with " + (removeTables == 1 ? "" : "no ") +
				  "removal of remote tables");
		}
		SqlcConnection localCon = createConnection(removeDsn);
		if(localCon == null) {
			return false;
		}
		SqlcCatalogConnection catalogCon = createCatalogConnection();
		if(catalogCon == null) {
			return false;
		}

		ConnectInfo info = catalogCon.getConnectionInfo(removeDsn);
		if(info == null) {
			return false;
		}
		SqlcRemoteConnection rcon = null;

		if(removeTables == 1) {
			rcon = createRemoteConnection((DriverConnectInfo) info);
		}
		// undo level 2 also removes the remote tables
		int code = removeTables == 1 ? UNDO_ODBC_FULL : UNDO_INSERTEDCATALOGRECORD;
		if(ODBCUndo.undo(this, code, localCon, catalogCon, info, rcon)) {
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

		// On failure, or when neither Confirm nor Cancel is present, the stored DSN stays in the
		// session and no list page is sent.
		if(result) {
			// remove DSN info from session object
			session.removeRemoveDsn();
			// show the list
			DoListAction.showListPage(req, res, servlet);
		}
	}
}
