/*
 * Counts a session's TableInfo results as imported, renamed or not imported and fills those three
 * counts into the CreateResults.htm template. init takes the results Vector from the session, so
 * doSqlcAction must follow it, and showResults runs both in that order.
 */
package com.b2.sqlcdsn;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TallyResults extends SqlcAction {

	/**
	 * Set by init from the session; each element is a TableInfo.
	 */
	protected Vector results;
	protected int errors;
	protected int successes;
	protected int renames;

	static void showResults(HttpServletRequest req, HttpServletResponse rsp, HttpServlet servlet, SqlcSession csSession)
		throws SqlcDsnException {
		TallyResults dumpResults = new TallyResults();
		dumpResults.init(req,rsp,servlet,csSession);
		dumpResults.doSqlcAction();
	}

	TallyResults() throws SqlcDsnException {
		super();
	}

	boolean init(HttpServletRequest req, HttpServletResponse rsp, HttpServlet servlet, SqlcSession session)
		throws SqlcDsnException {
		if (!super.init(req,rsp,servlet,session)) {
			return false;
		}
		this.results = session.getResults();
		return true;
	}

	/**
	 * Counts are reset on each call, and a null Vector leaves all three at zero. For example codes
	 * {RESULT_RENAME, RESULT_SUCCESS} add one rename, while {RESULT_SUCCESS, RESULT_UNKNOWN} match
	 * no branch, so the counts can sum to less than the number of tables.
	 */
	protected void tallyResults() {
		renames = successes = errors = 0;
		if (results == null) {
			return;
		}
		Enumeration e = results.elements();
		TableInfo tInfo;
		short iResult;
		short dResult;
		while (e.hasMoreElements()) {
			tInfo = (TableInfo) e.nextElement();
			iResult = tInfo.resultCode[0];
			dResult = tInfo.resultCode[1];
//an error in either operation counts as an error, a rename in either
//		as a rename; otherwise success is taken from the second result
			if (iResult == RESULT_ERROR || dResult == RESULT_ERROR) {
				++errors;
			}
			else if (iResult == RESULT_RENAME || dResult == RESULT_RENAME) {
				++renames;
			}
			else if (dResult == RESULT_SUCCESS) {
				++successes;
			}
		}
	}

	void doSqlcAction()
		throws SqlcDsnException {
		this.tallyResults();
		this.sendHtml("CreateResults.htm", new GenerateDynamicHTML() {
			// Each placeholder key writes one count; other keys write nothing.
			public void sendDynamic(String key) {
				if (key.equals("TablesImportedCount")) {
					out.write(Integer.toString(successes));
				}
				if (key.equals("TablesRenamedCount")) {
					out.write(Integer.toString(renames));
				}
				if (key.equals("TablesNotImportedCount")) {
					out.write(Integer.toString(errors));
				}
			}
		});
	}

}
