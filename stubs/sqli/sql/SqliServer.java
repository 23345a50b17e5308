/*
 * Stand-in for the SQLI database server: a plain replacement in the same JVM, written from what
 * sqlcdsn sends it. It signs users in from its data file (sqli.data), keeps each database in an
 * in-memory H2 database, answers the SQLI statements that sqlcdsn uses (create and drop database,
 * select table, create table with import, drop table) from the Oracle and ODBC sources listed in
 * the data file, and hands every other statement to H2.
 */
package sqli.sql;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class SqliServer implements InvocationHandler {

	static final String ODBCINI = "/lib/odbc.ini";
	static final String CATALOG = "db/catalog";
	static final String REMOTEDICT = "sqliod";
	static final int DUPTAB = -23457910;
	static final int NAMETOOLONG = -23457911;
	static final int MAXNAME = 31;

	static final Pattern CREATEDB = pattern("create database (\\S+) with dsn= (\\S+)");
	static final Pattern DROPDB = pattern("drop database (\\S+) with dsn= (\\S+)");
	static final Pattern SELECTTABLE = pattern("select table with tabletype = '(.*)', oldpath = '(.*)', system");
	static final Pattern IMPORT = pattern("create table ([^.\\s]+)\\.(\\S+) with import, tabletype=\"(.*)\", oldpath=\"(.*)\", hosttable=\"(.*)\"");
	static final Pattern DROPTABLE = pattern("drop table ([^.\\s]+)\\.(\\S+)");
	static final String MATCHTABLE = " from system.dictionary where rtype = 'r' and upper(sname) = upper(?) and upper(tname) = upper(?)";

	static Driver h2 = org.h2.Driver.load();
	static Hashtable users = new Hashtable();		// user name -> password
	static Hashtable sources = new Hashtable();		// "oracle scott/tiger@orcl" -> Vector of SCHEMA.TABLE
	static Hashtable databases = new Hashtable();	// lower-case database name -> H2 URL
	static int count = 0;

	// loads the data file, empties odbc.ini and creates the catalog: the server starts empty
	static void start() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(SqliServer.class.getResourceAsStream("sqli.data"), "US-ASCII"));
			for (String line; (line = in.readLine()) != null; ) {
				StringTokenizer st = new StringTokenizer(line);
				if (!st.hasMoreTokens() || line.startsWith("#")) {
					continue;
				}
				String kind = st.nextToken();
				if (kind.equals("user")) {
					users.put(st.nextToken(), st.nextToken());
				}
				else {
					Vector tables = new Vector();
					sources.put(kind + " " + st.nextToken(), tables);
					while (st.hasMoreTokens()) {
						tables.addElement(st.nextToken());
					}
				}
			}
			in.close();
			new FileWriter(ODBCINI).close();
			createDatabase(CATALOG);
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	protected Object target;

	SqliServer(Object target) {
		this.target = target;
	}

	static Pattern pattern(String regex) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	static void signIn(String user, String password) throws SQLException {
		if (user == null || !users.containsKey(user) || !users.get(user).equals(password)) {
			throw new SQLException("Invalid username or password for user: " + user, "28000");
		}
	}

	static synchronized Connection connect(Properties info) throws SQLException {
		signIn(info.getProperty("user"), info.getProperty("password"));
		String database = info.getProperty("database", "");
		Hashtable environs = new Hashtable();
		StringTokenizer st = new StringTokenizer(info.getProperty("environs", ""), ",");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			if (eq != -1) {
				environs.put(pair.substring(0, eq).trim().toUpperCase(), pair.substring(eq + 1).trim());
			}
		}
		String name = database.toLowerCase();
		String dbServer = (String) environs.get("SS_DBSERVER");
		if (dbServer != null) {
			// host/server:user/password
			int colon = dbServer.indexOf(':');
			int slash = dbServer.indexOf('/', colon + 1);
			if (colon == -1 || slash == -1) {
				throw new SQLException("Malformed SS_DBSERVER: " + dbServer);
			}
			signIn(dbServer.substring(colon + 1, slash), dbServer.substring(slash + 1));
			if (name.equals(REMOTEDICT)) {
				name = REMOTEDICT + "@" + dbServer.substring(0, colon).toLowerCase();
				if (!databases.containsKey(name)) {
					createDatabase(name);
				}
			}
		}
		if ("oracle".equalsIgnoreCase((String) environs.get("SS_DBTYPE"))) {
			String oldPath = database.replaceFirst("@@", "@");
			if (!sources.containsKey("oracle " + oldPath)) {
				throw new SQLException("Unable to log in to Oracle Data Source: " + oldPath);
			}
			name = CATALOG;
		}
		String url = (String) databases.get(name);
		if (url == null) {
			throw new SQLException("Database does not exist: " + database);
		}
		return (Connection) wrap(h2.connect(url, new Properties()));
	}

	static void createDatabase(String name) throws SQLException {
		String url = "jdbc:h2:mem:sqli" + (++count) + ";DB_CLOSE_DELAY=-1";
		Connection c = h2.connect(url, new Properties());
		Statement s = c.createStatement();
		s.execute("create schema system");
		s.execute("create table system.dictionary (rtype varchar(1), sname varchar(128), tname varchar(128), defval varchar(256), fdedit varchar(256))");
		if (name.equals(CATALOG)) {
			s.execute("create table system.connection (username varchar(128), dict varchar(128), host varchar(128), port int, environs varchar(256), " +
				"remdriver varchar(128), remuser varchar(128), rempwd varchar(128), remhost varchar(128), remserver varchar(128), remtype varchar(16))");
		}
		c.close();
		databases.put(name, url);
	}

	static Object wrap(Object o) {
		Class type = o instanceof PreparedStatement ? PreparedStatement.class : o instanceof Statement ? Statement.class
			: o instanceof ResultSet ? ResultSet.class : o instanceof Connection ? Connection.class : null;
		if (type == null) {
			return o;
		}
		return Proxy.newProxyInstance(SqliServer.class.getClassLoader(), new Class[] { type }, new SqliServer(o));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (target instanceof Statement && args != null && args.length == 1 && args[0] instanceof String
				&& (name.equals("execute") || name.equals("executeQuery"))) {
			Object result = command((Statement) target, (String) args[0]);
			if (result != null) {
				return name.equals("execute") ? Boolean.valueOf(result instanceof ResultSet) : wrap(result);
			}
		}
		Object result;
		try {
			result = method.invoke(target, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
		// a blank character value reads back as null
		if (name.equals("getString") && result != null && ((String) result).trim().length() == 0) {
			return null;
		}
		return wrap(result);
	}

	// answers the SQLI statements; null hands the statement to H2
	static Object command(Statement st, String sql) throws SQLException {
		sql = sql.trim();
		Matcher m;
		if ((m = CREATEDB.matcher(sql)).matches()) {
			synchronized (SqliServer.class) {
				if (databases.containsKey(m.group(1).toLowerCase())) {
					throw new SQLException("Database already exists: " + m.group(1));
				}
				createDatabase(m.group(1).toLowerCase());
				writeOdbcIni(m.group(2), m.group(1));
			}
			return Boolean.FALSE;
		}
		if ((m = DROPDB.matcher(sql)).matches()) {
			synchronized (SqliServer.class) {
				String url = (String) databases.remove(m.group(1).toLowerCase());
				if (url == null) {
					throw new SQLException("Database does not exist: " + m.group(1));
				}
				h2.connect(url, new Properties()).createStatement().execute("shutdown");
				writeOdbcIni(m.group(2), null);
			}
			return Boolean.FALSE;
		}
		if ((m = SELECTTABLE.matcher(sql)).matches()) {
			Vector tables = (Vector) sources.get(m.group(1).toLowerCase() + " " + m.group(2));
			if (tables == null) {
				throw new SQLException("Unable to reach " + m.group(1) + " Data Source: " + m.group(2));
			}
			SimpleResultSet rs = new SimpleResultSet();
			String[] columns = { "SCHEMA", "TABLENAME", "TABLETYPE", "REMARKS", "OLDPATH", "HOSTSCHEMA", "HOSTTABLE" };
			for (int i = 0; i < columns.length; i++) {
				rs.addColumn(columns[i], Types.VARCHAR, 256, 0);
			}
			for (int i = 0; i < tables.size(); i++) {
				String table = (String) tables.elementAt(i);
				int dot = table.indexOf('.');
				String schema = table.substring(0, dot);
				table = table.substring(dot + 1);
				rs.addRow(new Object[] { schema, table, m.group(1), null, m.group(2), schema, table });
			}
			return rs;
		}
		if ((m = IMPORT.matcher(sql)).matches()) {
			if (m.group(2).length() > MAXNAME) {
				throw new SQLException("Table name longer than " + MAXNAME + " characters: " + m.group(2), "42622", NAMETOOLONG);
			}
			if (update(st, "select count(*)" + MATCHTABLE, m.group(1), m.group(2)) > 0) {
				throw new SQLException("Table already exists: " + m.group(1) + "." + m.group(2), "42S01", DUPTAB);
			}
			PreparedStatement ps = st.getConnection().prepareStatement(
				"insert into system.dictionary (rtype, sname, tname, defval, fdedit) values ('r', ?, ?, ?, ?)");
			ps.setString(1, m.group(1));
			ps.setString(2, m.group(2));
			ps.setString(3, m.group(5));
			ps.setString(4, m.group(4));
			ps.executeUpdate();
			ps.close();
			return Boolean.FALSE;
		}
		if ((m = DROPTABLE.matcher(sql)).matches()) {
			if (update(st, "delete" + MATCHTABLE, m.group(1), m.group(2)) == 0) {
				throw new SQLException("Table does not exist: " + m.group(1) + "." + m.group(2));
			}
			return Boolean.FALSE;
		}
		return null;
	}

	// runs a count or a delete on one dictionary entry and returns the count
	static int update(Statement st, String sql, String schema, String table) throws SQLException {
		PreparedStatement ps = st.getConnection().prepareStatement(sql);
		ps.setString(1, schema);
		ps.setString(2, table);
		int n;
		if (ps.execute()) {
			ResultSet rs = ps.getResultSet();
			rs.next();
			n = rs.getInt(1);
		}
		else {
			n = ps.getUpdateCount();
		}
		ps.close();
		return n;
	}

	// rewrites odbc.ini without the line of dsn, and with the line "dsn_<dsn> <database>" when given one
	static void writeOdbcIni(String dsn, String database) throws SQLException {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader in = new BufferedReader(new FileReader(ODBCINI));
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.trim().toLowerCase().startsWith("dsn_" + dsn.toLowerCase() + " ")) {
					sb.append(line).append('\n');
				}
			}
			in.close();
			if (database != null) {
				sb.append("dsn_").append(dsn).append(' ').append(database).append('\n');
			}
			FileWriter out = new FileWriter(ODBCINI);
			out.write(sb.toString());
			out.close();
		}
		catch (IOException e) {
			throw new SQLException("Unable to write " + ODBCINI + ": " + e.getMessage());
		}
	}
}
