package com.b2.sqlcdsn;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base for Oracle remote actions; input comes from the request or from the session's UpdateInfo on
 * update.
 */
public abstract class OracleAction extends SqlcAction
                                   implements Updateable {

    protected String dsn;
    protected String username;
    protected String password;
    protected String server;
    protected UpdateInfo updateInfo;

    OracleAction() throws SqlcDsnException {
        super();
    }

    /*
     * perform common initialization
     */
    public boolean init(HttpServletRequest req, HttpServletResponse res, HttpServlet servlet,
							     SqlcSession session, UpdateInfo updateInfo) throws SqlcDsnException {
        
        // Authorization failure returns before updateInfo is stored.
        if(!super.init(req, res, servlet, session)) {
            return false;
        }
        this.updateInfo = updateInfo;
        return true;
    }

    /*
     * get form data from the servlet request, or from the saved session data
     */
    protected boolean getUserInput() throws SqlcDsnException {

        if(updateInfo == null) {
            return validateInputFromRequest();
        } else {
            getInputFromSession();
            return true;
        }
    }

    /*
     * get form data from the saved session data
     */
    protected void getInputFromSession() {

        dsn = updateInfo.dataSource;
        // On update, username, password and server come from OldPathInfo, and only the DSN comes
        // from the UpdateInfo itself.
        OldPathInfo o = updateInfo.getOldPathInfo();
        username = o.username;
        password = o.password;
        server = o.server;
    }

    /*
     * get form data from the servlet request;
     * display an error and return false if any mandatory fields are not present
     */
    protected boolean validateInputFromRequest() throws SqlcDsnException {

        // Only DSN and username are required; password and server may be null.
        dsn = validateInput("Datasource");
        if(dsn == null) {
            displayError(getLocalString("DSN is a required field"));
            return false;
        }
        username = validateInput("Username");
        if(username == null) {
            displayError(getLocalString("Username is a required field"));
            return false;
        }
        password = validateInput("Password");
        server = validateInput("Server");
        return true;
    }
}
