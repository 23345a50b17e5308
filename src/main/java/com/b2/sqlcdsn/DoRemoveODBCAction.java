package com.b2.sqlcdsn;

/////
// Placeholder action that only reports the RemoveODBC request.
/////
public class DoRemoveODBCAction extends SqlcAction
{
	DoRemoveODBCAction() throws SqlcDsnException
	{ }
	void doSqlcAction()
	{
		// This writes a fixed marker line and nothing else.
		out.println("doing RemoveODBC");
	}
}
