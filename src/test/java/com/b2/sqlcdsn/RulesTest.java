/*
 * Checks the pure rules behind the jobs directly on the classes, with no web server in between:
 * old-path building and parsing, unique schema names, renaming of duplicate tables, tallying of
 * results and filling HTML templates. The checks that need a database use dictionary, which opens
 * a statement on a host's remote data-driver dictionary through the JDBC driver and fills it with
 * rows first. The page output goes to the StringWriter written through a SqlcAction whose action,
 * trace and log do nothing.
 */
package com.b2.sqlcdsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** The rules that the jobs rest on, through the code itself. */
public class RulesTest {

	static {
		try {
			// Loads the JDBC driver class so that DriverManager can resolve the jdbc:sqli: URL in
			// dictionary; without it the whole class fails to initialise.
			Class.forName("sqli.sql.sqliDriver");
		}
		catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Collects all that action writes; it is not cleared between sends unless a test empties it.
	 */
	StringWriter written = new StringWriter();

	/**
	 * An action with no job of its own, used only for sendHtml and as the owner of the connections
	 * below.
	 */
	SqlcAction action = new SqlcAction() {
		{
			out = new PrintWriter(written, true);
		}
		void doSqlcAction() {
		}
		boolean getTrace() {
			return false;
		}
		protected void log(String msg) {
		}
	};

	/** A statement on the remote data-driver dictionary of host, with the given tables in it. */
	static Statement dictionary(String host, String[] tables) throws SQLException {
		// Signs in as admin/secret, as the Browser does, and names the host's remote service in
		// SS_DBSERVER.
		Properties props = new Properties();
		props.put("user", "admin");
		props.put("password", "secret");
		props.put("database", SqlcIDsnConstants.REMOTEDICT);
		props.put("environs", "SS_DBSERVER=" + host + "/" + SqlcIDsnConstants.REMOTESERVICE + ":admin/secret");
		Connection c = DriverManager.getConnection("jdbc:sqli:", props);
		Statement s = c.createStatement();
		for (int i = 0; i < tables.length; i++) {
			// Each name must hold a dot: it splits into schema and table at the first one, and a
			// name without a dot throws StringIndexOutOfBoundsException.
			int dot = tables[i].indexOf('.');
			s.execute("insert into system.dictionary (rtype, sname, tname) values ('r', '" + tables[i].substring(0, dot) + "', '"
				+ tables[i].substring(dot + 1) + "')");
		}
		// The statement stays open on its connection; callers close that connection when done.
		return s;
	}

	@Test
	public void oldPathsAreBuiltAndParsed() {
		// The Oracle path is user/password@server, with @@ before the server when the last
		// argument is true.
		assertEquals("scott/tiger@orcl", DoCreateOracleAction.buildOldPath("scott", "tiger", "orcl", false));
		assertEquals("scott/tiger@@orcl", DoCreateOracleAction.buildOldPath("scott", "tiger", "orcl", true));
		// With no password and no server, only the user name is left.
		assertEquals("scott", DoCreateOracleAction.buildOldPath("scott", null, null, false));
		OldPathInfo oracle = SqlcConnection.parseOldPath("scott/tiger@orcl");
		assertEquals("scott/tiger@orcl", DoCreateOracleAction.buildOldPath(oracle, false));
		// Without @, the server parses as null.
		oracle = SqlcConnection.parseOldPath("scott/tiger");
		assertEquals("tiger", oracle.password);
		assertNull(oracle.server);
		// Blanks around the path are trimmed, and an empty path parses as null.
		assertEquals("scott", SqlcConnection.parseOldPath(" scott ").username);
		assertNull(SqlcConnection.parseOldPath(""));

		// The ODBC path is dsn/user/password; an empty user and a null password leave only the
		// DSN.
		assertEquals("sales/sa/pw", DoCreateODBCAction.buildOldPath("sales", "sa", "pw"));
		assertEquals("sales", DoCreateODBCAction.buildOldPath("sales", "", null));
		OldPathInfo odbc = SqlcRemoteConnection.parseOldPath("sales/sa/pw");
		assertEquals("sales/sa/pw", DoCreateODBCAction.buildOldPath(odbc));
		odbc = SqlcRemoteConnection.parseOldPath("sales/sa");
		assertEquals("sa", odbc.username);
		assertNull(odbc.password);
		assertEquals("sales", SqlcRemoteConnection.parseOldPath("sales").dsn);
		assertNull(SqlcRemoteConnection.parseOldPath(null));
	}

	@Test
	public void uniqueSchemaTakesTheFirstFreeSuffix() throws SQLException {
		// The statement field is replaced directly with one on a dictionary of its own for each
		// case.
		SqlcRemoteConnection conn = new SqlcRemoteConnection(SqlcIDsnConstants.REMOTEDICT, action);
		conn.statement = dictionary("schemas1", new String[0]);
		// "dsn$" + first and last character (others become $) + length mod 10 + "$"
		assertEquals("dsn$ss5$001", conn.createUniqueSchema("sales"));
		assertEquals("dsn$m$0$001", conn.createUniqueSchema("my-sales.!"));
		conn.statement = dictionary("schemas2", new String[] { "dsn$ss5$002.T", "dsn$ss5$001.T", "dsn$ss5$abc.T", "dsn$ss5$001.U" });
		// Of the rows, only 001 and 002 count as taken suffixes: abc is not a number, and 001.U
		// repeats 001, so 003 is next.
		assertEquals("dsn$ss5$003", conn.createUniqueSchema("sales"));
		conn.statement = dictionary("schemas3", new String[] { "dsn$ss5$003.T", "dsn$ss5$001.T", "dsn$ss5$004.T" });
		// With 001, 003 and 004 taken, the gap 002 is chosen rather than 005.
		assertEquals("dsn$ss5$002", conn.createUniqueSchema("sales"));
		// A null name gives a null schema.
		assertNull(conn.createUniqueSchema(null));
	}

	@Test
	public void duplicatesAreRenamedWithTheNextFreeIncrement() throws SQLException {
		// The duplicate error is recognised by its vendor code SS_RQP_DUPTAB, with SQLSTATE 42S01.
		SQLException duplicate = new SQLException("duplicate", "42S01", SqlcConnection.SS_RQP_DUPTAB);
		SqlcConnection local = new SqlcConnection("dups", action);
		local.statement = dictionary("dups1", new String[] { "global.EMP", "global.EMP_01", "global.ABCDEFGHIJKLMNOPQRSTUVWXYZ0123" });
		// The import type and old path are set on the connection before processDuplicates is
		// called.
		local.importDbType = "oracle";
		local.importOldPath = "scott/tiger@orcl";
		TableInfo emp = new TableInfo((short) 1, "HR", "EMP", "HR", "EMP");
		emp.finalSchema = "global";
		assertNull(local.processDuplicates(emp, "HR.EMP", "EMP", duplicate));
		// EMP and EMP_01 both exist under global, so the first free increment is 02.
		assertEquals("EMP_02", emp.finalTable);
		// a name is cut to 28 characters before _nn is appended
		TableInfo longName = new TableInfo((short) 1, "HR", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123");
		longName.finalSchema = "global";
		assertNull(local.processDuplicates(longName, "HR.X", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123", duplicate));
		// 28 characters plus _01 give a 31-character name; _01 is free because no cut name is in
		// the dictionary yet.
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ01_01", longName.finalTable);

		SqlcRemoteConnection remote = new SqlcRemoteConnection(SqlcIDsnConstants.REMOTEDICT, action);
		remote.statement = dictionary("dups2", new String[] { "dsn$ss5$001.ORDERS" });
		remote.importDbType = "odbc";
		remote.importOldPath = "sales/sa/salespw";
		TableInfo orders = new TableInfo((short) 0, "DBO", "ORDERS", "DBO", "ORDERS", "dsn$ss5$001", "ORDERS");
		assertNull(remote.processDuplicates(orders, "DBO.ORDERS", "ORDERS", duplicate));
		// On a remote connection the new name goes into odbxTable and finalTable stays null.
		assertEquals("ORDERS_01", orders.odbxTable);
		assertNull(orders.finalTable);
	}

	/**
	 * A table whose two result codes are the given numbers.
	 */
	static TableInfo result(int first, int second) {
		TableInfo t = new TableInfo((short) 0, "S", "T");
		t.resultCode[0] = (short) first;
		t.resultCode[1] = (short) second;
		return t;
	}

	@Test
	public void resultsAreCounted() throws SqlcDsnException {
		TallyResults tally = new TallyResults();
		tally.results = new Vector();
		// Eight pairs of result codes, which tallyResults sorts into 2 successes, 2 renames and 3
		// errors.
		int[][] codes = { { -1, 0 }, { 3, 0 }, { 2, 0 }, { -1, 2 }, { 1, -1 }, { 0, 1 }, { 2, 1 }, { -1, -1 } };
		for (int i = 0; i < codes.length; i++) {
			tally.results.addElement(result(codes[i][0], codes[i][1]));
		}
		tally.tallyResults();
		assertEquals(2, tally.successes);
		assertEquals(2, tally.renames);
		assertEquals(3, tally.errors);
	}

	String send(String template, GenerateDynamicHTML generator) throws Exception {
		// Writes the template under BASEDIR, since sendHtml takes a page name relative to that
		// directory.
		File file = new File(SqlcAction.BASEDIR + "RulesTest.htm");
		FileWriter w = new FileWriter(file);
		w.write(template);
		w.close();
		try {
			action.sendHtml("RulesTest.htm", generator);
			return written.toString();
		}
		finally {
			// The file is deleted even when sendHtml throws, so no template is left for later
			// runs.
			file.delete();
		}
	}

	@Test
	public void templateTagsAreReplaced() throws Exception {
		GenerateDynamicHTML generator = new GenerateDynamicHTML() {
			void sendDynamic(String tag) {
				out.write("[" + tag + "]");
			}
		};
		// Only SQLC comments go to the generator; any other comment is copied unchanged.
		assertEquals("a[One]b[Two]c<!-- other -->", send("a<!-- SQLC One -->b<!-- SQLC Two -->c<!-- other -->", generator));
		// The output is emptied so that the next send returns only its own page.
		written.getBuffer().setLength(0);
		// With no generator, SQLC tags are dropped and the text around them is kept.
		assertEquals("ab", send("a<!-- SQLC One -->b", null));
		// A tag needs a space before --> and a complete comment end; otherwise sendHtml throws
		// with the given message.
		String[][] malformed = { { "a<!-- SQLC One-->", "Malformed tag: no trailing space" }, { "a<!-- SQLC One ->b", "Malformed tag: no end of comment" } };
		for (int i = 0; i < malformed.length; i++) {
			try {
				send(malformed[i][0], generator);
				fail(malformed[i][0]);
			}
			catch (SqlcDsnException e) {
				assertEquals(malformed[i][1], e.getMessage());
			}
		}
		try {
			// A page that does not exist throws SqlcDsnException, whose message names the full
			// path.
			action.sendHtml("NoSuchPage.htm", null);
			fail();
		}
		catch (SqlcDsnException e) {
			assertEquals("File not found :" + SqlcAction.BASEDIR + "NoSuchPage.htm (No such file or directory)", e.getMessage());
		}
	}
}
