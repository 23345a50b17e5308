package com.b2.sqlcdsn;

/**
 * exception class defined for use by sqlcdsn.<P>
 */
class SqlcDsnException extends Exception
{
	SqlcDsnException(Exception originator)
	{
		// Only the originating exception's text is kept. It is not chained as the cause.
		super(originator.toString());
	}

	SqlcDsnException(String errStr)
	{
		super(errStr);
	}

	SqlcDsnException(String errStr, Exception capturedEx)
	{
		super(errStr + ":  " + capturedEx.toString());
	}
}
