/*
 * Stores numbered messages in two files: bytes are appended to a data file, and an index file
 * holds a 12-byte record per sequence number (8-byte start position, 4-byte length) at offset seq
 * times 12. Writes go through write, or through beginWrite, writing to the returned handle, then
 * endWrite or cancelWrite; a completed write adds the record and advances lastSeq. Reads find a
 * record in the index file, or in positionList and lengthList when cacheIndex is set, and hold
 * readLock from beginRead to endRead. In REMOTE_CACHE mode skipped numbers get length -1
 * placeholder records that a later write fills in place.
 */
package com.brivilio.qwframework.persistence;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.collections.FastListInt;
import com.brivilio.qwframework.collections.FastListLong;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

public final class MessageFilePersistence
{
    // position is 8 bytes,
    // length is 4 bytes,
    // i.e. total (8 + 4) = 12 bytes required for each
    // record of the index file.
    private static final int INDEX_RECORD_SIZE = 12; 

    /**
     * Base name shared by both files; extensions are not stored, so delete, move and rename take
     * them again.
     */
    private String persistenceName;
    private String path;
    private PersistenceMode mode;
    private RandomAccessFile writerIndex;
    private RandomAccessFile writerData;
    private RandomAccessFile readerIndex;
    private RandomAccessFile readerData;
    
    private boolean cacheIndex;    
    /**
     * Highest sequence number with an index record, -1 when empty; the count is lastSeq + 1, and
     * between writes the index writer sits at (lastSeq + 1) * 12.
     */
    private int lastSeq;
    /**
     * Guards the read handles, bufferRead and the cache during reads; beginRead leaves it held
     * until the matching endRead.
     */
    private ReentrantLock readLock;
    /**
     * Position passed to beginRead(FilePersistenceIndex), compared by
     * endRead(FilePersistenceIndex).
     */
    private long curReadPos;
    /**
     * Data-file offset where the next message starts, that is, the end of the last completed
     * write.
     */
    private long curDataWriterPos;
    /**
     * Sequence number set by beginWrite or write and checked by endWrite and cancelWrite.
     */
    private int curWriteSeq;
    private int curReadSeq;

    /**
     * One shared object that every beginRead(int) overwrites and returns, so its contents hold
     * only until the next call.
     */
    private MessageFilePersistenceReaderInfo readerInfo;

    // Read cached values, similar to value = index[1];
    private FastListLong positionList;
    /**
     * Parallel to positionList: entry i is the length of message i, or -1 for a placeholder; both
     * lists are filled only when cacheIndex is set, and close sets them to null.
     */
    private FastListInt lengthList;

    /**
     * Scratch space for encoding one index field before it is written; 8 bytes fit the position,
     * the largest field.
     */
    private byte[] bufferWrite;
    /**
     * Scratch space for decoding index fields, used only while readLock is held.
     */
    private byte[] bufferRead;

    public MessageFilePersistence(
        String path, 
        String persistenceName, 
        PersistenceMode mode, 
        boolean cacheIndex,
        String dataExtension,
        String indexExtension) throws IOException
    {
        readLock = new ReentrantLock();
        readerInfo = new MessageFilePersistenceReaderInfo();
        positionList = new FastListLong();
        lengthList = new FastListInt();
        bufferWrite = new byte[8];
        bufferRead = new byte[8];

        this.path = path;
        this.persistenceName = persistenceName;
        this.mode = mode;
        
        File indexFileName = new File(path, String.format("%s.%s", persistenceName, indexExtension));
        File dataFileName = new File(path, String.format("%s.%s", persistenceName, dataExtension));

        // The writable modes open separate read and write handles on each file so read and write
        // pointers move independently; "rw" creates a missing file.
        if (mode == PersistenceMode.CREATE_NEW || mode == PersistenceMode.OPEN_EXISTING || mode == PersistenceMode.REMOTE_CACHE)
        {
            writerIndex = new RandomAccessFile(indexFileName, "rw");
            writerData = new RandomAccessFile(dataFileName, "rw");
            
            readerIndex = new RandomAccessFile(indexFileName, "r");
            readerData = new RandomAccessFile(dataFileName, "r");
        }
        else if (mode == PersistenceMode.OPEN_READ_ONLY)
        {
            // If either file is missing, both read handles end up null and the object stays closed
            // (isClosed) instead of the constructor failing.
            try 
            {
            	readerIndex = new RandomAccessFile(indexFileName, "r");
            	readerData = new RandomAccessFile(dataFileName, "r");
            	readerData.seek(0);
            } 
            catch (FileNotFoundException exception) 
            {            	
				if(readerIndex != null){
					try{
					readerIndex.close();
					}catch(Exception e){
						
					}
					readerIndex = null;
				}
				if(readerData != null){
					try{
					readerData.close();
					}catch(Exception e){
						
					}
					readerData = null;
				}
			}               
        }

        this.cacheIndex = cacheIndex;
        this.lastSeq = -1; // default to no messages in the file.

        // Counts the existing records and, with cacheIndex, loads them; a read-only instance whose
        // files were missing skips this and keeps lastSeq at -1.
        if (readerIndex != null)
        {
            try
            {
                resyncIndex();
            }
            catch (IOException e)
            {
                // No object is returned, so the files opened above are closed here.
                close();
                throw e;
            }
        }

        if (mode == PersistenceMode.CREATE_NEW || mode == PersistenceMode.OPEN_EXISTING || mode == PersistenceMode.REMOTE_CACHE)
        {
            // Puts the index writer after the last whole record and the data writer at end of
            // file; for example an index of 30 bytes holds 2 records, so the writer sits at 24 and
            // the 6 extra bytes are overwritten by the next record.
            writerIndex.seek((lastSeq + 1) * (long)INDEX_RECORD_SIZE);
            curDataWriterPos = writerData.length();
            writerData.seek(curDataWriterPos);            
        }
    }    // MessageFilePersistence
    
    private long readIndexPosition() throws IOException
    {
        // Reads the next 8 bytes at the index pointer; calling this and then readIndexLength walks
        // one 12-byte record.
        readerIndex.readFully(bufferRead, 0, 8);
        return QWBitConverter.toLong(bufferRead, 0);
    }

    private int readIndexLength() throws IOException
    {
        readerIndex.readFully(bufferRead, 0, 4);
        return QWBitConverter.toInt(bufferRead, 0);
    }


    private void resyncIndex() throws IOException
    {
        readLock.lock();
        try
        {
            if (cacheIndex)
            {
                // Loads only records added since the last sync: with lastSeq 4 and an index of 84
                // bytes, nIndex is 7, so records 5 and 6 are appended to the cache and lastSeq
                // becomes 6.
                int prevIndex = lastSeq + 1;
                // Integer division ignores a trailing partial record.
                int nIndex = (int) (readerIndex.length() / INDEX_RECORD_SIZE);

                if (nIndex > prevIndex)
                {
                    readerIndex.seek(prevIndex * INDEX_RECORD_SIZE);
                    // Starts at 0 on every call, so ordering is checked only within the newly
                    // loaded records, the first one against 0.
                    long prevPosition = 0;

                    for (int i = prevIndex; i < nIndex; i++)
                    {
                        long curPosition = readIndexPosition();
                        int curLength = readIndexLength();
                        // Positions must not decrease, except in REMOTE_CACHE, where a filled gap
                        // record points past the data of the records after it.
                        if (mode != PersistenceMode.REMOTE_CACHE && curPosition < prevPosition)
                        {
                            throw new IOException(String.format("MessageFilePersistence.ResyncIndex: FileName=%s, Index error, SeqNum %d has file position of %d, which is less than previous position of %d.", persistenceName, i, curPosition, prevPosition));
                        }
                        prevPosition = curPosition;

                        positionList.add(curPosition);
                        lengthList.add(curLength);
                    }

                    lastSeq = nIndex - 1;
                }
            }
            else
            {
                // Without a cache only the record count is taken; positions are read per call in
                // beginRead and never checked for order.
                int nIndex = (int) (readerIndex.length() / INDEX_RECORD_SIZE);
                lastSeq = nIndex - 1;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    public static boolean exists(String path, String fileName, String dataExtension, String indexExtension) 
    {
        File indexFileName = new File(path, String.format("%s.%s", fileName, indexExtension));
        File dataFileName = new File(path, String.format("%s.%s", fileName, dataExtension));
        // True only when both files exist.
        return indexFileName.exists() && dataFileName.exists();
    }


    public static boolean existsPartially(String path, String fileName, String dataExtension, String indexExtension)
    {
        File indexFileName = new File(path, String.format("%s.%s", fileName, indexExtension));
        File dataFileName = new File(path, String.format("%s.%s", fileName, dataExtension));
        // True when at least one of the two files exists.
        return indexFileName.exists() || dataFileName.exists();
    }

    public static void delete(
        String path, 
        String fileName, 
        String dataExtension, 
        String indexExtension)
    {                
        File indexFileName = new File(path, String.format("%s.%s", fileName, indexExtension));
        File dataFileName = new File(path, String.format("%s.%s", fileName, dataExtension));
        indexFileName.delete();
        dataFileName.delete();
    }


    public static void move(
        String path,
        String sourceFileName,
        String destFileName,
        String dataExtension,
        String indexExtension)
    {
        File indexFileNameSource = new File(path, String.format("%s.%s", sourceFileName, indexExtension));
        File dataFileNameSource = new File(path, String.format("%s.%s", sourceFileName, dataExtension));

        File indexFileNameDest = new File(path, String.format("%s.%s", destFileName, indexExtension));
        File dataFileNameDest = new File(path, String.format("%s.%s", destFileName, dataExtension));
        
        // Each file is renamed only if present, so a pair with one file missing moves just the
        // other.
        if (indexFileNameSource.exists())
        {
            indexFileNameSource.renameTo(indexFileNameDest);
        }

        if (dataFileNameSource.exists())
        {
            dataFileNameSource.renameTo(dataFileNameDest);
        }
    }
    
    public void close()
    {
            // Each handle is closed in its own try block so one failure does not stop the others,
            // and each field is set to null afterwards, which isClosed tests.
            try  
            {    if (readerIndex != null)
                    readerIndex.close();
            }
            catch (Exception exception) 
            {
			}
   
            readerIndex = null;
           
            try  
            { 
            	if (writerIndex != null)
            	    writerIndex.close();
            }
            catch (Exception exception) 
            {
			}
             
            writerIndex = null;
            
            try  
            { 
            	if (readerData != null)
            	    readerData.close();
            }
            catch (Exception exception) 
            {
			}

            readerData = null;
            
            try  
            {    if (writerData != null)
                    writerData.close();
            }
            catch (Exception exception) 
            {
			}

            writerData = null;
            
            // Dropping the cache here is why rename saves and restores the lists around its own
            // call to close.
            positionList = null;
            lengthList = null;
    }

    public boolean isClosed()
    {
        // Either read handle missing counts as closed, covering a read-only open whose files were
        // absent.
        return readerData == null || readerIndex == null;
    }

    public void rename(String newFileName, String dataExtension, String indexExtension, PersistenceMode newMode) throws IOException
    {
        // When already closed, only the files are moved and the name and mode updated; no handle
        // is opened.
        boolean closed = isClosed();
        // close() drops the cached index, which stays right for the renamed files.
        FastListLong positions = positionList;
        FastListInt lengths = lengthList;

        if (!closed)
        {
            close();
            positionList = positions;
            lengthList = lengths;
        }
        
        // Moves both files within the same path from the current persistenceName to newFileName.
        move(path, persistenceName, newFileName, dataExtension, indexExtension);

        if (!closed)
        {
            File indexFileNameDest = new File(path, String.format("%s.%s", newFileName, indexExtension));
            File dataFileNameDest = new File(path, String.format("%s.%s", newFileName, dataExtension));

            readerIndex = new RandomAccessFile(indexFileNameDest, "r");
            readerData = new RandomAccessFile(dataFileNameDest, "r");

            // A read-only newMode reopens only the read handles, leaving the writers null.
            if (newMode != PersistenceMode.OPEN_READ_ONLY)
            {
                writerIndex = new RandomAccessFile(indexFileNameDest, "rw");
                writerData = new RandomAccessFile(dataFileNameDest, "rw");

                // Writers resume at the saved lastSeq and curDataWriterPos rather than at the ends
                // of the reopened files.
                writerIndex.seek((lastSeq + 1) * (long)INDEX_RECORD_SIZE);
                writerData.seek(curDataWriterPos);
            }
        }

        persistenceName = newFileName;
        mode = newMode;
    }

    /**
     * On success returns with readLock held; the caller reads getLength() bytes from getFile() and
     * then must call endRead with the same seq.
     */
    public MessageFilePersistenceReaderInfo beginRead(int seq) throws IOException
    {
        if (seq < 0)
        {
            throw new IllegalArgumentException("MessageFilePersistence.BeginRead: SeqNum can not be negative.");
        }

        // lastSeq is not refreshed here. Read-only callers see new records only after
        // getLastSeqNum or resync.
        if (seq > lastSeq)
        {
            throw new IllegalArgumentException("MessageFilePersistence.BeginRead: SeqNum out of range.");
        }

        long readPosition;
        int length;

        readLock.lock();
        try
        {
            if (cacheIndex)
            {
                // With a cache the record comes from memory; otherwise seq times 12 locates it in
                // the index file, so seq 3 reads bytes 36 to 47.
                readPosition = positionList.get(seq);
                length = lengthList.get(seq);
            }
            else
            {
                readerIndex.seek(seq * (long)INDEX_RECORD_SIZE);
                readPosition = readIndexPosition();
                length = readIndexLength();
            }

            readerData.seek(readPosition);
            curReadSeq = seq; // Remember the current read sequence number for validation.

            // A placeholder in REMOTE_CACHE comes back with length -1 and the file at the gap's
            // position.
            readerInfo.setFile(readerData);
            readerInfo.setLength(length);

            return readerInfo;
        }
        catch (IOException e)
        {
            // The caller calls endRead only after beginRead returns.
            readLock.unlock();
            throw e;
        }
    }


    /**
     * Takes the position from the caller's index without a bounds check and returns the raw data
     * handle; readLock stays held until endRead(index).
     */
    public RandomAccessFile beginRead(FilePersistenceIndex index) throws IOException
    {
        readLock.lock();
        try
        {
            curReadPos = index.getPosition();
            // Skips the seek when the pointer is already there, as after reading the previous
            // message to its end.
            if (curReadPos != readerData.getFilePointer())
            {
                readerData.seek(curReadPos);
            }

            return readerData;
        }
        catch (IOException e)
        {
            readLock.unlock();
            throw e;
        }
    }


    public void endRead(FilePersistenceIndex index)
    {
        // Copied before unlocking because once the lock is released another reader may overwrite
        // curReadPos; calling this without a prior beginRead makes unlock throw
        // IllegalMonitorStateException.
        long savePos = curReadPos;
        readLock.unlock(); // always unlock at beginning so that the lock will definitely be unlocked.

        // The mismatch is reported after the lock is already released.
        if (savePos != index.getPosition())
        {
            throw new IllegalArgumentException(String.format("MessageFilePersistence.EndRead: Fatal error. Index in EndRead doesn't match that of BeginRead. PosBegin=%d, PosEnd=%d", savePos, index.getPosition()));
        }
    }
    
    public void endRead(int seq)
    {
        // curReadSeq is copied while the lock is still held, for the same reason as in
        // endRead(FilePersistenceIndex).
        int saveSeq = curReadSeq;
        readLock.unlock(); // always unlock at beginning so that the lock will definitely be unlocked.

        if (saveSeq != seq)
        {
            throw new IllegalArgumentException(String.format("MessageFilePersistence.EndRead: Fatal error. SeqNum in EndRead doesn't match that of BeginRead. SeqBegin=%d, SeqEnd=%d", saveSeq, seq));
        }  
    }   

    public void read(byte[] buffer, int start, FilePersistenceIndex index) throws IOException
    {
        read(buffer, start, index.getPosition(), index.getLength());
    }


    /**
     * Takes and releases readLock on its own, so no endRead follows; readFully throws EOFException
     * if fewer than length bytes remain.
     */
    public void read(byte [] buffer, int start, long position, int length) throws IOException
    {
        readLock.lock();
        try
        {
            if (position != readerData.getFilePointer())
            {
                readerData.seek(position);
            }

            readerData.readFully(buffer, start, length);
        }
        finally
        {
            readLock.unlock();
        }
    }


    public void truncate(int seq) throws IOException
    {
        if (mode == PersistenceMode.OPEN_READ_ONLY)
        {
            throw new IOException("MessageFilePersistence.Truncate: Persistence is readonly.");
        }

        // Only a seq up to lastSeq is accepted, so the record at seq exists to be dropped.
        if (seq > lastSeq)
        {
            throw new IllegalArgumentException("MessageFilePersistence.Truncate: Sequence is out of boundry.");
        }

        // Indicies are ordered.
        // The index contains the starting position of the data for a message, plus the length, 
        // we just need to set the index file length to the message position in order to 
        // logically truncate the index.
        // We don't really need to touch the data file, as it will be overwritten/appended when 
        // new message is added.
        long size = (long)seq * INDEX_RECORD_SIZE;

        // For example truncate(3) cuts the index to 36 bytes, keeping records 0 to 2, and lastSeq
        // becomes 2.
        writerIndex.setLength(size);
        writerIndex.seek(size);
        // curDataWriterPos is not moved, so the next message is written after the dropped
        // messages' data.
        lastSeq = seq - 1;
        if (cacheIndex)
        {
            // The cache is read again from the shortened index.
            positionList.clear();
            lengthList.clear();
            lastSeq = -1;
            // resyncIndex rereads every remaining record through readerIndex, which opens the
            // same, now shortened, file.
            resyncIndex();
        }
    }


    /**
     * Returns the data handle at curDataWriterPos for the caller to write one message into;
     * endWrite then records it, or cancelWrite discards it.
     */
    public RandomAccessFile beginWrite(int seq) throws IOException
    {
        if (mode == PersistenceMode.OPEN_READ_ONLY)
        {
            throw new IOException("MessageFilePersistence.BeginWrite: Persistence is readonly.");
        }

        if (mode != PersistenceMode.REMOTE_CACHE)
        {
            // Outside REMOTE_CACHE only the next number is accepted, which leaves the index writer
            // already at seq times 12.
            if (seq != lastSeq + 1)
            {
                throw new IllegalArgumentException(String.format("MessageFilePersistence.BeginWrite: Sequence number supplied is not an increment from the last sequence number. LastSeq=%d, ThisSeq=%d", lastSeq, seq));
            }
        }
        else // REMOTE_CACHE
        {
            // For example lastSeq 4 and seq 8 writes placeholders 5, 6 and 7 at index offsets 60,
            // 72 and 84, each with position curDataWriterPos, and lastSeq becomes 7; a seq at or
            // below lastSeq skips this and overwrites its own record.
            if (seq - lastSeq > 1)
            {
                // We encountered a gap between the received data and the last seq in the persistence.
                // We will write fake index for each of the entry in the gap.
                // The index's position will be the same as the current file position, and its
                // length will be -1, indicating that no actual data was written to the file.

                for (int i = lastSeq + 1; i < seq; i++)
                {
                    QWBitConverter.copyBytes(curDataWriterPos, bufferWrite, 0);
                    writerIndex.write(bufferWrite, 0, 8);                    
                    QWBitConverter.copyBytes(-1, bufferWrite, 0);                    
                    writerIndex.write(bufferWrite, 0, 4);
                    addPlaceholder(i);
                }
            }

            // A gap being filled has its record at its own slot, not at the end.
            writerIndex.seek(seq * (long)INDEX_RECORD_SIZE);
            // Assertions run only when the JVM enables them.
            assert (writerIndex.getFilePointer() / INDEX_RECORD_SIZE) == seq;
        }// REMOTE_CACHE

        curWriteSeq = seq; // Remember the write sequence for validation

        return writerData;
    }


    public void endWrite(int seq, FilePersistenceIndex index) throws IOException
    {
        if (curWriteSeq != seq)
        {
            throw new IllegalArgumentException(String.format("MessageFilePersistence.EndWrite: Fatal error. SeqNum in EndWrite doesn't match that of BeginWrite. SeqBegin=%d, SeqEnd=%d", curWriteSeq, seq));
        }

        // The 8-byte position is written now and the 4-byte length after the cache update,
        // together filling the record at the index pointer set by beginWrite.
        QWBitConverter.copyBytes(curDataWriterPos, bufferWrite, 0);                
        writerIndex.write(bufferWrite, 0, 8);

        long oldPos = curDataWriterPos;
        // The message length is how far the caller moved the data pointer, so a move from 1000 to
        // 1250 gives 250.
        curDataWriterPos = writerData.getFilePointer();
        int length = (int)(curDataWriterPos - oldPos);

        if (cacheIndex)
        {
            // A seq at or below lastSeq replaces its cached entry; otherwise seq is lastSeq + 1
            // and the entry is appended, keeping each list index equal to its seq.
            if (seq <= lastSeq)
            {
                // This is gap filling, where the lastSeq is greater than the seq we write. 
                assert mode == PersistenceMode.REMOTE_CACHE;
                positionList.set(seq, oldPos);
                lengthList.set(seq, length);
            }
            else
            {
                assert seq == lastSeq + 1;

                positionList.add(oldPos);
                lengthList.add(length);
            }
        }

        QWBitConverter.copyBytes(length, bufferWrite, 0);                
        writerIndex.write(bufferWrite, 0, 4);

        // Max keeps lastSeq when a gap below it is filled, and the seek returns the index writer
        // to the end: lastSeq 7 and seq 5 writes at 60 and then seeks to 96.
        lastSeq = Math.max(lastSeq, seq);
        writerIndex.seek((lastSeq + 1) * (long)INDEX_RECORD_SIZE);

        // Return the index even if persistence is set to cache index.
        index.reset(oldPos, length);
    }


    /**
     * One-call form of beginWrite and endWrite using the caller's bytes buffer[start] to
     * buffer[start + length - 1].
     */
    public void write(byte [] buffer, int start, int length, int seq, FilePersistenceIndex index) throws IOException
    {
        if (mode == PersistenceMode.OPEN_READ_ONLY)
        {
            throw new IOException("MessageFilePersistence.Write: Persistence is readonly.");
        }

        if (mode != PersistenceMode.REMOTE_CACHE && seq != lastSeq + 1)
        {
            throw new IllegalArgumentException(String.format("MessageFilePersistence.Write: Sequence number supplied is not an increment from the last sequence number. LastSeq=%d, ThisSeq=%d", lastSeq, seq));
        }

        // Reachable only in REMOTE_CACHE, since other modes have already required seq to be
        // lastSeq + 1.
        if ((seq - lastSeq) > 1)
        {
            // We encountered a gap between the received data and the last seq in the persistence.
            // We will write fake index for each of the entry in the gap.
            // The index's position will be the same as the current file position, and its
            // length will be -1, indicating that no actual data was written to the file.

            for (int i = lastSeq + 1; i < seq; i++)
            {
                QWBitConverter.copyBytes(curDataWriterPos, bufferWrite, 0);
                writerIndex.write(bufferWrite, 0, 8);
                QWBitConverter.copyBytes(-1, bufferWrite, 0);
                writerIndex.write(bufferWrite, 0, 4);                
                addPlaceholder(i);
            }
        }

        // A gap being filled has its record at its own slot, not at the end.
        writerIndex.seek(seq * (long)INDEX_RECORD_SIZE);
        assert (writerIndex.getFilePointer() / INDEX_RECORD_SIZE) == seq;

        curWriteSeq = seq; // Remember the write sequence for validation

        // The bytes go at writerData's pointer, and curDataWriterPos advances by the length
        // argument rather than being read back from the file.
        writerData.write(buffer, start, length);
        long oldPos = curDataWriterPos;
        curDataWriterPos += length;

        QWBitConverter.copyBytes(oldPos, bufferWrite, 0);
        writerIndex.write(bufferWrite, 0, 8);

        if (cacheIndex)
        {
            if (seq <= lastSeq)
            {
                // This is gap filling, where the lastSeq is greater than the seq we write. 
                assert mode == PersistenceMode.REMOTE_CACHE;
                positionList.set(seq, oldPos);
                lengthList.set(seq, length);
            }
            else
            {
                assert seq == lastSeq + 1;

                positionList.add(oldPos);
                lengthList.add(length);
            }
        }

        QWBitConverter.copyBytes(length, bufferWrite, 0);                
        writerIndex.write(bufferWrite, 0, 4);

        // Same bookkeeping as endWrite: lastSeq only grows, and the index writer returns to just
        // after the last record.
        lastSeq = Math.max(lastSeq, seq);
        writerIndex.seek((lastSeq + 1) * (long)INDEX_RECORD_SIZE);

        // Return the index even if persistence is set to cache index.
        index.reset(oldPos, length);
    }

    /**
     * Counts the placeholder record just written for seq in lastSeq and in the cache.
     */
    private void addPlaceholder(int seq)
    {
        lastSeq = seq;
        if (cacheIndex)
        {
            // Appended rather than set because each placeholder number is lastSeq + 1 when
            // written, so the list index stays equal to seq.
            positionList.add(curDataWriterPos);
            lengthList.add(-1);
        }
    }
    

    public void cancelWrite(int seq) throws IOException
    {
        if (curWriteSeq != seq)
        {
            throw new IllegalArgumentException(String.format("MessageFilePersistence.CancelWrite: Fatal error. SeqNum in EndWrite doesn't match that of BeginWrite. SeqBegin=%d, SeqEnd=%d", curWriteSeq, seq));
        }

        // Cuts off the bytes written since beginWrite, as curDataWriterPos still marks the end of
        // the last completed message; index records and placeholders already written stay.
        writerData.setLength(curDataWriterPos);
        writerData.seek(curDataWriterPos);
    }

    public int getLastSeqNum() throws IOException
    {
        // Only read-only instances reread the index, picking up records another writer appended;
        // writable instances track lastSeq through their own writes, and missing files leave -1.
        if (mode == PersistenceMode.OPEN_READ_ONLY)
        {
            if (readerIndex != null)
            {
                resyncIndex();
            }
        }
        return lastSeq;
    }


    public int getCount() throws IOException
    {
        // Sequence numbers start at 0, so lastSeq 9 means 10 records, and an empty store gives 0.
        return getLastSeqNum() + 1;
    }


    public void clear() throws IOException
    {
        // Truncating at 0 empties the index, while the data file keeps its bytes.
        truncate(0);
    }


    public String getName()
    {
        return persistenceName;
    }
    
    public void resync() throws IOException
    {
        // Writable instances skip this, as their own writes keep lastSeq and the cache current.
        if (mode == PersistenceMode.OPEN_READ_ONLY)
        {
            resyncIndex();
        }
    }
}
