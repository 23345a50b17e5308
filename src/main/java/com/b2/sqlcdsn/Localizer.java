package com.b2.sqlcdsn;

/**
 * Returns the string unchanged.
 */
public class Localizer
{
	/**
	 * This is the hook for message translation; the message is returned unchanged.
	 */
	static String getLocalString(String msg)
	{
		return msg;
	}
}
