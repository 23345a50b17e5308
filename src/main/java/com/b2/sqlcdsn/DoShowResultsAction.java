/*
 * When the OK button is present, shows the tallied results of an operation; otherwise it sends
 * nothing.
 */
package com.b2.sqlcdsn;

/////
// Show results of an operation.
/////
public class DoShowResultsAction extends SqlcAction
{
	DoShowResultsAction() throws SqlcDsnException
	{ 	}
	void doSqlcAction() throws SqlcDsnException
	{
		if (req.getParameter("OK") != null)
		{
			TallyResults.showResults(req, res, servlet, new SqlcSession(req.getSession(true)));
		}
	}
}
