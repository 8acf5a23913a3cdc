package com.brivilio.qwframework.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Persistence for Message file.
 * It stores messages on RandomAccessFile, whose format is:
 * Data file name: fileName
 * [Message][pad][Message][pad]...[Message][pad]...
 * MessageSize=Message.Size+pad
 * Message 0 is at 0,
 * Message 1 is at 0+recordSize
 * Message 2 is at 0+2*recordSize
 * ...
 * Message i is at i*recordSize
 * where recordSize  is the size of one record, including message and pad.
 *
 */
public final class SimpleFilePersistence
{
	// instance variables
	
	private String path;//data file path
	/**
	 * Every record starts at seq * recordSize, so this must be positive; zero makes the integer
	 * division in the constructor throw ArithmeticException.
	 */
	private int recordSize;    //MessageSize=message.size+pad
	private String fileName;  //data file name

	private PersistenceMode mode;
	/**
	 * The writer stays at the end of the file for appends while the reader seeks on its own
	 * handle, so reads never move the write position.
	 */
	private RandomAccessFile writerData;
	private RandomAccessFile readerData;
	private int curWriteSeq; //current sequence nummber in write mode, only written by writer thread
	private int curReadSeq; //current sequence nummber in read mode
	/**
	 * -1 means no complete record; getCount() then reports 0.
	 */
	private int lastWriteSeq;//the last msg seq number available

	private ReentrantLock readLock = new ReentrantLock();
	
	/**
	 * Checks to see if a messagefilepersistence really exists
	 * @param path Where to look for it
	 * @param persistenceName Name of persistence to look for
	 * @return true if it exists, false otherwise
	 */
	public static boolean exists(String path, String persistenceName)
	{
		File dataFile = new File(path, persistenceName);
		return dataFile.exists();
	}
	
	/**
	 * Deletes a persistence under messagefilepersistencefactory
	 * @param path Where to look for the persistence
	 * @param persistenceName Persistence name
	 */
	public static void delete(String path, String persistenceName)
	{
		File dataFile = new File(path, persistenceName);
		 dataFile.delete();
	}
	
	/**
	 * Moves a persistence within the same folder
	 * @param path The folder where the persistence exists
	 * @param srcName The source name
	 * @param destName The destination name
	 */
	public static void move(String path, String srcName, String destName)
	{
		File dataFileSrc = new File(path, srcName);
		File dataFileDest = new File(path, destName);
		dataFileSrc.renameTo(dataFileDest);
	}
	
	/**
	 * Create/Open a persistence under messagefilepersistencefactory
	 * @param path Where to look for the persistence
	 * @param persistenceName Persistence name
	 * @param mode Mode to open persistence
	 * @param recordSize Size of one record, including message and pad
	 * @throws FileNotFoundException File was not found
	 * @throws IOException For some reason persistence couldn't be opened
	 */
	public SimpleFilePersistence(String path, String persistenceName, PersistenceMode mode, int recordSize) throws FileNotFoundException, IOException
	{
		//create/save info
		this.path = path;
		this.recordSize = recordSize;
		fileName = persistenceName;
		this.mode = mode;
		
		//data file
		File dataFileName = new File(path, fileName);

		//create/open files
		if (mode == PersistenceMode.CREATE_NEW ||
			mode == PersistenceMode.OPEN_EXISTING ||
			mode == PersistenceMode.REMOTE_CACHE) {
			// "rw" creates the file when it is missing, so OPEN_EXISTING also yields a new empty
			// file, and the read handle below opens only after it exists.
			writerData = new RandomAccessFile(dataFileName, "rw");
			readerData = new RandomAccessFile(dataFileName, "r");
		}else if (mode == PersistenceMode.OPEN_READ_ONLY) {
		    // In read-only mode an open failure is swallowed and readerData stays null, so
		    // isClosed() reports true instead of the constructor throwing.
		    try {
		      readerData = new RandomAccessFile(dataFileName, "r");
	          readerData.seek(0);
		      curReadSeq = 0;
		    } catch (Exception e) {
		      if (readerData != null) {
		        try {readerData.close();} catch (Exception e2) {}
		        readerData = null;
		      }
        }
		}
		
		//get current write buffer information
		lastWriteSeq = -1;
		// Only writable modes derive lastWriteSeq here; read-only keeps -1 until getLastSeqNum()
		// reads the file length.
		if (writerData != null)
		{
			//get last sequence number
			int count = (int)(writerData.length() / recordSize);
			// Example: a 250-byte file with recordSize 100 gives count 2 and lastWriteSeq 1; the
			// file is cut to 200 bytes and the next write lands at 200.
			lastWriteSeq = count - 1;

			//seek to last position, dropping any partial trailing record
			long end = (long)count * recordSize;
			writerData.setLength(end);
			writerData.seek(end);
		}
	}
	
	public boolean isClosed() {
	  // Closed is judged by the reader alone, because every mode that opens anything opens it.
	  return (readerData == null);
	}

	/**
	 * Close persistence streams. It does not touch the files themselves.
	 */
	public void close()
	{
		// Close errors are ignored and both handles are nulled, so calling close() again does
		// nothing.
		try
		{
			if (readerData != null)
				readerData.close();
		}catch (Exception e) {}
		readerData = null;
		
		try
		{
			if (writerData != null)
				writerData.close();
		}catch (Exception e) {}
		writerData = null;
	}
	
	/**
	 * Allows renaming of Persistence
	 * @param newName New name for Persistence
	 * @param newMode Mode used to reopen the persistence if it was open
	 * @throws FileNotFoundException if it cannot be found
	 * @throws IOException Can't rename due to some strange condition
	 */
	public void rename(String newName, PersistenceMode newMode) throws FileNotFoundException, IOException	{
        //close the streams if they are open
        boolean closed = isClosed();
        // The open state is captured before closing, so only a persistence that was open gets
        // reopened below.
        if (!closed)
            close();
        
		//attempt to rename old file to new file
		move(path, fileName, newName);
		fileName = newName;
		mode = newMode;

	    //don't bother if only doing rename
	    if (!closed) {
	      File dataFileName = new File(path, fileName);
	      readerData = new RandomAccessFile(dataFileName, "r");
	      // With a read-only newMode the writer stays null and lastWriteSeq keeps its previous
	      // value.
	      if (newMode != PersistenceMode.OPEN_READ_ONLY) {
	        writerData = new RandomAccessFile(dataFileName, "rw");

	        //get last sequence number
	        int count = (int)(writerData.length() / recordSize);
	        lastWriteSeq = count - 1;

	        //seek to last position, dropping any partial trailing record
	        long end = (long)count * recordSize;
	        writerData.setLength(end);
	        writerData.seek(end);
	      }
	    }
	}
	
	/**
	 * Starts a read of one message
	 * @param seq Sequence to read
	 * @return Stream supporting read
	 *
	 */
	public RandomAccessFile beginRead(int seq) throws IOException	{
		// Range checks run before taking the lock, so a bad seq throws without leaving the lock
		// held.
		if (seq < 0)
		{
			throw new IllegalArgumentException("SimpleFilePersistence.BeginRead: SeqNum can not be negative.");
		}
		if (seq > lastWriteSeq)
		{
			throw new IllegalArgumentException("SimpleFilePersistence.BeginRead: SeqNum out of range.");
		}

		//calculate the correct position based on the record size and msg sequence
		long readPosition = (long)seq * recordSize;

		//lock the read
		readLock.lock();

		//seek if necessary
		if (readPosition != readerData.getFilePointer())
			readerData.seek(readPosition);

		//record the current seq, which is used to check against endRead()
		curReadSeq = seq;

		//return stream
		return readerData;		
	}

	/**
	 * Ends a read of one message
	 * @param seq Sequence to read
	 */
	public void endRead(int seq)
	{

		// Copied before unlocking, because another reader may overwrite curReadSeq once the lock
		// is released; unlocking before the check means a mismatch never leaves the lock held.
		int saveSeq = curReadSeq;

		//Unlock the read
		readLock.unlock();

		//detect wrong sequence number
		if (saveSeq != seq)
		{
			throw new IllegalArgumentException(String.format("SimpleFilePersistence.EndRead: Fatal error. SeqNum in EndRead doesn't match that of BeginRead. SeqBegin=%d, SeqEnd=%d", saveSeq, seq));
		}
	}
	
	
	/**
	 * 
	 * @param buffer buffer to read into
	 * @param seq sequence to start at
	 * @param count  # of sequences to read
	 * @param bufferStartIndex start index in buffer
	 * @throws IOException 
	 */
	public void read(byte[] buffer, int seq, int count, int bufferStartIndex) throws IOException 
	{
		if (seq < 0)
		{
			throw new IllegalArgumentException("SimpleFilePersistence.BeginRead: SeqNum can not be negative.");
		}
		if (seq > lastWriteSeq)
		{
			throw new IllegalArgumentException("SimpleFilePersistence.BeginRead: SeqNum out of range.");
		}

		//calculate the correct position based on the record size and msg sequence
		long readPosition = (long)seq * recordSize;
		// Example: seq 3, count 2, recordSize 100 reads bytes 300 to 499 into buffer starting at
		// bufferStartIndex; readFully throws EOFException if the file is shorter.
		int length = count * recordSize;
		//lock the read
		readLock.lock();
		try
		{
			//seek if necessary
			if (readPosition != readerData.getFilePointer())
				readerData.seek(readPosition);

			// Read
			readerData.readFully(buffer, bufferStartIndex, length);
		}
		finally
		{
			//Unlock the read
			readLock.unlock();
		}
		
	}

	/**
	 * Truncates a data file to a particular sequence number (starts at 0)
	 * @param seq Length of sequence
	 * @throws IOException if trouble happens when truncating
	 */
	public void truncate(int seq) throws IOException	
	{
		//check for read only
		if (mode == PersistenceMode.OPEN_READ_ONLY)
		{
			throw new IllegalArgumentException("SimpleFilePersistence.Truncate: Persistence is readonly.");
		}
		//check for valid length
		if (seq < 0 || seq > lastWriteSeq)
		{
			throw new IllegalArgumentException("SimpleFilePersistence.Truncate: Sequence is out of boundry.");
		}

		//truncate write
		long size = (long)recordSize * seq;
		// The file keeps records 0 to seq-1; seq 2 with recordSize 100 leaves 200 bytes.
		writerData.setLength(size);

		writerData.seek(size);
		//modify internal counters
		lastWriteSeq = seq - 1;
	}
	
	/**
	 * Starts a write of one message
	 * @param seq Sequence to write
	 * @return Stream supporting write
	 */
	public RandomAccessFile beginWrite(int seq)	
	{
		// No lock is taken; writes assume a single writer thread.
		if (mode == PersistenceMode.OPEN_READ_ONLY)
		{
			throw new IllegalArgumentException("MessageFilePersistence.BeginWrite: Persistence is readonly.");
		}
		//this seq number is different from the last written seq number, so something wrong happened
		if (seq != lastWriteSeq + 1)
		{			
			throw new IllegalArgumentException(String.format("SimpleFilePersistence.BeginWrite: Sequence number supplied is not an increment from the last sequence number. LastSeq=%d, ThisSeq=%d", lastWriteSeq, seq));
		}

		//record current seq
		curWriteSeq = seq;

		//return stream
		return writerData;
	}

	/**
	 * Ends a write of one message
	 * @param seq Sequence to write
	 * @throws IOException Can't end the write 
	 */
	public void endWrite(int seq) throws IOException	
	{
		//detect wrong sequence number
		if (curWriteSeq != seq)
		{
			throw new IllegalArgumentException(String.format("MessageFilePersistence.EndWrite: Fatal error. SeqNum in EndWrite doesn't match that of BeginWrite. SeqBegin=%d, SeqEnd=%d", curWriteSeq, seq));
		}
		// Publishing here is what makes seq readable through beginRead and read; max keeps the
		// counter from moving backwards.
		lastWriteSeq = Math.max(lastWriteSeq, seq);
	}
	
	/**
	 * Cancels a write of one message by truncating it
	 * @param seq Sequence to cancel
	 * @throws IOException
	 */
	public void cancelWrite(int seq) throws IOException	
	{
		//detect wrong sequence number
		if (curWriteSeq != seq)
		{
			throw new IllegalArgumentException(String.format("MessageFilePersistence.CancelWrite: Fatal error. SeqNum in EndWrite doesn't match that of BeginWrite. SeqBegin=%d, SeqEnd=%d", curWriteSeq, seq));
		}

		// Cuts the file back to the start of seq, dropping any partial bytes; lastWriteSeq is
		// unchanged, so seq stays the next expected write.
		long curDataWriterPos = (long)seq * recordSize;
		writerData.setLength(curDataWriterPos);
		writerData.seek(curDataWriterPos);		
	}
	
	/**
	 * Gets the name of this persistence
	 */
	public String getName()
	{
		return fileName;
	}

	/**
	 * Gets the last seq number for the persistence
	 * @throws IOException There was some problem 
	 */
	public int getLastSeqNum() throws IOException {
		//if readonly, then update each time
		if (mode == PersistenceMode.OPEN_READ_ONLY) {
			//get last sequence number
			int count = (int)(readerData.length() / recordSize);
			// Recomputed on every call so records appended through another handle become visible;
			// a partial trailing record is not counted.
			lastWriteSeq = count - 1;
		}

		return lastWriteSeq;
	}

	/**
	 * Gets the message count for the messagefilepersistence
	 * @throws IOException There was some problem 
	 */
	public int getCount() throws IOException {
		return getLastSeqNum() + 1;
	}
	
}
