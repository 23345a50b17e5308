package com.b2.sqlcdsn;

/**
	Stores additional ODBC connection information.
*/
public class DriverConnectInfo extends ConnectInfo
{
	/**
	 * These add the remote side's details to the base connection info. The remote fields are used
	 * to reach and drop remote tables.
	 */
	String drivername;				// the locally registered driver name
	String remuser;					// user for ODBC remote table access
	String rempwd;					// optional password for ODBC remote table access
	String remhost;					// server where the remote is located
	String remserver;				// driver instance where the remote is located
	String remtype;					// type of the server where the remote is located
	public DriverConnectInfo(String dict, String host, String port, String environs, String drivername, String remuser, String rempwd,
											 String remhost, String remserver, String remtype)
	{
		super(dict, host, port, environs);
		this.drivername = drivername;
		this.remuser = remuser;
		this.rempwd = rempwd;
		this.remhost = remhost;
		this.remserver = remserver;
		this.remtype = remtype;
	}
}
