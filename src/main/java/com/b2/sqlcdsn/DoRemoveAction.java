/*
 * Removes the data source named in the session after the user confirms, choosing the ODBC or
 * Oracle teardown by the kind of connection record in the catalog. doRemove fills the dsn, catalog
 * and info fields that removeODBC and removeOracle then read, so those two must run only after it.
 * When doingUpdate is set the caller is an update, and this action neither clears the stored name
 * nor shows the list, leaving the next step to that caller.
 */
package com.b2.sqlcdsn;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remove a registered data source.
 */
public class DoRemoveAction extends SqlcAction
{
	protected boolean doingUpdate = false;
	protected SqlcCatalogConnection catalog;
	protected ConnectInfo info;
	protected String dsn;
	DoRemoveAction()
	{}
	boolean init(HttpServletRequest req, HttpServletResponse res, HttpServlet servlet,
					SqlcSession session, boolean doingUpdate) throws SqlcDsnException
	{
		if (!super.init(req, res, servlet, session))
		{
			return false;
		}
		this.doingUpdate = doingUpdate;
		return true;
	}
	void doSqlcAction() throws SqlcDsnException
	{
		boolean do_list = false;
		// Confirm is checked before Cancel; a request with neither leaves the page unchanged.
		if (req.getParameter("Confirm") != null)
		{
			do_list = doRemove();
		}
		else if (req.getParameter("Cancel") != null)
		{
			do_list = true;
		}
		if (do_list && !doingUpdate)
		{
			session.removeRemoveDsn();
			DoListAction.showListPage(req, res, servlet);
		}
	}
	/////////
	// Remove the data source stored in the session.
	/////
	boolean doRemove() throws SqlcDsnException
	{
		dsn = session.getRemoveDsn();
		if (getTrace())
		{
			log("attempting to remove dsn: " + dsn);
		}
		if (dsn == null)
		{
			log("internal error: no stored remove dsn");
			return false;
		}
			//////////
			// Create connection to dictionary file
			/////
		catalog = createCatalogConnection();
		if (catalog == null)
		{
			return false;
		}
			///////////
			// Get connection info.
			/////
		info = catalog.getConnectionInfo(dsn);
		// A null record ends the removal with false. A DriverConnectInfo record marks an ODBC
		// source, and any other record is handled as Oracle.
		if (info == null)
		{
			return false;
		}
		else if (info instanceof DriverConnectInfo)
		{
			return removeODBC();
		}
		else
		{
			return removeOracle();
		}
	}
	boolean removeODBC() throws SqlcDsnException
	{
		// Remote tables are dropped only when the Remove parameter is present; without it the undo
		// starts at the catalog record stage.
		boolean do_remote = req.getParameter("Remove") == null ? false : true;
		if (getTrace())
		{
			log("preparing to remove dsn: " + dsn + " with " + (do_remote ? "" : "no ") + "removal of remote tables");
		}
		SqlcConnection dictConnection = createConnection(dsn);
		if (dictConnection == null)
		{
			return false;
		}
		SqlcRemoteConnection rconn = null;
		if (do_remote)														// drop remote version of tables
		{
			rconn = createRemoteConnection((DriverConnectInfo)info);
		}
			//////////
			// Drop the tables
			/////
		if (DsnUndo.undo(this, (do_remote ? UNDO_ODBC_FULL : UNDO_INSERTEDCATALOGRECORD), dictConnection, catalog, info, rconn))
		{
			if (getTrace())
			{
				logSuccess();
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	boolean removeOracle() throws SqlcDsnException
	{
			//////////
			// Drop the tables
			/////
		if (DsnUndo.undo(this, UNDO_ORACLE_FULL, new SqlcConnection(dsn, this), catalog, info, null))
		{
			if (getTrace())
			{
				logSuccess();
			}
			return true;
		}
		else
		{
			return false;
		}
	}
}
