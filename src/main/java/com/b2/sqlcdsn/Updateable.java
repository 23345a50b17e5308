/*
 * Declares the init form for actions that are also handed an UpdateInfo describing the data source
 * to update.
 */
package com.b2.sqlcdsn;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Updateable {
	boolean init(HttpServletRequest req, HttpServletResponse rsp, HttpServlet servlet,SqlcSession csSession, UpdateInfo updated) throws SqlcDsnException;
}
