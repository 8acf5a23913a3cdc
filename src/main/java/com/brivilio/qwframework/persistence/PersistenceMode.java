package com.brivilio.qwframework.persistence;

/**
 * Defines behavior of the underlying file persistence.
 */
public enum PersistenceMode
{
	/** Creates new if persistence does not exist, then opens for appending. */
	CREATE_NEW,
	/** Opens the persistence in read-only mode */
	OPEN_READ_ONLY,
	/** Opens the persistence in read-write mode, with no gap allowance. */
	OPEN_EXISTING,
	/** Used for remote store caching; gaps in sequence numbers are allowed. */
	REMOTE_CACHE   
}
