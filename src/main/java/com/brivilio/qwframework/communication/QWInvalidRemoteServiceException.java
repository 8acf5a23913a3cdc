/*
 * Checked exception for a remote service judged invalid; each constructor passes its message and
 * cause straight to Exception.
 */
package com.brivilio.qwframework.communication;

public class QWInvalidRemoteServiceException extends Exception
{
	private static final long serialVersionUID = -3036861498748174515L;

	public QWInvalidRemoteServiceException()
	{
	}

	public QWInvalidRemoteServiceException(String message)
	{
		super(message);
	}

	public QWInvalidRemoteServiceException(Throwable cause)
	{
		super(cause);
	}

	public QWInvalidRemoteServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
