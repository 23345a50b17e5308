/*
 * Base for ODBC remote actions, built on the shared SqlcAction setup. init stores an optional
 * UpdateInfo, and getUserInput then fills the host and remote connection fields from one of two
 * sources. When updateInfo is null, the fields come from request parameters, which are checked.
 * Otherwise the saved values are copied over without checks. Because the source depends on
 * updateInfo, a subclass must call init before getUserInput.
 */
package com.b2.sqlcdsn;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ODBCAction extends SqlcAction implements Updateable {

    /**
     * All connection fields stay null until getUserInput runs.
     */
    protected String dsn;
    protected String hostName;
    protected String hostUsername;
    protected String hostPassword;
    protected String remoteDsn;
    protected String remoteUsername;
    protected String remotePassword;
    /**
     * A null value makes getUserInput read and validate the request.
     */
    protected UpdateInfo updateInfo;

    ODBCAction() throws SqlcDsnException {
        super();
    }

    /*
     * perform common initialization
     */
    public boolean init(HttpServletRequest req, HttpServletResponse res, HttpServlet servlet,
							     SqlcSession session, UpdateInfo updateInfo) throws SqlcDsnException {
        
        // If the base init fails, for example when authorization is refused, updateInfo is left
        // unset and false tells the caller to stop.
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
            // The session path skips validation and always reports success.
            getInputFromSession();
            return true;
        }
    }

    /*
     * get form data from the saved session data
     */
    protected void getInputFromSession() {

            dsn = updateInfo.dataSource;
            hostName = updateInfo.hostName;
            hostUsername = updateInfo.hostUsername;
            hostPassword = updateInfo.hostPassword;
            // The remote fields come from OldPathInfo rather than UpdateInfo itself, so a null
            // OldPathInfo would throw NullPointerException on the reads below.
            OldPathInfo o = updateInfo.getOldPathInfo();
            remoteDsn = o.dsn;
            remoteUsername = o.username;
            remotePassword = o.password;
    }

    /*
     * get form data from the servlet request;
     * display an error and return false if any mandatory fields are not present
     */
    protected boolean validateInputFromRequest() throws SqlcDsnException {

        // Fields are checked in form order, and the first missing one stops the method, so later
        // fields keep whatever values they held before.
        dsn = validateInput("Datasource");
        if(dsn == null) {
            displayError(getLocalString("DSN is a required field"));
            return false;
        }
        hostName = validateInput("HostName");
        if(hostName == null) {
            displayError(getLocalString("Host Name is a required field"));
            return false;
        }
        hostUsername = validateInput("HostUsername");
        if(hostUsername == null) {
            displayError(getLocalString("Host Username is a required field"));
            return false;
        }
        hostPassword = validateInput("HostPassword");
        if(hostPassword == null) {
            displayError(getLocalString("Host Password is a required field"));
            return false;
        }
        remoteDsn = validateInput("RemoteDSN");
        if(remoteDsn == null) {
            displayError(getLocalString("Remote DSN is a required field"));
            return false;
        }
        // These two are optional and may be null, because validateInput returns null for an absent
        // or blank parameter.
        remoteUsername = validateInput("RemoteUsername");
        remotePassword = validateInput("RemotePassword");
        return true;
    }
}
