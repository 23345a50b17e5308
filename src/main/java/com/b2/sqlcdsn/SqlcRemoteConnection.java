package com.b2.sqlcdsn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////////////
//
// Public class SqlcRemoteConnection
//
////////////////////////////////////////////////////////////////////////////////
public class SqlcRemoteConnection extends SqlcConnection
{
        // The following are pieces of strings and queries used to create
        // run sql and construct the odbc old-paths.

	//	name of the dictionary used in the old-path
	//
	protected static final String DICTIONARY		= "SQLIOD";

	//
	//	prefix for database schema names to be used when 
	//	creating remote tables. Table are created with schema
	//	names of the form <prefix><nnn> where nnn is a 
	//	unique number.
	//
	protected static final String SCHEMA_PREFIX		= "dsn$";


	// This is the maximum number of times that we willl
	// try to get a unique number for a data driver
	// logical schema name. If we have failed to return
	// a unique name after this many times we abort the
	// process and return an error.
	//
	//
	//	maximum number of collisions
	//
	protected static final int MAXDSNCOLLISIONS = 999;	

	/**
	 * Used in place of every character that may not appear in a catalog table name.
	 */
	protected static final char REPLACECHAR = '$';


  // This query searches the remote dictionary for the distinct schema
  // names that match a given prefix.
  //
	protected static final String SCHEMA_QUERY =  "select distinct sname from "
		+ SYSTEM_TABLE + " where rtype = "
		+ "\'" + "r" + "\'" 
		+ " and sname like ";


				// this is the connect-info object 
				// that was passed in when creating
				// the connection. It describes all
				// the connect properties.
				//
	protected DriverConnectInfo 		info;

	protected String serverString; 	// this is the part of the server string
					// that specifies: server host, server,
					// username and password.

	protected String dbServer;		// this is the entire server string
				 	// for a database server connection
				 	// it is prefixed by "SS_DBSERVER=".

	
    //////////////////////
    //  Constructor(s)  //
    //////////////////////

    protected SqlcRemoteConnection(String dictName, SqlcAction a) 
    {
	super( dictName, a );
    }

	/**
	 * Example: ("h", "s", "u", "p") gives "h/s:u/p".
	 */
	static String buildServerString(String host, String server, 
		String user, String pwd )
	{
	  	StringBuffer sb = new StringBuffer( host );

	  	sb.append( "/" ).append( server ).append( ":" );
	  	sb.append( user ).append( "/" ).append( pwd );
		
		return sb.toString();
	}

        protected void storeDbServerString( DriverConnectInfo dci )
	{
		// Both strings must be set before open() uses the connection.
		this.serverString = buildServerString( dci.remhost,
				dci.remserver, dci.remuser, dci.rempwd );
		
		this.dbServer = new StringBuffer( "SS_DBSERVER=" )
				.append( serverString ).toString();
	}

        protected void storeDbServerString( UpdateInfo ui )
	{
		this.serverString = buildServerString( ui.hostName,
			REMOTESERVICE, ui.hostUsername, ui.hostPassword );
		
		this.dbServer = new StringBuffer( "SS_DBSERVER=" )
				.append( serverString ).toString();
	}

	protected String getDbServer()
	{
		return this.dbServer;
	}

	protected String getServerString()
	{
		return this.serverString;
	}

	/**
	 * Example: server string "h/s:u/p" gives "(h/s:u/p)SQLIOD".
	 */
	protected String getOldPath()
	{
		StringBuffer sb = new StringBuffer( "(" );
		
		sb.append( serverString ).append( ")" ).append( DICTIONARY );

		return sb.toString();
	}

    static SqlcRemoteConnection createConnection( DriverConnectInfo dci, SqlcAction a )
				throws SqlcDsnException
    {
	SqlcRemoteConnection conn = 
		new SqlcRemoteConnection( dci.dict, a );

	if ( conn == null )
		return null;

	//	set up the database server string attribute in the connection
	//
	conn.storeDbServerString( dci );
	
	//	connect to the selected data server
	//
	if ( conn.open() )
		return conn;
	else
		return null;
    }

	static boolean pingOdbc( UpdateInfo ui, SqlcAction a )
			throws SqlcDsnException

	{
		//	we need to get a connection to the server in
		//	order to see if the specified odbc connection
		//	is still good. We will use the dictionary in the
		//	server catalog as a guide for this.
		//
		SqlcRemoteConnection conn
			 = new SqlcRemoteConnection( REMOTEDICT, a );

		if ( conn == null )
			return false;

		//	set up the database server string attribute in the
		//	connection
		//
		conn.storeDbServerString( ui );
	
		//	connect to the selected data server
		//
		if ( ! conn.open() )
			return false;

		ResultSet rs = null;

		boolean retVal = true;

		//	prepare and issue a query to see if 
		//	there is a table entry in the cat catalog
		//
		rs = conn.doSelectTables( "odbc", 
				DoCreateODBCAction.buildOldPath(ui.getOldPathInfo()) );

		// Any non-null result, even one with no rows, counts as the old-path still being
		// reachable.
		if ( rs == null )
			retVal = false;

		conn.close();

		return retVal;
	}

	// 
    // getValidCharacter()
	//
	//		Only certain characters are accepted in a catalog
	//		table name; every other character is replaced with
	//		a $ sign (the default replacechar).
	//
	protected char getValidCharacter ( char c )
    {
		// determine if the character is not a supported
		// character in a catalog table name 
        //
		//
		// allowed characters are:
		//
		//			A-Z, a-z, 0-9, #, $, &, @
		//
		if (( ( c >= 'a' )  && ( c <= 'z' ))    // lower case
			|| (( c >= 'A' ) && ( c <= 'Z' ))   // upper case
			|| (( c >= '0' ) && ( c <= '9' ))   // numbers
			||   ( c ==   '#'              )	//  octothorpe
			||   ( c ==   '$'              )	//  dollar-sign
			||   ( c ==   '&'              )	//  ampersand
			||   ( c ==   '@'              ))    // at-sign 
				return c;

		// we have an unsupported character; return the
		// default replacement character.
		return REPLACECHAR;
    }
	
	String createUniqueSchema( String origName )
			throws SQLException
	{
		//
		// we only need to go through all this if there is 
		// genuinely a name passed in, if there isn't one
		// then return null to indicate that we couldn't create
		// a unique name
		//
		if ( origName == null )
			return null;

        // The following 'do-while' construct looks for the first free
        // 3-digit suffix among the existing schemas that share the same
        // base name, so that we do not create a duplicate schema name.
        //
        int chosenSuffix	       = 0;    // suffix chosen for the new name, 0 while none found
        int usedSuffix       = 1;    // next suffix expected in the sequence
    	
		// This next section sets up the first 8 characters of the 
		// desired schema name. The rest of the string is provided
		// in the remainder of this routine.
		
		StringBuffer sb = new StringBuffer(SCHEMA_PREFIX );

		// Append the following to the search/compare string: 
		// (1) the first character in the requested name string, changed to
		//			a character which supports the catalog tablename requirements
		// (2) the last character in the requested name string, changed to
		//			a character which supports the catalog tablename requirements
		// (3) the digit representing the length of the string mod 10
		//
		int length = origName.length();
		
		// origName must be non-empty, since its first and last characters are read. Example:
		// "Sales Data" has length 10, so the base is "dsn$" + 'S' + 'a' + '0' + '$' = "dsn$Sa0$".
		// That is 8 characters, and the 3-digit suffix brings it to 11.
		sb.append( getValidCharacter( origName.charAt(0)))
			.append(getValidCharacter( origName.charAt(length - 1)))
			.append( (char) (0x30 + (length %10)))
			.append( '$' );

		ResultSet rs = null;

		try 
		{


			// getValidCharacter never lets '_' or '%' through, so the trailing '%' is the only
			// LIKE wildcard in the pattern.
			String query = SCHEMA_QUERY 
				+ buildQuotedString( sb.toString()+ "%" ) + " order by sname";

			query = query.toLowerCase();

			rs = statement.executeQuery( query );

			
			if ( rs.next() == false )
			{
				// the base name was not already a name in the driver,
				// so the first suffix can be used
				//
				sb.append("001");
				
				return sb.toString();
			}

			// Rows come back sorted by sname, so matching suffixes are scanned in rising order.
			// Example: with 001, 002 and 004 in use, usedSuffix counts 1, 2, 3 and then meets 4 >
			// 3, so 3 is chosen.
			do 
			{ 
				// get the suffix for the next object name
				String objectName = rs.getString(1);

				// if it's not empty, then we'll look at the second
				// part of it.
				if ( objectName == null )
					continue;

				objectName = objectName.trim();

				// Only names of exactly 8 + 3 characters can carry a suffix from this series. Any
				// other matching schema names are ignored.
				if ( objectName.length() == 11 )
				{
					// This is where I get the 3 characters of # suffix. The first eight are the
					// SCHEMA_PREFIX followed by the base name characters
				    String strval = objectName.substring(8);

					// We catch the error and just treat it as a non-numeric string and continue
					short numval;	
					try  
					{
						 numval = Short.valueOf( strval ).shortValue() ;
					} 
					catch (NumberFormatException nfe) 
					{
						//
						// This is NOT AN ERROR. All it means is that the suffix is 
						// not one in the series which we created, so we just try
						// the next one.
						//
						continue;
					};

					if (numval > usedSuffix)
					{
						// We found a gap in the used numbers, so we use the
						// expected number as the # suffix of our new object name
						//
						chosenSuffix = usedSuffix;
						break;
					}
					else 
					{
						usedSuffix++;	      // otherwise keep looking at the next number
					}
				}

			} 
			// A "continue" in the body also lands here, so a skipped row still advances the result
			// set. The scan stops once usedSuffix passes MAXDSNCOLLISIONS.
			while (  rs.next()  &&     // continue while there are rows and numbers left
						usedSuffix <= MAXDSNCOLLISIONS);

			
			// No gap was found, so the next number after the last one in use is taken. For
			// example, 001 and 002 in use give 003, unless that would exceed 999.
			if ( chosenSuffix == 0 )
			{
				if ( usedSuffix > MAXDSNCOLLISIONS )
				{
					throw new SQLException(
						 "Exceeded maximum number of collisions"
						+ origName );
				}
				else
				{
					chosenSuffix = usedSuffix;
				}
			}
		}
		finally 
		{
			if (rs != null)
				rs.close();
		}
				
		// Now concat this number, padded to three digits,
		// to the base name and return the base name string.
		//
		if ( chosenSuffix < 10 )
			sb.append( "00" );
		else if ( chosenSuffix < 100 )
			sb.append( "0");
		
		sb.append( String.valueOf(chosenSuffix));
		
		return sb.toString();
	}
	
	/**
	 * The result set lives on the shared statement. It must be fully read before another query
	 * runs on that statement.
	 */
	ResultSet getRemoteTables( String lschema )
		throws SQLException
	{
		// Build a sql query. Returns a ResultSet object.

	  	StringBuffer sql = new StringBuffer("select tname from ");

	  	sql.append( SYSTEM_TABLE ).append(" where rtype = ")
		   .append( buildQuotedString( "r" ))
	  	   .append( " and sname = " ).append( buildQuotedString( lschema ));


		// The ResultSet that is opened by the execute statement is then returned:
	  	return statement.executeQuery( sql.toString() );
	}
	
	/**
	 * The caller owns rs and closes it. A failing drop throws and leaves the remaining tables in
	 * place.
	 */
	void dropRemoteTables( String lschema, ResultSet rs )
		throws SQLException
	{
		//	the passed-in rs should be the result of a getRemoteTables call
		//	on the same logschema
		
		if ( lschema == null || rs == null )
			return;

		boolean trace = getTrace();

		StringBuffer sb = new StringBuffer();

	  	Statement st = null;

		try
		{
			// A separate statement is used because running the drops on the shared statement would
			// close rs while it is still being read.
			st = connection.createStatement();
		  	
			String tablename;
			
			while ( rs.next() )
			{
				// The buffer is reused for every table, so it must be emptied before each drop
				// statement is built.
				sb.setLength( 0 );

				tablename = new StringBuffer( lschema ).append(".")
						.append( rs.getString(1) ).toString();
				
				if (trace) 
					log( "attempting to drop table: " + tablename);

				// And this is the query that actually does the work:
		
				sb.append( "drop table " ).append( tablename );

		    	st.execute( sb.toString() ); 
		    	
			    if (trace)
		    		logSuccess();
			}
		}
		finally
		{
			if ( st != null )
				st.close();
		}

		return;
	}

	protected static OldPathInfo parseOldPath( String oldPath )
	{
		if ( oldPath == null || oldPath.length() == 0 )
			return null;
		
		OldPathInfo opi = new OldPathInfo();

		// Only the first two slashes split the text. Example: "dsn/user/pw/x" gives dsn "dsn",
		// username "user" and password "pw/x".
		int firstslash = oldPath.indexOf('/');

		if ( firstslash != -1 )
		{
			opi.dsn = oldPath.substring( 0, firstslash );

			int secondslash = oldPath.indexOf('/', firstslash + 1 );
			if ( secondslash != -1 )
			{
				opi.username =
					oldPath.substring( firstslash + 1, secondslash );
				opi.password =
					oldPath.substring( secondslash + 1 ).trim();
			}
			else
			{
				opi.username =
					oldPath.substring( firstslash + 1 ).trim();
			}
		}
		else
		{
			opi.dsn = oldPath.trim();
		}
		return opi;
	}


	/**				  
	 *	execute a query to see if the selected old-path is already in
	 *	use in the currently connected database.
	 *
	 *	throws: SQLException
	 *
	 */							
	ResultSet checkForExistingOldPath( String oldPath ) throws SQLException
	{
		StringBuffer sb = new StringBuffer(
			"select defval, sname, tname from ")
			.append(SYSTEM_TABLE);

		// rtrim lets a stored old-path padded with trailing blanks still match the given value.
		sb.append(" where rtype = ")
			.append(buildQuotedString("r"))
			.append(" and ")
			.append("{fn rtrim(")
			.append(OLDPATH_COLUMN)
			.append(")}")
			.append(" = ").append(buildQuotedString( oldPath ));

		return statement.executeQuery( sb.toString() );	
	}

	boolean doImportTables( 
		String dbType, String oldPath, 
		Vector tableVector, String logicalSchema )
			throws SqlcDsnException
	{
		this.importDbType = dbType;
		this.importOldPath = oldPath;

		Enumeration tables = tableVector.elements();
		TableInfo ti;

		try
		{
			// A null logicalSchema comes back as null, and the tables are then imported with a
			// null odbxSchema.
			logicalSchema = createUniqueSchema( logicalSchema );

			if (getTrace())
				log( "logicalSchema returned from createUnique: "
						+ logicalSchema );
		}
		catch ( SQLException e ) 
		{
			displayError( getLocalString("Error creating unique schema"));
			return false;
		}
		
		// One table's failure does not stop the loop. The outcome for each table is left in
		// resultCode[0] and errorReason[0], and the method still returns true.
		while ( tables.hasMoreElements() ) 
		{
				ti = (TableInfo)tables.nextElement();
				String fullOrigTable = null;
				try
				{
					ti.odbxSchema = logicalSchema; 	
					ti.odbxTable  = ti.hostTable;

					fullOrigTable = ti.getFullOrigTable();

	
					putProgressMessage(
						getLocalString("Importing into Data Driver: ")
						+ fullOrigTable );

					finishImport( ti, fullOrigTable );

					// if finish import leaves the 'name changed' code
					// then we leave that code in tact (!!!)
					//
					// otherwise success
					// 
					if ( ti.resultCode[0] != RESULT_RENAME )
							ti.resultCode[0] =  RESULT_SUCCESS;
				}
				catch ( SQLException e )
				{
					// check to see if this is an error caused
					// by a duplicate fdedit. if it is then 
					// modify the fdedit to concatenate
					// the name with a number, likewise, 
					// modify the tname in the odbx table
					// to be the same.
					//
					if ( 	e.getErrorCode() == 
							SS_RQP_DUPTAB )
					{
						// if processDuplicates returns
						// null we trust that the messages
						// have been cleaned-up and that
						// rows inserted into the data
						// driver catalog are in tact. 
						//
						// otherwise we just fall-
						// through and report the 
						// error as an exception.
						//
						SQLException duplEx = 
							processDuplicates(
								ti, 
								fullOrigTable,
								ti.odbxTable,
								e );

						// A null from processDuplicates means the table was imported under a new
						// name. Otherwise its exception replaces the original one in the error
						// report.
						if ( duplEx == null )
						{
							// name changed
							ti.resultCode[0] = RESULT_RENAME;

							if ( getTrace() )
								log( ti.getFullOrigTable()
									+ " has been renamed to "
									+ ti.odbxTable
									+ " on import into data driver" );


							continue;
						}

						e = duplEx;
					}

					// error
					ti.resultCode[0] = RESULT_ERROR;
					ti.errorReason[0] = e.getMessage();

					if (getTrace()) 
					   log( "error importing table "
						+ fullOrigTable + " to data driver: "
						+ e.getMessage() );
				}
							
		}
		return true;
	}
}
