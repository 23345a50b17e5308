/*
 * Serves a web interface for DSN administration: each GET or POST goes through dispatch, which
 * picks an SqlcAction from the pgid parameter, initialises it with the request, response, servlet
 * and a SqlcSession wrapper over the HTTP session, runs it and closes its connections. Create,
 * clone and confirmed update requests instead run their action on a separate ActionThread, while
 * the request itself renders a GetProgressAction page. The thread and later GetProgress polls
 * share state through the HTTP session: progress messages, an error message and results. init must
 * load the JDBC driver before any request is served.
 */
package com.b2.sqlcdsn;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SqlcdsnServlet extends HttpServlet {

	/**
	 * Set from the trace init parameter; only "yes" or "y", in any case, turn it on, and any other
	 * value or no value leaves it off.
	 */
	private boolean trace = false;

	private static final String INFO =
		"A servlet allowing administration of ODBC DSNs.  " +
		"Copyright @ 1999 Northwind Labs. All rights reserved.";

	private static final String TRACE = "trace";

	protected final String DEFAULTPORT = "1958";
	protected final String PORT = "port";

	protected final String DEFAULTADMINPORT = "2000";

	public String getServletInfo() {
		return INFO;
	}

	public void init(ServletConfig servletConfig)
		throws ServletException
	{
		super.init(servletConfig);
		String traceString = getInitParameter(TRACE);
		if (traceString != null) {
			trace = traceString.equalsIgnoreCase("yes") || traceString.equalsIgnoreCase("y");
		}
		if (trace) {
			log("attempting to load jdbc driver");
		}
		try {
			// Loading the driver class lets it register itself with DriverManager, as JDBC drivers
			// do; on failure the container is told the servlet is unavailable.
			Class.forName("sqli.sql.sqliDriver");
		}
		catch (ClassNotFoundException e) {
			if (trace) {
				log("unable to load jdbc driver: " + e.getMessage());
			}
			throw new UnavailableException(this,"Unable to load JDBC driver: " + e.getMessage());
		}
		if (trace) {
			log("successfully loaded jdbc driver");
		}
		return;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse rsp)
		throws ServletException, IOException
	{
		dispatch(req, rsp);
		return;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse rsp)
		throws ServletException, IOException
	{
		dispatch(req, rsp);
		return;
	}

	/**
	 * The action is initialised on the request thread with a copy of the request, and an
	 * ActionThread is started only when that init returns true.
	 */
	private void startActionThread(HttpServletRequest req, HttpServletResponse rsp, SqlcAction doing)
		throws SqlcDsnException {
		Thread t = null;
		HttpSession session = null;
		SqlcSession csSession = null;
		session = req.getSession(true);
		csSession = new SqlcSession(session);
		// initialize the action on the current thread before handing it to a new one
		if (doing.init(copyRequest(req),rsp,this,csSession)) {
			t = new ActionThread(doing);
			if (t != null) {
				if (getTrace()) {
					log("starting action thread");
				}
				// These session writes happen before t.start(), so they cannot land after any
				// progress the new thread records.
				csSession.putProgressMessage("Starting...");
				csSession.removeProgressDisplayed();
				t.start();
			}
			else {
				log("unable to create ActionThread");
			}
		}
	}

	// the request ends before the action thread does: hand the thread what the request carried
	private static HttpServletRequest copyRequest(HttpServletRequest req) {
		// Parameters are copied into a new Hashtable now; the wrapper's getParameter returns the
		// first value of each array, or null when the name is absent, and calls it does not
		// override still go to the original request.
		final Hashtable params = new Hashtable(req.getParameterMap());
		final String serverName = req.getServerName();
		return new HttpServletRequestWrapper(req) {
			public String getParameter(String name) {
				String[] values = (String[]) params.get(name);
				return values == null ? null : values[0];
			}
			public String getServerName() {
				return serverName;
			}
		};
	}

	/**
	 * Picks the action by pgid, compared case-insensitively, and a missing pgid shows the list. On
	 * a create or clone page without Create or Clone, doing stays null and dispatch returns
	 * without writing more.
	 */
	private void dispatch(HttpServletRequest req, HttpServletResponse rsp)
	{
		rsp.setContentType("text/html");

		SqlcAction doing = null;
		String pgid = "";
		boolean isThreaded = false;

		try {
			if ((pgid = req.getParameter("pgid")) != null) {
				if (trace && !pgid.equalsIgnoreCase("GetProgress")) {
					log("dispatching pgid = " + pgid);
				}
			}
			else {
				if (trace) {
					log("dispatching pgid = " + pgid);
				}
				// Because doing is set here, each doing == null test below fails first, so the
				// null pgid is never dereferenced.
				doing = new DoListAction();
			}

			if (doing == null && pgid.equalsIgnoreCase("GetProgress")) {
				// True means an error or results page was already written, so no progress page
				// follows.
				if (checkThreadStatus(req,rsp)) {
					return;
				}
				doing = new GetProgressAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("List")) {
				doing = new DoListAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("Configure")) {
				doing = new DoConfigureAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("CreateOracle")) {
				if (req.getParameter("Create") != null) {
					doing = new DoCreateOracleAction();
					isThreaded = true;
				}
			}
			else if (doing == null && pgid.equalsIgnoreCase("CreateODBC")) {
				if (req.getParameter("Create") != null) {
					doing = new DoCreateODBCAction();
					isThreaded = true;
				}
			}
			else if (doing == null && pgid.equalsIgnoreCase("CloneOracle")) {
				// Cloning reuses the create actions; what differs is left to those actions and the
				// request parameters.
				if (req.getParameter("Clone") != null) {
					doing = new DoCreateOracleAction();
					isThreaded = true;
				}
			}
			else if (doing == null && pgid.equalsIgnoreCase("CloneODBC")) {
				if (req.getParameter("Clone") != null) {
					doing = new DoCreateODBCAction();
					isThreaded = true;
				}
			}
			else if (doing == null && pgid.equalsIgnoreCase("ConfirmRemoveODBC")) {
				doing = new DoRemoveAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("ConfirmRemoveOracle")) {
				doing = new DoRemoveAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("ConfirmUpdateODBC")) {
				if (updateCanceled(req,rsp)) {
					return;
				}
				doing = new DoUpdateAction();
				isThreaded = true;
			}
			else if (doing == null && pgid.equalsIgnoreCase("ConfirmUpdateOracle")) {
				if (updateCanceled(req,rsp)) {
					return;
				}
				doing = new DoUpdateAction();
				isThreaded = true;
			}
			else if (doing == null && pgid.equalsIgnoreCase("ErrGeneral")) {
				doing = new DoErrGeneralAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("CreateResults")) {
				doing = new DoCreateResultsAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("NotImportedDetails")) {
				doing = new DoShowResultsAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("RenamedDetails")) {
				doing = new DoShowResultsAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("UpdateODBC")) {
				doing = new PrepareUpdateODBCAction();
			}
			else if (doing == null && pgid.equalsIgnoreCase("UpdateOracle")) {
				doing = new PrepareUpdateOracleAction();
			}
			else if (doing == null) {
				// Unknown pgid values get an error page; doing stays null, so the return below
				// follows.
				DoErrGeneralAction.displayErrorMessage(req,rsp,this,"invalid input pgid");
				if (trace) {
					log("invalid input pgid: " + pgid);
				}
			}
			if (doing == null) {
				return;
			}
			// The chosen action goes to the thread and this request then renders progress with a
			// fresh GetProgressAction; for example pgid=CreateODBC with Create set takes this
			// path.
			if (isThreaded) {
				startActionThread(req,rsp,doing);
				doing = new GetProgressAction();
			}
			// Only an action whose init returns true runs, and its connections are closed even if
			// doSqlcAction throws.
			if (doing.init(req,rsp,this,new SqlcSession(req.getSession(true)))) {
				try {
					doing.doSqlcAction();
				//doing can either return or throw an exception: no status is required
				}
				finally {
					doing.closeConnections();
				}
			}
		} catch (SqlcDsnException e) {
			// Any SqlcDsnException from selection, init or the action ends in a plain error page
			// carrying its message.
			displayGrievousError(rsp,e.getMessage());
		}
		return;
	}

	/**
	 * With a Cancel parameter, shows the list page and drops the pending remove and update data
	 * from the session, returning true so dispatch stops.
	 */
	protected boolean updateCanceled(HttpServletRequest req,HttpServletResponse rsp)
		throws SqlcDsnException {
		if (req.getParameter("Cancel") != null) {
			DoListAction.showListPage(req,rsp,this);
			SqlcSession csSession = new SqlcSession(req.getSession(true));
			csSession.removeRemoveDsn();
			csSession.removeUpdateInfo();
			return true;
		}
		return false;
	}

	/**
	 * Returns true once it has written a page, either a stored error, shown once because it is
	 * then removed, or stored results, which stay in the session; false lets dispatch show
	 * progress.
	 */
	protected boolean checkThreadStatus(HttpServletRequest req,HttpServletResponse rsp)
		throws SqlcDsnException {
		HttpSession session = req.getSession(true);
		SqlcSession csSession = null;
		String errorMsg = null;
		if (session == null) {
			return true;
		}
		else {
			csSession = new SqlcSession(session);
			if ((errorMsg = csSession.getErrorMessage()) != null) {
				if (csSession.progressHasBeenDisplayed()) {
					// The extra true argument is passed only when progress had already been shown,
					// and that flag is cleared with it.
					DoErrGeneralAction.displayErrorMessage(req,rsp,this,
					errorMsg,true);
					csSession.removeProgressDisplayed();
				}
				else {
					DoErrGeneralAction.displayErrorMessage(req,rsp,this,errorMsg);
				}
				csSession.removeErrorMessage();
				return true;
			}
//can display results here
			else if (csSession.getResults() != null) {
				TallyResults.showResults(req,rsp,this,csSession);
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the message into the body as given; if no writer can be had, only a log entry is
	 * made.
	 */
	void displayGrievousError(HttpServletResponse rsp, String msg) {
		PrintWriter out = null;
		try {
			out = rsp.getWriter();
		} catch (IOException e) {
			log("Error getting writer: " + e.getMessage());
			return;
		}
		out.println("<HTML>");
		out.println("<HEAD>");
		out.println("<TITLE>SQL Connector: Grievous Error</TITLE>");
		out.println("</HEAD>");
		out.println("<BODY BgColor=#AAD7F4 Text=#000000 >");
		out.println("<Font Face=\"Comic Sans MS,Verdana,Arial\">");
		out.println("SQL Connector has detected a major error with the following error message:");
		out.println("</Font>");
		out.println("<hr size=4>");
		out.println("<Font Face=\"Verdana,Arial\">");
		out.println("<Font Size=1><br></Font>");
		out.println(msg);
		out.println("<Font Size=1><br></Font>");
		out.println("</Font>");
		out.println("</BODY>");
		out.println("</HTML>");
	}

	boolean getTrace() {
		return trace;
	}

	/**
	 * Init parameter port, or DEFAULTPORT when it is not set.
	 */
	String getPort() {
		String p = getInitParameter(PORT);
		if (p == null) {
			p = DEFAULTPORT;
		}
		return p;
	}

	// the admin port of the client that sent req
	String getAdminPort(HttpServletRequest req) {
		String input;
		// Any value sent, even an empty one, is returned as is; only an absent parameter falls
		// back to DEFAULTADMINPORT.
		if (((input = req.getParameter("adminport")) != null)) {
			return input;
		}
		return DEFAULTADMINPORT;
	}
}
