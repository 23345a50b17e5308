package com.b2.sqlcdsn;

/**
 * Holds the names and import results of a single table.
 * This class implements <code>SqlcIDsnConstants</code> so
 * that it has the shared DSN constants accessible.
 */
public class TableInfo implements SqlcIDsnConstants {

/**
 * This field holds the type of the table.
 */
	short importType;

/**
 * This field holds the creator of the table as it appears in the native
 * host schema.
 */
	String origSchema;

/**
 * This field holds the name of the table as it appears in the native
 * host table.
 */
	String origTable;

/**
 * This field holds the creator of the table in the cdbtables.
 */
	String hostSchema;

/**
 * This field holds the name by which the table will be known in
 * the cdbtables.
 */
	String hostTable;

/**
 * This field holds the creator of the table in the cdbdefs.
 */
	String odbxSchema;

/**
 * This field holds the name by which the table will be known in
 * the cdbdefs.
 */
	String odbxTable;

/*
 * This field holds the creator of the table in ODBC.
 */
	String finalSchema;

/*
 * This field holds the name by which the table will be known to
 * ODBC.
 */
	String finalTable;

/**
 * Stores the results of importing the table into ODBC.
 * The import result is stored in element 0 and the
 * modification result is stored in element 1.
 *
 * Result codes:
 * <blockquote><code>0 -- no error occurred in the operation</code>
 * <br><code>1 -- an error occurred in the operation</code>
 * <br><code>2 -- the table was renamed to preserve non-duplicate table
 * names</code>
 * <br><code>-1 -- the operation is not implemented</code>
 * </blockquote>
 */
	short[] resultCode;

/**
 * Stores any error message returned by importing the table
 * into ODBC.  It uses the same indexes as
 * <code>resultCode</code>.
 */
	String[] errorReason;

/**
 * Creates a fully populated <code>TableInfo</code> object.
 * @param importType -- the type of table
 * @param origSchema -- the native host creator
 * @param origTable -- the native host table
 * @param hostSchema -- the creator in cdbtables
 * @param hostTable -- the table name in cdbtables
 * @param odbxSchema -- the creator in cdbdefs
 * @param odbxTable -- the table name in cdbdefs
 * @param finalSchema -- the ODBC creator
 * @param finalTable -- the ODBC table
 */
	TableInfo(short importType, String origSchema, String origTable, String hostSchema, String hostTable, String odbxSchema, String odbxTable, String finalSchema, String finalTable) {
		this.importType = importType;
		this.origSchema = origSchema;
		this.origTable = origTable;
		this.hostSchema = hostSchema;
		this.hostTable = hostTable;
		this.odbxSchema = odbxSchema;
		this.odbxTable = odbxTable;
		this.finalSchema = finalSchema;
		this.finalTable = finalTable;
		// There are two slots: index 0 for import and index 1 for modification. The errorReason
		// entries stay null until an operation stores one.
		this.resultCode = new short[2];
//set result codes to non-implemented
		resultCode[0] = resultCode[1] = RESULT_UNKNOWN;
		errorReason = new String[2];
	}

/**
 * Creates a <code>TableInfo</code> without the ODBC creator and table.
 * @param importType -- the type of table
 * @param origSchema -- the native host creator
 * @param origTable -- the native host table
 * @param hostSchema -- the creator in cdbtables
 * @param hostTable -- the table name in cdbtables
 * @param odbxSchema -- the creator in cdbdefs
 * @param odbxTable -- the table name in cdbdefs
 */
	TableInfo(short importType, String origSchema, String origTable, String hostSchema, String hostTable, String odbxSchema, String odbxTable) {
		this(importType,origSchema,origTable,hostSchema,hostTable,odbxSchema,odbxTable,null,null);
	}

/**
 * Creates a <code>TableInfo</code> with native host and cdbtables names only.
 * @param importType -- the type of table
 * @param origSchema -- the native host creator
 * @param origTable -- the native host table
 * @param hostSchema -- the creator in cdbtables
 * @param hostTable -- the table name in cdbtables
 */
	TableInfo(short importType, String origSchema, String origTable, String hostSchema, String hostTable) {
		this(importType,origSchema,origTable,hostSchema,hostTable,null,null);
	}

/**
 * Creates a <code>TableInfo</code> with native host names only.
 * @param importType -- the type of table
 * @param origSchema -- the native host creator
 * @param origTable -- the native host table
 */
	TableInfo(short importType, String origSchema, String origTable) {
		// Names not passed stay null. A getFull method on a null table name yields "null", for
		// example getFullHostTable() returns "null" here.
		this(importType,origSchema,origTable,null,null);
	}

/**
 *
 * @return the original table name, qualified by its creator if one is set
 */
	String getFullOrigTable() {
		// Schema "SALES" with table "ORDERS" gives "SALES.ORDERS". A null schema gives "ORDERS",
		// while an empty schema gives ".ORDERS".
		return (origSchema != null ? origSchema + "." : "") + origTable;
	}

/**
 *
 * @return the cdbtables table name, qualified by its creator if one is set
 */
	String getFullHostTable() {
		return (hostSchema != null ? hostSchema + "." : "") + hostTable;
	}

/**
 *
 * @return the cdbdefs table name, qualified by its creator if one is set
 */
	String getFullOdbxTable() {
		return (odbxSchema != null ? odbxSchema + "." : "") + odbxTable;
	}

/**
 *
 * @return the ODBC table name, qualified by its creator if one is set
 */
	String getFullFinalTable() {
		return (finalSchema != null ? finalSchema + "." : "") + finalTable;
	}

	// marks the import result as renamed when the cdbtables name differs from the original
	void checkForRenameOfOriginal() {
		// Throws NullPointerException if origTable is null. A null hostTable counts as different.
		// This overwrites any earlier code in slot 0, including an error.
		if (!origTable.equals(hostTable)) {
			resultCode[0] = RESULT_RENAME;
		}
	}
}
