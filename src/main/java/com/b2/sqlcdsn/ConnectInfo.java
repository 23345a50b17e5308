/*
 * Holds a Data Source's catalog entry: the dictionary name, host, port and environs strings, set
 * by the constructor.
 */
package com.b2.sqlcdsn;

public class ConnectInfo {
	String dict;
	String host;
	String port;
	String environs;

	public ConnectInfo(String dict, String host, String port, String environs) {
		this.dict = dict;
		this.host = host;
		this.port = port;
		this.environs = environs;
	}
}
