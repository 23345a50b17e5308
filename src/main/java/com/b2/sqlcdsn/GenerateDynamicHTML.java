package com.b2.sqlcdsn;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
	Abstract class to describe how HTML tags within SQLC files are
	generated which depend on the action-specific runtime conditions.  
*/
public abstract class GenerateDynamicHTML
{
	protected HttpServletRequest req;
	protected HttpServletResponse res;
	protected PrintWriter out;
	GenerateDynamicHTML()
	{}
	/**
	 * This is called for each dynamic tag found in the page, with the tag name as the argument.
	 * Unknown tags should write nothing.
	 */
	abstract void sendDynamic(String tag);
}
