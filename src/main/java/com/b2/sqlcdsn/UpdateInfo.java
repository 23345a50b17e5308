package com.b2.sqlcdsn;

/**
 *
 * This class collects information that must be passed from the page that
 * handles changes to DSN information to the action thread for updates.
 */
public class UpdateInfo {

/**
 * A code that indicates whether the data source is Oracle or ODBC.
 */
	short type;

/**
 * The name of the data source (including the case, if it is case sensitive)
 */
	String dataSource;

/**
 * The name of the host as known to the client.
 */
	String hostName;

/**
 * If the host name has been changed, the username as known on the client.
 */
	String hostUsername;

/**
 * If the host name has been changed, the password as known on the client.
 */
	String hostPassword;

/**
 * The path information before update obtained from the client.
 */
	OldPathInfo pathInfo;

	/**
	 * Leaves type at 0 and every reference null.
	 */
	UpdateInfo() {
	}

/**
 * @param type -- whether data source is Oracle or ODBC
 * @param dataSource --  the name of the data source (including the case, if it is case sensitive)
 * @param hostName -- the hostname as known on the client
 * @param hostUsername -- the host username as known on the client
 * @param hostPassword -- the host password as known on the client
 * @param pathInfo -- the old path information as known on the client
 */
	UpdateInfo(short type, String dataSource, String hostName, String hostUsername, String hostPassword, OldPathInfo pathInfo) {
		// All references are stored as given. Later changes to the pathInfo object are seen
		// through this instance.
		this.type = type;
		this.dataSource = dataSource;
		this.hostName = hostName;
		this.hostUsername = hostUsername;
		this.hostPassword = hostPassword;
		this.pathInfo = pathInfo;
	}

	OldPathInfo getOldPathInfo() {
		return pathInfo;
	}
}
