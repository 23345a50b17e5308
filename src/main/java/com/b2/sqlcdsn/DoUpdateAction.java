package com.b2.sqlcdsn;

/////
// Update an existing datasource.
/////
public class DoUpdateAction extends SqlcAction
{
	DoUpdateAction() throws SqlcDsnException
	{ 	}
	//////////
	// Remove the existing data source, then create it again.
	/////
	boolean doUpdate() throws SqlcDsnException
	{
		if (getTrace())
		{
			log("Beginning update operation");
		}
			/////////
			// Retrieve stored information from session.
			/////
		UpdateInfo updateInfo = session.getUpdateInfo();
		if(updateInfo == null)
		{
			log("internal error: no update info found for update operation");
			// A missing update info returns true so the session entries are still cleared by the
			// caller.
			return true;
		}
			//////////
			// Drop the connection.
			/////
		DoRemoveAction r = new DoRemoveAction();
		if (!r.init(req, res, servlet, session, true))
		{
			return false;
		}
		r.newThread = newThread;
		putProgressMessage(getLocalString("Preparing for update..."));
		// A failed remove ends the update, so nothing is created over the data source.
		if (!r.doRemove())
		{
			if (session.getErrorMessage() == null)
			{
				displayError(getLocalString("Unable to remove the data source for update: ") +
							 updateInfo.dataSource);
			}
			return false;
		}
			///////////
			// Create new connection.
			/////
		Updateable c;
		// The ODBC type selects the ODBC create. Any other value selects Oracle.
		if (updateInfo.type == TYPE_ODBC)
		{
			c = new DoCreateODBCAction();
		}
		else
		{
			c = new DoCreateOracleAction();
		}
		if (!c.init(req, res, servlet, session, updateInfo))
		{
			return false;
		}
		((SqlcAction) c).newThread = newThread;
		((SqlcAction) c).doSqlcAction();
		return true;
	}
	void doSqlcAction() throws SqlcDsnException
	{
		if (req.getParameter("Confirm") != null)
		{
			doUpdate();
		}
		// The session entries are cleared whether the update was confirmed or cancelled.
		session.removeRemoveDsn();
		session.removeUpdateInfo();
	}
}
