package com.b2.sqlcdsn;

/*
 * holds autorized user info for current session
 */
public class SessionData {

    /**
     * The catalog connection is reused across requests by getCatalog while it stays open.
     */
    String username;
    String password;
    SqlcConnection catalog;

	SessionData(String username, String password, SqlcConnection catalog) {

	    this.username = username;
	    this.password = password;
	    this.catalog = catalog;
    }
}
