/*
 * Answers the ODBC modify confirmation by printing one fixed text line to the response.
 */
package com.b2.sqlcdsn;

public class DoConfirmODBCModifyAction extends SqlcAction {
	DoConfirmODBCModifyAction() throws SqlcDsnException {

	}

	void doSqlcAction() {
		out.println("doing ConfirmODBCModify");
	}
}
