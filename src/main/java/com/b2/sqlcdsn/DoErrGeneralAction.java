/*
 * Shows an error page holding one message, and is reached through displayErrorMessage from code
 * that is not itself running this action. The goBackTwice flag, set through the five-argument
 * init, chooses between two page templates. The message is HTML-escaped before it replaces the
 * ErrorText tag.
 */
package com.b2.sqlcdsn;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/////
// Display an error message.
/////
public class DoErrGeneralAction extends SqlcAction
{
	protected String errtext;
	protected boolean goBackTwice = false;
	DoErrGeneralAction()
	{ }
	DoErrGeneralAction(String errtext)
	{
		this.errtext = errtext;
	}
	boolean init(HttpServletRequest req, HttpServletResponse res,
					 HttpServlet servlet, SqlcSession session, boolean goBackTwice) throws SqlcDsnException
	{
		if (!super.init(req, res, servlet, session))
		{
			return false;
		}
		this.goBackTwice = goBackTwice;
		return true;
	}
	static void displayErrorMessage(HttpServletRequest req, HttpServletResponse res,
					 HttpServlet servlet, String errtext) throws SqlcDsnException
	{
		displayErrorMessage(req, res, servlet, errtext, false);
	}
	static void displayErrorMessage(HttpServletRequest req, HttpServletResponse res,
					 HttpServlet servlet, String errtext, boolean goBackTwice) throws SqlcDsnException
	{
		DoErrGeneralAction action = new DoErrGeneralAction(errtext);
		// getSession(true) creates a servlet session when the request has none, so a session
		// wrapper can always be built here.
		action.init(req, res, servlet, new SqlcSession(req.getSession(true)), goBackTwice);
		action.doSqlcAction();
	}
	void doSqlcAction() throws SqlcDsnException
	{
		// goBackTwice starts as false, so the plain page is used unless the flag was passed to
		// init.
		String page = goBackTwice ? "ErrGeneral2.htm" : "ErrGeneral.htm";
		sendHtml(page, new GenerateDynamicHTML()
		{
			public void sendDynamic(String key)
			{
				if (key.equals("ErrorText"))
				{
					DoErrGeneralAction.this.out.write(escapeHtml(errtext));
				}
			}
		});
	}
	//////////
	// Encode plain text for inclusion in an HTML page.
	/////
	private static String escapeHtml(String s)
	{
		// Null stays null; otherwise each of the characters < > & " and ' is replaced by its
		// entity and all other characters are copied.
		if (s == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '&' : sb.append("&amp;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&#39;"); break;
				default : sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
