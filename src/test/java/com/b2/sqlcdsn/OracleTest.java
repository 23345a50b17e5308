/*
 * Drives the Oracle data-source pages over HTTP: create with its progress and result details,
 * required-field errors, clone, remove and update. The source scott/tiger@orcl always gives 2
 * tables imported, 1 renamed and 1 not imported, so every successful job is checked against
 * IMPORTED. The update tests also cover a data source that changes between the update form and its
 * confirmation, and the errors the job then shows.
 */
package com.b2.sqlcdsn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs on Oracle data sources, on the stand-in's source scott/tiger@orcl. */
public class OracleTest {

	Browser browser = new Browser();

	/**
	 * The rename and the failure are shown in the details pages below: HR.EMP becomes EMP_01, and
	 * HR.EMPLOYEE_JOB_HISTORY_BY_DEPARTMENT is refused because its table name is 34 characters
	 * long, over 31.
	 */
	static final String IMPORTED = "<TD>Tables imported:</TD><TD>2</TD></TR>\n<TR><TD>Tables renamed:</TD><TD>1</TD></TR>\n"
		+ "<TR><TD>Tables not imported:</TD><TD>1</TD>";

	/**
	 * Unlike OdbcTest.create, this leaves the browser on the results page; callers post OK
	 * themselves when they need the list.
	 */
	String create(String name) throws Exception {
		return browser.job("pgid", "CreateOracle", "Datasource", name, "Username", "scott", "Password", "tiger", "Server", "orcl", "Create", "Create");
	}

	@Test
	public void createShowsProgressThenResultsAndTheirDetails() throws Exception {
		String page = browser.post("pgid", "Configure", "CreateType", "Oracle", "Create", "Create");
		assertTrue(page, page.contains("VALUE=CreateOracle>"));
		// A plain post, not job, so the first answer can be checked: a Working... page whose
		// Refresh header points to GetProgress.
		page = browser.post("pgid", "CreateOracle", "Datasource", "OraNew", "Username", "scott", "Password", "tiger", "Server", "orcl", "Create", "Create");
		assertTrue(browser.response.headers().firstValue("Refresh").get().endsWith("/sqlcdsn?pgid=GetProgress"));
		assertTrue(page, page.contains("Working..."));
		// Follows GetProgress until the Refresh header goes, which leaves the results page.
		page = browser.job("pgid", "GetProgress");
		assertTrue(page, page.contains(IMPORTED));
		// Each details page returns to the results page on OK, which still shows the same counts.
		page = browser.post("pgid", "CreateResults", "Rename", "Renamed Tables");
		assertTrue(page, page.contains("<TR><TD>HR.EMP</TD><TD>EMP_01</TD></TR>"));
		page = browser.post("pgid", "RenamedDetails", "OK", "OK");
		assertTrue(page, page.contains(IMPORTED));
		page = browser.post("pgid", "CreateResults", "NotImported", "Tables Not Imported");
		assertTrue(page, page.contains("<TR><TD>HR.EMPLOYEE_JOB_HISTORY_BY_DEPARTMENT</TD><TD>Table name longer than 31 characters"));
		browser.post("pgid", "NotImportedDetails", "OK", "OK");
		page = browser.post("pgid", "CreateResults", "OK", "OK");
		// The list selects the new source, shown in lower case.
		assertTrue(page, page.contains("<OPTION Selected VALUE=\"oranew\">oranew"));
	}

	@Test
	public void createWithARequiredFieldLeftEmptyShowsItsError() throws Exception {
		// A Username of one space counts as empty, and the error page links back two pages.
		String page = browser.job("pgid", "CreateOracle", "Datasource", "OraNoUser", "Username", " ", "Password", "tiger", "Server", "orcl", "Create", "Create");
		assertTrue(page, page.contains("<P>Username is a required field"));
		assertTrue(page, page.contains("history.go(-2)"));
		// An empty Datasource is reported as DSN; Password and Server are not even sent.
		page = browser.job("pgid", "CreateOracle", "Datasource", "", "Username", "scott", "Create", "Create");
		assertTrue(page, page.contains("<P>DSN is a required field"));
	}

	@Test
	public void cloneFillsTheFormFromTheExistingOne() throws Exception {
		create("OraOrig");
		browser.post("pgid", "CreateResults", "OK", "OK");
		// The clone form shows the existing name as plain text and fills the other fields from it.
		String page = browser.post("pgid", "Configure", "Database", "oraorig", "Clone", "Clone");
		assertTrue(page, page.contains("VALUE=CloneOracle>"));
		assertTrue(page, page.contains("<TD>oraorig</TD>"));
		assertTrue(page, page.contains("NAME=Username VALUE=\"scott\""));
		assertTrue(page, page.contains("NAME=Password VALUE=\"tiger\""));
		assertTrue(page, page.contains("NAME=Server VALUE=\"orcl\""));
		page = browser.job("pgid", "CloneOracle", "Datasource", "OraClone", "Username", "scott", "Password", "tiger", "Server", "orcl", "Clone", "Clone");
		assertTrue(page, page.contains(IMPORTED));
		page = browser.post("pgid", "CreateResults", "OK", "OK");
		assertTrue(page, page.contains("VALUE=\"oraclone\""));
	}

	@Test
	public void removeAsksForConfirmation() throws Exception {
		create("OraGone");
		browser.post("pgid", "CreateResults", "OK", "OK");
		String page = browser.post("pgid", "Configure", "Database", "oragone", "Remove", "Remove");
		assertTrue(page, page.contains("VALUE=ConfirmRemoveOracle>"));
		page = browser.post("pgid", "ConfirmRemoveOracle", "Cancel", "Cancel");
		assertTrue(page, page.contains("VALUE=\"oragone\""));
		browser.post("pgid", "Configure", "Database", "oragone", "Remove", "Remove");
		page = browser.post("pgid", "ConfirmRemoveOracle", "Confirm", "Confirm");
		assertFalse(page, page.contains("oragone"));
		// After the remove, the list page is shown without the removed source.
		assertTrue(page, page.contains("SQL Connector: Data Sources"));
		// the name is free again
		assertTrue(create("OraGone").contains(IMPORTED));
	}

	@Test
	public void updateChecksConfirmsAndRecreates() throws Exception {
		create("OraUpd");
		browser.post("pgid", "CreateResults", "OK", "OK");
		String page = browser.post("pgid", "Configure", "Database", "oraupd", "Update", "Update");
		assertTrue(page, page.contains("VALUE=UpdateOracle>"));
		assertTrue(page, page.contains("NAME=Datasource VALUE=\"oraupd\""));
		assertTrue(page, page.contains("NAME=Username VALUE=\"scott\""));
		// A wrong password is caught when the update form is posted, before the confirmation page.
		page = browser.post("pgid", "UpdateOracle", "Datasource", "oraupd", "Username", "scott", "Password", "lion", "Server", "orcl");
		assertTrue(page, page.contains("<P>Unable to connect to Oracle Data Source"));
		page = browser.post("pgid", "UpdateOracle", "Datasource", "oraupd", "Username", "scott", "Password", "tiger", "Server", "orcl");
		assertTrue(page, page.contains("VALUE=ConfirmUpdateOracle>"));
		page = browser.post("pgid", "ConfirmUpdateOracle", "Cancel", "Cancel");
		assertTrue(page, page.contains("VALUE=\"oraupd\""));
		// The form is posted again after Cancel, so the confirmation has an update to run.
		browser.post("pgid", "UpdateOracle", "Datasource", "oraupd", "Username", "scott", "Password", "tiger", "Server", "orcl");
		page = browser.job("pgid", "ConfirmUpdateOracle", "Confirm", "Confirm");
		assertTrue(page, page.contains(IMPORTED));
		page = browser.post("pgid", "CreateResults", "OK", "OK");
		assertTrue(page, page.contains("VALUE=\"oraupd\""));
		// removed meanwhile: the update fails and does not create it again
		browser.post("pgid", "UpdateOracle", "Datasource", "oraupd", "Username", "scott", "Password", "tiger", "Server", "orcl");
		browser.post("pgid", "Configure", "Database", "oraupd", "Remove", "Remove");
		browser.post("pgid", "ConfirmRemoveOracle", "Confirm", "Confirm");
		// The job fails at its first step, and the list afterwards shows that the source was not
		// created again.
		page = browser.job("pgid", "ConfirmUpdateOracle", "Confirm", "Confirm");
		assertTrue(page, page.contains("<P>Unable to remove the data source for update: oraupd"));
		assertFalse(browser.post().contains("oraupd"));
	}

	@Test
	public void anErrorInsideAnUpdateShowsOnTheProgressPage() throws Exception {
		// Two sources are needed: orakeep to update and oraother for the remove opened in between.
		create("OraKeep");
		browser.post("pgid", "CreateResults", "OK", "OK");
		create("OraOther");
		browser.post("pgid", "CreateResults", "OK", "OK");
		browser.post("pgid", "UpdateOracle", "Datasource", "orakeep", "Username", "scott", "Password", "tiger", "Server", "orcl");
		// a remove opened meanwhile takes the update's place: the update removes oraother, and
		// then cannot create orakeep, which still exists
		browser.post("pgid", "Configure", "Database", "oraother", "Remove", "Remove");
		String page = browser.job("pgid", "ConfirmUpdateOracle", "Confirm", "Confirm");
		// The error appears on the page that job returns after following the progress page, so it
		// arises inside the running job.
		assertTrue(page, page.contains("<P>Create Error: Database already exists: orakeep"));
	}
}
