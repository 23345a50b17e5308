package com.b2.sqlcdsn;

/////
// Placeholder action that only reports the RemoveOracle request.
/////
public class DoRemoveOracleAction extends SqlcAction
{
	DoRemoveOracleAction() throws SqlcDsnException
	{ }
	void doSqlcAction()
	{
		// This writes a fixed marker line and nothing else.
		out.println("doing RemoveOracle");
	}
}
