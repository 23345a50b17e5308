/*
 * Runs one SqlcAction on a separate thread, closing its connections afterwards even when it fails,
 * and reports any SqlcDsnException as a grievous error page.
 */
package com.b2.sqlcdsn;

public class ActionThread extends Thread {
    protected SqlcAction action;

	ActionThread(SqlcAction action) {
		this.action = action;
	}

	public void run() {
		try {
			action.setNewThread();
			try {
				action.doSqlcAction();
			}
			finally {
				action.closeConnections();
			}
		}
		catch(SqlcDsnException e) {
			action.servlet.displayGrievousError(action.res, e.getMessage());
		}

	}
}
