/*
 * Responds to the buttons on the page that reports how an import went, using the table results
 * kept in the session. OK drops those results and returns to the data source list. NotImported and
 * Rename each render a template whose one dynamic tag is filled with table rows built from the
 * same results, so the results must still be in the session when either button is pressed. Table
 * names and messages are HTML-escaped before they are written.
 */
package com.b2.sqlcdsn;

import java.util.Enumeration;
import java.util.Vector;

/////
// Show user details of transfer results.
/////
public class DoCreateResultsAction extends SqlcAction
{
	DoCreateResultsAction() throws SqlcDsnException
	{ 	}
	void doSqlcAction() throws SqlcDsnException
	{
		// The button parameters are checked in this order, so OK wins if a request carries more
		// than one; a request with none of them is only logged.
		if (req.getParameter("OK") != null)
		{
				// clear stored results
			session.removeResults();
				// show list of current data sources
			DoListAction.showListPage(req, res, servlet);
		}
		else if (req.getParameter("NotImported") != null)
		{
			doNotImportedDetails();
		}
		else if (req.getParameter("Rename") != null)
		{
			doRenameDetails();
		}
		else
		{
			log("internal error: neither NotImported or Rename is non-null");
		}
	}
	///////////
	// Display details of tables which were renamed.
	/////
	void doRenameDetails() throws SqlcDsnException
	{
		// Null means the results are no longer in the session, for example after OK removed them,
		// so no page is sent.
		final Vector results = session.getResults();
		if (results == null)
		{
			log("internal error: null results returned");
			return;
		}
		sendHtml("CreateResultsRenamed.htm", new GenerateDynamicHTML()
		{
			public void sendDynamic(String key)
			{
					//////////
					// <OldNewPair>
					/////
				if (key.equals("OldNewPair"))
				{
					Enumeration e = results.elements();
					StringBuffer sb = new StringBuffer();
					while (e.hasMoreElements())
					{
						TableInfo r = (TableInfo)e.nextElement();
						// A rename in either slot marks a table that was renamed during import.
						if (r.resultCode[0] == RESULT_RENAME || r.resultCode[1] == RESULT_RENAME)
						{
							sb.append("<TR><TD>").append(escapeHtml(r.getFullOrigTable())).append("</TD><TD>").append(escapeHtml(r.finalTable)).append("</TD></TR>");
						}
					}
					// Rows are gathered first and written in one piece, only if at least one table
					// was renamed.
					if (sb.length() > 0)
					{
						DoCreateResultsAction.this.out.write(sb.toString());
					}
				}
					//////////
					// </OldNewPair>
					/////
			}
		});
	}
	///////////
	// Display details of tables which were not imported locally.
	/////
	void doNotImportedDetails() throws SqlcDsnException
	{
		final Vector results = session.getResults();
		if (results == null)
		{
			log("internal error: null results returned");
			return;
		}
		sendHtml("CreateResultsNotImported.htm", new GenerateDynamicHTML()
		{
			public void sendDynamic(String key)
			{
					//////////
					// <NotImportedPair>
					/////
				if (key.equals("NotImportedPair"))
				{
					Enumeration e = results.elements();
					StringBuffer sb = new StringBuffer();
					while (e.hasMoreElements())
					{
						String error_message = null;
						TableInfo r = (TableInfo)e.nextElement();
						// Only one reason is shown per table: an error in the first slot wins over
						// one in the second.
						if (r.resultCode[0] == RESULT_ERROR)
						{
							error_message = r.errorReason[0];
						}
						else if (r.resultCode[1] == RESULT_ERROR)
						{
							error_message = r.errorReason[1];
						}
						if (error_message != null)
						{
							// The buffer is emptied and reused for each row, and each row is
							// written as soon as it is built.
							sb.setLength(0);
							sb.append("<TR><TD>").append(escapeHtml(r.getFullHostTable())).append("</TD><TD>").append(escapeHtml(error_message)).append("</TD></TR>");
							DoCreateResultsAction.this.out.write(sb.toString());
						}
					}
				}
					//////////
					// </NotImportedPair>
					/////
			}
		});
	}
	//////////
	// Encode plain text for inclusion in an HTML page.
	/////
	private static String escapeHtml(String s)
	{
		// Null stays null; otherwise the five markup characters become entities, so a<b&c becomes
		// a&lt;b&amp;c.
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
