/*
 * Drives the ODBC data-source pages over HTTP as a signed-in user: create, show tables, clone,
 * remove and update. After a job it checks the result page and, through remoteTables, how many
 * tables the remote data driver keeps for the source in that host's dictionary. Each test uses
 * host names of its own (HostA to HostG), so the table counts of one test never include another's.
 * Jobs go through Browser.job, which waits out the progress page, and a results page is left with
 * its OK button before the next step.
 */
package com.b2.sqlcdsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/** The jobs on ODBC data sources, on the stand-in's source sales/sa/salespw. */
public class OdbcTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Browser, cookie
	 * jar and session, signed in as admin/secret.
	 */
	Browser browser = new Browser();

	/**
	 * The counts on the results page: 3 imported, 0 renamed, 0 not imported; the newlines must
	 * match the page exactly.
	 */
	static final String IMPORTED = "<TD>Tables imported:</TD><TD>3</TD></TR>\n<TR><TD>Tables renamed:</TD><TD>0</TD></TR>\n"
		+ "<TR><TD>Tables not imported:</TD><TD>0</TD>";

	/**
	 * Returns the results page of the job, not the page reached after OK.
	 */
	String create(String name, String host) throws Exception {
		// RemoteDSN is sent in upper case; the clone and update forms later show it as "sales".
		String page = browser.job("pgid", "CreateODBC", "Datasource", name, "HostName", host, "HostUsername", "admin", "HostPassword", "secret",
			"RemoteDSN", "SALES", "RemoteUsername", "sa", "RemotePassword", "salespw", "Create", "Create");
		// Leaves the results page so that the caller's next post starts from the data-source list.
		browser.post("pgid", "CreateResults", "OK", "OK");
		return page;
	}

	/** Counts the tables that the remote data driver of host keeps for the source. */
	static int remoteTables(String host) throws Exception {
		// With no tables given, nothing is inserted; this only opens a statement on the host's
		// dictionary.
		Statement s = RulesTest.dictionary(host, new String[0]);
		ResultSet rs = s.executeQuery("select count(*) from system.dictionary where fdedit = 'sales/sa/salespw'");
		rs.next();
		int n = rs.getInt(1);
		// dictionary leaves its connection open, so it is closed here once the count is read.
		s.getConnection().close();
		return n;
	}

	@Test
	public void createImportsThroughTheDataDriverAndReusesItsTables() throws Exception {
		// The create form's hidden pgid names the page that the form posts to next, CreateODBC.
		String page = browser.post("pgid", "Configure", "CreateType", "ODBC", "Create", "Create");
		assertTrue(page, page.contains("VALUE=CreateODBC>"));
		// HostA and hosta differ only in case: the second source on the same host leaves the count
		// at 3 rather than 6, because it reuses the driver's tables.
		assertTrue(create("Sales1", "HostA").contains(IMPORTED));
		assertEquals(3, remoteTables("hosta"));
		assertTrue(create("Sales2", "hosta").contains(IMPORTED));
		assertEquals(3, remoteTables("hosta"));
		// A post with no fields shows the default list page, where names appear in lower case.
		page = browser.post();
		assertTrue(page, page.contains("VALUE=\"sales1\""));
		assertTrue(page, page.contains("VALUE=\"sales2\""));
		// HostPassword is left out of the form, so the job ends on the required-field error
		// instead of importing.
		page = browser.job("pgid", "CreateODBC", "Datasource", "Sales3", "HostName", "hosta", "HostUsername", "admin", "Create", "Create");
		assertTrue(page, page.contains("<P>Host Password is a required field"));
		// a table that the data driver keeps with no schema
		Statement s = RulesTest.dictionary("hostg", new String[0]);
		// This row has no sname; with it in hostg's dictionary, the create below imports 1 table
		// instead of 3.
		s.execute("insert into system.dictionary (rtype, tname, defval, fdedit) values ('r', 'ORDERS', 'DBO.ORDERS', 'sales/sa/salespw')");
		s.getConnection().close();
		assertTrue(create("Sales4", "HostG").contains("<TD>Tables imported:</TD><TD>1</TD>"));
	}

	@Test
	public void showTablesListsTheImportedTables() throws Exception {
		create("SalesShow", "HostB");
		// The tables are listed in lower case and sorted, followed by their total.
		String page = browser.post("pgid", "Configure", "Database", "salesshow", "ShowTables", "Show Tables");
		assertTrue(page, page.contains("<TR><TD>customers</TD></TR><TR><TD>orders</TD></TR><TR><TD>products</TD></TR>"
			+ "<TR><TD><CENTER>Total number of tables: 3</CENTER></TD></TR>"));
	}

	@Test
	public void cloneFillsTheFormFromTheExistingOne() throws Exception {
		create("SalesOrig", "HostC");
		// Clone opens a form filled from the stored source, with host, DSN and names in lower case
		// (HostC becomes hostc).
		String page = browser.post("pgid", "Configure", "Database", "salesorig", "Clone", "Clone");
		assertTrue(page, page.contains("VALUE=CloneODBC>"));
		assertTrue(page, page.contains("NAME=HostName VALUE=\"hostc\""));
		assertTrue(page, page.contains("NAME=HostUsername VALUE=\"admin\""));
		assertTrue(page, page.contains("NAME=HostPassword VALUE=\"secret\""));
		assertTrue(page, page.contains("NAME=RemoteDSN VALUE=\"sales\""));
		assertTrue(page, page.contains("NAME=RemoteUsername VALUE=\"sa\""));
		assertTrue(page, page.contains("NAME=RemotePassword VALUE=\"salespw\""));
		// The clone is posted under a new name with the same settings, so it imports the same 3
		// tables.
		page = browser.job("pgid", "CloneODBC", "Datasource", "SalesClone", "HostName", "hostc", "HostUsername", "admin", "HostPassword", "secret",
			"RemoteDSN", "sales", "RemoteUsername", "sa", "RemotePassword", "salespw", "Clone", "Clone");
		assertTrue(page, page.contains(IMPORTED));
		assertTrue(browser.post("pgid", "CreateResults", "OK", "OK").contains("VALUE=\"salesclone\""));
	}

	@Test
	public void removeWithAndWithoutTheRemoteTables() throws Exception {
		create("SalesKeep", "HostD");
		// The confirmation page offers a Remove checkbox that decides whether the driver's tables
		// go as well.
		String page = browser.post("pgid", "Configure", "Database", "saleskeep", "Remove", "Remove");
		assertTrue(page, page.contains("VALUE=ConfirmRemoveODBC>"));
		assertTrue(page, page.contains("TYPE=CHECKBOX NAME=Remove"));
		// Cancel returns to the list with the source still in it.
		page = browser.post("pgid", "ConfirmRemoveODBC", "Cancel", "Cancel");
		assertTrue(page, page.contains("VALUE=\"saleskeep\""));
		browser.post("pgid", "Configure", "Database", "saleskeep", "Remove", "Remove");
		// Confirm without the Remove field drops the source but keeps its 3 tables in hostd's
		// dictionary.
		page = browser.post("pgid", "ConfirmRemoveODBC", "Confirm", "Confirm");
		assertFalse(page, page.contains("saleskeep"));
		assertEquals(3, remoteTables("hostd"));
		create("SalesDrop", "HostD");
		browser.post("pgid", "Configure", "Database", "salesdrop", "Remove", "Remove");
		// Remove=yes also drops the driver's tables: the count for the source's old path falls to
		// 0.
		page = browser.post("pgid", "ConfirmRemoveODBC", "Confirm", "Confirm", "Remove", "yes");
		assertFalse(page, page.contains("salesdrop"));
		assertEquals(0, remoteTables("hostd"));
	}

	@Test
	public void updateChecksConfirmsAndRecreates() throws Exception {
		create("SalesUpd", "HostE");
		// The update form comes filled from the stored source, like the clone form.
		String page = browser.post("pgid", "Configure", "Database", "salesupd", "Update", "Update");
		assertTrue(page, page.contains("VALUE=UpdateODBC>"));
		assertTrue(page, page.contains("NAME=Datasource VALUE=\"salesupd\""));
		assertTrue(page, page.contains("NAME=RemoteDSN VALUE=\"sales\""));
		// The settings are checked when the update form is posted, before any confirmation: a
		// wrong host password fails the connection to sqliod.
		page = browser.post("pgid", "UpdateODBC", "Datasource", "salesupd", "HostName", "HostF", "HostUsername", "admin", "HostPassword", "wrong",
			"RemoteDSN", "sales", "RemoteUsername", "sa", "RemotePassword", "salespw");
		assertTrue(page, page.contains("<P>Unable to connect to database sqliod"));
		// A wrong remote password gets past the connection but fails when the tables are selected.
		page = browser.post("pgid", "UpdateODBC", "Datasource", "salesupd", "HostName", "HostF", "HostUsername", "admin", "HostPassword", "secret",
			"RemoteDSN", "sales", "RemoteUsername", "sa", "RemotePassword", "wrong");
		assertTrue(page, page.contains("<P>Error selecting tables"));
		page = browser.post("pgid", "UpdateODBC", "Datasource", "salesupd", "HostName", "HostF", "HostUsername", "admin", "HostPassword", "secret",
			"RemoteDSN", "sales", "RemoteUsername", "sa", "RemotePassword", "salespw");
		assertTrue(page, page.contains("VALUE=ConfirmUpdateODBC>"));
		page = browser.post("pgid", "ConfirmUpdateODBC", "Cancel", "Cancel");
		assertTrue(page, page.contains("VALUE=\"salesupd\""));
		// The form is posted again after Cancel, so the confirmation below has a pending update to
		// run.
		browser.post("pgid", "UpdateODBC", "Datasource", "salesupd", "HostName", "HostF", "HostUsername", "admin", "HostPassword", "secret",
			"RemoteDSN", "sales", "RemoteUsername", "sa", "RemotePassword", "salespw");
		// The confirmed update runs as a job; it recreates the source on HostF, so HostF's
		// dictionary now holds the 3 tables.
		page = browser.job("pgid", "ConfirmUpdateODBC", "Confirm", "Confirm");
		assertTrue(page, page.contains(IMPORTED));
		browser.post("pgid", "CreateResults", "OK", "OK");
		assertEquals(3, remoteTables("hostf"));
		page = browser.post("pgid", "Configure", "Database", "salesupd", "Clone", "Clone");
		// The clone form shows the new host, which proves the update replaced HostE.
		assertTrue(page, page.contains("NAME=HostName VALUE=\"hostf\""));
	}
}
