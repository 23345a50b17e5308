package com.b2.sqlcdsn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

// common functionality for create-paths
public abstract class DoCreateDbAction extends SqlcAction {
	protected String oldPath;
	protected SqlcConnection localDict;

    DoCreateDbAction() throws SqlcDsnException {
    }

	/**
	 * Returns the trimmed parameter, or null when it is missing or blank. For example, "  " gives
	 * null and " ab " gives "ab".
	 */
	protected String validateInput(String paramName) {
		String parm = req.getParameter(paramName);

		if(parm == null) {
			return null;
		}
		
		parm = parm.trim();
		if(parm.length() == 0) { // zero length strings are treated as no setting
			return null;
		}

		return parm;
	}

	/**
	 * returns old path
	 */
	String getOldPath() {
		return this.oldPath;
	}

	protected void showResults(Vector table, SqlcSession session) 
	  	throws SqlcDsnException {
		// save results in session object
		// the results page uses this object later
		session.putResults(table);

		TallyResults.showResults(req, res, servlet, session);
	}

	// Collects schema and table name (columns 6 and 7) of the current and all
	// following rows as import candidates.
	protected Vector addImportableTables(ResultSet rows, short defResultCode) 
			throws SQLException
	{
		Vector vec = new Vector(10);

		// The caller must already have moved rows onto the first row, because the loop reads it
		// before calling next. An empty result set has to be caught before this call.
		do {
			String odbxSchema = rows.getString(6);
			if(odbxSchema != null) {
				odbxSchema = odbxSchema.trim();
			}
			String odbxTable = rows.getString(7);
			if(odbxTable != null) {
				odbxTable = odbxTable.trim();
			}
			vec.addElement(new TableInfo(defResultCode, odbxSchema, odbxTable));
			if(getTrace()) {
				StringBuffer buf = new StringBuffer("adding table candidate for import: ");
				if(odbxSchema != null) {
					buf.append(odbxSchema + ".");
				}
				buf.append(odbxTable);
				log(buf.toString());
			}
		}
		while(rows.next());

		return vec;
	}
}
