package com.b2.sqlcdsn;

/*
 * structure for containing old path information needed to recreate remote in case of an update error
 */
public class OldPathInfo {

    /**
     * Null fields are allowed: ODBC updates leave server null and Oracle updates leave dsn null.
     */
    String dsn;
    String username;
    String password;
    String server;

	OldPathInfo() {
	}

	OldPathInfo(String OrigDSN, String OrigUser, String OrigPsw, String server) {
	    this.dsn = OrigDSN;
	    this.username = OrigUser;
	    this.password = OrigPsw;
	    this.server = server;
	}
}
