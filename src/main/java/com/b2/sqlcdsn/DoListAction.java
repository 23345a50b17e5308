package com.b2.sqlcdsn;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/////
// Display a list page showing previously-registered data sources.
/////
public class DoListAction extends SqlcAction
{
	////////
	// Location of odbc.ini file
	/////
	protected static final String ODBCINI = "/lib/odbc.ini";
	////////
	// Prefix of data source records - must appear as
	// first four characters of the line in odbc.ini
	/////
	protected static final String DSNPREFIX = "dsn_";
	///////////
	// Holder for list of DSNs
	/////
	private Vector v = new Vector(10);
	//////////
	// Constructor/
	/////
	DoListAction() throws SqlcDsnException
	{	}
	////////
	// Initialize the action.
	/////
	boolean init(HttpServletRequest req, HttpServletResponse res,
					 HttpServlet servlet, SqlcSession session) throws SqlcDsnException
	{
		return super.init(req, res, servlet, session);
	}
	//////////
	// Display the proper version of the list page.
	/////
	static void showListPage(HttpServletRequest req, HttpServletResponse res,
					 HttpServlet servlet) throws SqlcDsnException
	{
		DoListAction action = new DoListAction();
		action.init(req, res, servlet, new SqlcSession(req.getSession(true)));
		action.doSqlcAction();
	}
	/////////
	// Load simple DSN-name list from odbc.ini file.
	/////
	private void loadDsns() throws FileNotFoundException, IOException
	{
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(ODBCINI));
			String line;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				// Lines shorter than 7 characters are skipped. That is the 4-character prefix, at
				// least one name character, a space and a value.
				if (line.length() < 7)
				{
					continue;
				}
				// The prefix match ignores case, so "DSN_" matches as well as "dsn_".
				if (!line.substring(0, 4).equalsIgnoreCase(DSNPREFIX))		// beginning of record indicate DSN_?
				{
					continue;
				}
				// The search starts at 4, past the prefix, so the name runs from the prefix to the
				// first space. For example "dsn_sales x" gives "sales".
				int space_pos = line.indexOf(' ', 4);						// find the space after the DSN name
				if (space_pos == -1)
				{
					continue;
				}
				v.addElement(line.substring(DSNPREFIX.length(), space_pos));	// last prefix character is _ 
			}
		}
		finally
		{
				// can't do much about an error while closing a file
			try
			{
				if (br != null)
				{
					br.close();
				}
			}
			catch (IOException e)
			{
				reportError("Error closing file: " + e.getMessage());
			}
		}
	}
	/////////
	// Prepare the action.
	/////
	void doSqlcAction() throws SqlcDsnException
	{
		try
		{
			loadDsns();
		}
		catch (FileNotFoundException e)
		{
			// Either failure shows an error page and sends no list page.
			displayError("File not found: " + e.getMessage());
			return;
		}
		catch (IOException e)
		{
			displayError("Error processing odbc.ini: " + e.getMessage());
			return;
		}
		if (v.isEmpty())
		{
			// With no data sources a separate page is sent that needs no dynamic tags.
			sendHtml("main2.htm", null);
		}
		else
		{
			sendHtml("main1.htm", new GenerateDynamicHTML()
			{
					//////////
					// <SelectExistingDatabase>
					/////
				public void sendDynamic(String key)
				{
					if (key.equals("SelectExistingDatabase"))
					{
						StringBuffer sb = new StringBuffer("");
						for (int i = 0; i < v.size(); ++i)
						{
							// Names are lowercased before they are shown, so the values sent back
							// in the form are lowercase.
							String s = escapeHtml(((String)v.elementAt(i)).toLowerCase());
							sb.append("<OPTION Selected VALUE=\"").append(s).append("\">").append(s);
						}
						DoListAction.this.out.write(sb.toString());
					}
						//////////
						// </SelectExistingDatabase>
						/////
				}
			});
		}
	}
	//////////
	// Encode plain text for inclusion in an HTML page.
	/////
	private static String escapeHtml(String s)
	{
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
