package com.brivilio.qwframework.qwremote;

/**
 * The exception that is thrown when the message manager has issues with
 * registration requests.
 */
public final class QWRemoteMessageManagerException extends RuntimeException
{

    /**
     * Unchecked, so registration and lookup callers need not declare it.
     */
    public QWRemoteMessageManagerException() {
    }

    public QWRemoteMessageManagerException(String message) {
        super(message);
    }

    public QWRemoteMessageManagerException(Throwable cause) {
        super(cause);
    }

    public QWRemoteMessageManagerException(String message, Throwable cause) {
        super(message, cause);
    }

	private static final long serialVersionUID = -137958153819596510L;
}
