/*
 * Stand-in for the SQLI JDBC driver: a plain replacement, written from what sqlcdsn sends it,
 * that hands each connection to the SQLI server stand-in (SqliServer) in the same JVM.
 */
package sqli.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class sqliDriver implements Driver {

	static final String PROTOCOL = "jdbc:sqli:";

	static {
		SqliServer.start();
		try {
			DriverManager.registerDriver(new sqliDriver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		return SqliServer.connect(info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PROTOCOL);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
