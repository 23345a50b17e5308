/*
 * Checks the servlet's entry points over HTTP: BASIC sign-in, the list page built from odbc.ini,
 * and the error page for an unknown pgid. The list test rewrites odbc.ini and always restores its
 * earlier contents in finally.
 */
package com.b2.sqlcdsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ServletTest {

	@Test
	public void signInIsAskedForAndChecked() throws Exception {
		// With a null user no Authorization header is sent, and the answer is a 401 with the
		// SQLCDSN realm challenge.
		Browser none = new Browser(null, null);
		none.post();
		assertEquals(401, none.status());
		assertEquals("BASIC realm=\"SQLCDSN\"", none.response.headers().firstValue("WWW-Authenticate").get());
		Browser wrong = new Browser("admin", "wrong");
		wrong.post();
		assertEquals(401, wrong.status());
		Browser right = new Browser();
		assertTrue(right.post().contains("SQL Connector: Data Sources"));
		assertEquals(200, right.status());
	}

	@Test
	public void listShowsTheDataSourcesOfOdbcIni() throws Exception {
		Browser browser = new Browser();
		String saved = new String(Files.readAllBytes(Paths.get(DoListAction.ODBCINI)));
		try {
			// Only lines that start with dsn_ after trimming and have a second word are listed, by
			// the lower-cased name after dsn_: dsn_x, dsn_nospace and xdsn_other are left out,
			// leaving sales, hr and a in file order.
			write("[ODBC Data Sources]\ndsn_Sales Sales\n  DSN_HR hr\ndsn_x\ndsn_a b\ndsn_nospace\nxdsn_other other\n");
			String page = browser.post("pgid", "List");
			assertTrue(page, page.contains("<SELECT NAME=Database SIZE=8><OPTION Selected VALUE=\"sales\">sales"
				+ "<OPTION Selected VALUE=\"hr\">hr<OPTION Selected VALUE=\"a\">a</SELECT>"));
			// An empty file gives the no-data-sources message and no SELECT at all.
			write("");
			page = browser.post();
			assertTrue(page, page.contains("There are no data sources yet."));
			assertFalse(page, page.contains("SELECT"));
		}
		finally {
			write(saved);
		}
	}

	static void write(String odbcIni) throws Exception {
		FileWriter out = new FileWriter(DoListAction.ODBCINI);
		out.write(odbcIni);
		out.close();
	}

	@Test
	public void unknownPageGetsTheErrorPage() throws Exception {
		String page = new Browser().post("pgid", "NoSuchPage");
		// The error page names the bad pgid and links back one page.
		assertTrue(page, page.contains("<P>invalid input pgid"));
		assertTrue(page, page.contains("history.go(-1)"));
	}
}
