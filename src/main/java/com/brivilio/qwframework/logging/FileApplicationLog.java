/*
 * Keeps log messages on disk in two sequence-numbered stores that share one directory and name. In
 * the message store, each entry is a 4-byte message type followed by the serialized message. The
 * type store holds LogMessageTypeInfo records that map each message type to its type alias. Under
 * syncWrite, write appends a type record the first time a type is seen, then the message. Readers
 * rebuild serializers from the type store through resyncTypes, at construction and, in read-only
 * or remote-cache mode, when a read meets an unknown type. Types that can't be resolved are read
 * as UnknownLogMessage, labelled with the stored number and name.
 */
package com.brivilio.qwframework.logging;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.QWTypeAlias;
import com.brivilio.qwframework.QWTypeManager;
import com.brivilio.qwframework.persistence.FilePersistenceIndex;
import com.brivilio.qwframework.persistence.MessageFilePersistence;
import com.brivilio.qwframework.persistence.MessageFilePersistenceReaderInfo;
import com.brivilio.qwframework.persistence.PersistenceMode;
import com.brivilio.qwframework.qwremote.QWRemoteMessageManager;
import com.brivilio.qwframework.remotemessages.logging.DefaultLogMessage;
import com.brivilio.qwframework.remotemessages.logging.UnknownLogMessage;
import com.brivilio.qwframework.serialization.QWObjectSerializer;
import com.brivilio.qwframework.serialization.QWSerializerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;

public final class FileApplicationLog extends ApplicationLog
{
    private static final String LogSource = "FileApplicationLog";

    public static final String FileExtensionMessageStore = "msg";
    public static final String FileExtensionMessageIndex = "idx";
    public static final String FileExtensionTypeStore = "typ";
    public static final String FileExtensionTypeIndex = "tdx";
    
    /**
     * Serializer for type-store records, shared by all instances. If it can't be created, the
     * stack trace is printed and the field stays null.
     */
    private static QWObjectSerializer S_LOGTYPE;

    static
    {
        try
        {
            S_LOGTYPE = QWSerializerFactory.getSerializer(LogMessageTypeInfo.class);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Maps msgType to serializer; filled from the type store by resyncTypes.
     */
    private QWRemoteMessageManager messageManager = new QWRemoteMessageManager();
    /**
     * Lock taken by write, writeMessageType, resyncTypes and clear, so sequence numbers and the
     * type tables change under one writer at a time.
     */
    private Object syncWrite = new Object();
    /**
     * Maps msgType to the type alias from the type store. read uses it to name the original type
     * of an UnknownLogMessage.
     */
    private Hashtable<Integer, String> typeNameMap = new Hashtable<Integer, String>();
    private String baseDirectory;
    private String name;
    private PersistenceMode mode;
    private MessageFilePersistence logMessagePersistence;
    private MessageFilePersistence logTypePersistence;
    /**
     * Number of type records already loaded into messageManager. resyncTypes continues from this
     * index.
     */
    private int lastTypeLogCount;
    /**
     * One index object, reused by every endWrite call on both stores.
     */
    private FilePersistenceIndex writeIndex = new FilePersistenceIndex();
    /**
     * Scratch space for the 4-byte message type header; only the first four bytes are used. read
     * and readRaw fill bufferReader, and write fills bufferWriter.
     */
    private byte[] bufferReader = new byte[8];
    private byte[] bufferWriter = new byte[8];

    public FileApplicationLog(String baseDirectory, String name, PersistenceMode mode) throws IOException
    {
        this.baseDirectory = baseDirectory;
        this.name = name;
        this.mode = mode;
        // Both stores use the same directory, name and mode. They differ only in their file
        // extensions and the boolean flag.
        this.logMessagePersistence = new MessageFilePersistence(baseDirectory, name, mode, false, FileExtensionMessageStore, FileExtensionMessageIndex);
        this.logTypePersistence = new MessageFilePersistence(baseDirectory, name, mode, true, FileExtensionTypeStore, FileExtensionTypeIndex);
        this.lastTypeLogCount = 0;
        // Loads the types already on disk, so existing messages can be deserialized straight after
        // construction.
        this.resyncTypes();
    }

    public String getBaseDirectory()
    {
        return this.baseDirectory;
    }

    public String getName()
    {
        return this.name;
    }

    public PersistenceMode getMode()
    {
        return this.mode;
    }

    public static boolean exists(String path, String fileName)
    {
        // True only when both stores exist. existsPartially below is true when either store exists
        // even in part.
        return MessageFilePersistence.exists(path, fileName, FileExtensionMessageStore, FileExtensionMessageIndex) &&
                MessageFilePersistence.exists(path, fileName, FileExtensionTypeStore, FileExtensionTypeIndex);
    }

    public static boolean existsPartially(String path, String fileName)
    {
        return MessageFilePersistence.existsPartially(path, fileName, FileExtensionMessageStore, FileExtensionMessageIndex) ||
               MessageFilePersistence.existsPartially(path, fileName, FileExtensionTypeStore, FileExtensionTypeIndex);
    }

    public static void delete(String path, String fileName)
    {
        MessageFilePersistence.delete(path, fileName, FileExtensionMessageStore, FileExtensionMessageIndex);
        MessageFilePersistence.delete(path, fileName, FileExtensionTypeStore, FileExtensionTypeIndex);
    }
    
    public static String[] getLogFiles(String baseDirectory)
    {
        File dir = new File(baseDirectory);
        // Only names ending in ".msg" are listed, one per possible log.
        String[] files = dir.list(LogFileNameFilter.DEFAULT);
        // A missing or unreadable directory holds no logs.
        if (files == null)
            files = new String[0];
        
        ArrayList<String> ret = new ArrayList<String>();
        
        for(String fileName:files){
            String fileNameWithoutExt = fileName;
            // "app.msg" yields the name "app", which is returned only when exists finds both of
            // its stores.
            int dotIndex = fileName.lastIndexOf('.');
            String ext = "";
            if(dotIndex >= 0){
                fileNameWithoutExt = fileName.substring(0, dotIndex);
                ext = fileName.substring(dotIndex + 1);
            }
            ext = ext.toLowerCase();
            assert ext.equals(FileApplicationLog.FileExtensionMessageStore);
            
            if(FileApplicationLog.exists(baseDirectory, fileNameWithoutExt)){
                ret.add(fileNameWithoutExt);
            }
        }
        
        return ret.toArray(new String[ret.size()]);
    }

    private void resyncTypes() throws IOException
    {
        synchronized (this.syncWrite)
        {
            // Reads only the records added since the last call. With 3 records loaded and the last
            // sequence number now 4, records 3 and 4 are read and lastTypeLogCount becomes 5. When
            // nothing is new, the loop does nothing.
            for (int i = this.lastTypeLogCount; i <= this.logTypePersistence.getLastSeqNum(); i++)
            {
                // Each record is read between beginRead and endRead on the same index.
                RandomAccessFile r = this.logTypePersistence.beginRead(i).getFile();
                LogMessageTypeInfo curTypeInfo = (LogMessageTypeInfo) S_LOGTYPE.deserialize(r);
                this.logTypePersistence.endRead(i);

                // The alias is kept even when its type can't be resolved, so an UnknownLogMessage
                // can still report it.
                this.typeNameMap.put(curTypeInfo.msgType, curTypeInfo.typeName);
                Class<?> curType = null;
                try
                {
                    curType = QWTypeManager.getType(curTypeInfo.typeName);
                }
                catch (Exception ex)
                {
                    // A failed lookup logs the error and falls back to UnknownLogMessage.
                    String errorText = String.format("Error generating serializers for type %s. Use default type instead. \nException = %s.\nPossible solutions:\n1. Check if type complies to tIQWSerializerzer requirement. (Serializable attribute; default constructor; no circular references; only simple types are supported, etc.)\n2. Make sure assembly that declares the type is up-to-date in Assembly search list.", curTypeInfo.typeName, ex.getMessage());
                    // The error goes to the process-wide default log, not to this log.
                    ApplicationLog.getDefault().write(new DefaultLogMessage(LogMessage.ERROR, errorText, LogSource));
                    curType = null;
                }

                if (curType != null)
                {
                    this.messageManager.registerRemoteMessage(curTypeInfo.msgType, curType);
                }
                else
                {
                    this.messageManager.registerRemoteMessageAlias(curTypeInfo.msgType, UnknownLogMessage.class);
                }
            }
            // The next call starts after the last record that is on disk now.
            this.lastTypeLogCount = this.logTypePersistence.getLastSeqNum() + 1;
        }
    }

    
    /**
     * Only the message store is emptied; type records stay, so messageManager and typeNameMap
     * remain valid. An empty store is left as it is. An IOException is ignored.
     */
    public void clear()
    {
        synchronized (this.syncWrite)
        {
            try
            {
                if (this.logMessagePersistence.getLastSeqNum() >= 0)
                    this.logMessagePersistence.clear();
            }
            catch (IOException ex)
            {
            }
        }
    }

    
    public void close()
    {
        // Closes both stores and leaves the in-memory type tables as they are.
        this.logMessagePersistence.close();
        this.logTypePersistence.close();
    }

    
    public int getCount()
    {
        int i  = -1;
        try
        {
            // Sequence numbers start at 0, so the count is the last sequence number plus one. -1
            // means the store couldn't be queried.
            i = this.logMessagePersistence.getLastSeqNum() + 1;
        }
        catch (IOException ex)
        {
        }
        return i;
    }

    public int getMessageTypeCount()
    {
        int i  = -1;
        try
        {
            i = this.logTypePersistence.getLastSeqNum() + 1;
        }
        catch (IOException ex)
        {
        }
        return i;
    }

    
    /**
     * Reads the type record at index straight from disk, without touching the in-memory tables.
     * Any exception gives null.
     */
    public LogMessageTypeInfo getLogMessageType(int index)
    {
        LogMessageTypeInfo info = null;
        try
        {
            RandomAccessFile r = this.logTypePersistence.beginRead(index).getFile();
            info = (LogMessageTypeInfo) S_LOGTYPE.deserialize(r);
            this.logTypePersistence.endRead(index);
        }
        catch (Exception oex)
        {
            info = null;
        }
        return info;
    }

    @Override
    public LogMessage read(int index)
    {
        // Only the upper bound is checked here. The count is read again from the store on each
        // call.
        if(index >= this.getCount())
            throw new IndexOutOfBoundsException("FileApplicationLog.Read: bad index.");
        
        LogMessage ret = null;
        MessageFilePersistenceReaderInfo info = null;
        try
        {
            // info gives the entry's length and a file read from the entry's start. A negative
            // length leaves the result null, but the read is still ended.
            info = this.logMessagePersistence.beginRead(index);
            if(info.getLength() >= 0)
            {
                RandomAccessFile r = info.getFile();
                // The first four bytes of an entry are the message type that write stored. The
                // serializer for that number reads the rest.
                r.readFully(this.bufferReader, 0, 4);
                int msgType = QWBitConverter.toInt(this.bufferReader, 0);

                QWObjectSerializer handler = null;
                try
                {
                    handler = this.messageManager.getSerializer(msgType);
                    if (handler == null)
                        throw new IOException("FileApplicationLog.Read: unknown message type " + msgType);
                }
                catch (Exception ex)
                {
                    // In these two modes, the types are reloaded from the type store and the
                    // lookup is tried once more. In other modes the error reaches the outer catch,
                    // and read returns null.
                    if (this.mode == PersistenceMode.OPEN_READ_ONLY || this.mode == PersistenceMode.REMOTE_CACHE)
                    {
                        this.resyncTypes();
                        handler = this.messageManager.getSerializer(msgType);
                    }
                    else
                    {
                        throw ex;
                    }
                }
                ret = (LogMessage) handler.deserialize(r);
                // A message read through the fallback type gets the number from the entry and the
                // alias recorded for that number, which is null if the type store never held one.
                if (handler.getObjectType() == UnknownLogMessage.class)
                {
                    UnknownLogMessage msg = (UnknownLogMessage) ret;
                    msg.setOrigMsgType(msgType);
                    msg.setOrigTypeName(this.typeNameMap.get(msgType));
                }
            }
            this.logMessagePersistence.endRead(index);
        }
        catch (Exception ex)
        {
            // Any failure returns null rather than throwing; endRead is still called once beginRead
            // has taken the read lock.
            if (info != null)
                this.logMessagePersistence.endRead(index);
        }
        return ret;
    }

    @Override
    public void write(LogMessage msgItem)
    {
        synchronized (this.syncWrite)
        {
            int seqMessage = -1;
            try
            {
                // The message goes to the next sequence number: with 10 entries (last number 9),
                // it is written as entry 10.
                seqMessage = this.logMessagePersistence.getLastSeqNum() + 1;
                RandomAccessFile msgWriter = this.logMessagePersistence.beginWrite(seqMessage);
                Class<?> nativeType = msgItem.getClass();
                try
                {
                    // Serializers are looked up by message type number first. A miss means no
                    // record for this type has been loaded or written yet.
                    QWObjectSerializer handler = this.messageManager.getSerializer(msgItem.getMsgType());

                    // message type seen for the first time: record its alias in the type store
                    if (handler == null)
                    {
                        // Only classes known to QWTypeManager can get a serializer by class.
                        if (!QWTypeManager.containsType(nativeType))
                            throw new RuntimeException( "Type not registered in ApplicationLog.TYPE_MANAGER. Name=" + nativeType.getName());

                        handler = this.messageManager.getSerializer(nativeType);
                        // The type record is committed before the message is written. If the
                        // message write fails afterwards, the type record and the typeNameMap
                        // entry stay.
                        int seqType = this.logTypePersistence.getLastSeqNum() + 1;
                        RandomAccessFile wType = this.logTypePersistence.beginWrite(seqType);
                        try
                        {
                            // The class must carry QWTypeAlias. That alias, not the Java class
                            // name, is what resyncTypes resolves through QWTypeManager.getType.
                            QWTypeAlias alias = nativeType.getAnnotation(QWTypeAlias.class);
                            S_LOGTYPE.serialize(new LogMessageTypeInfo(msgItem.getMsgType(), alias.type()), wType);
                            this.typeNameMap.put(msgItem.getMsgType(), alias.type());
                            this.logTypePersistence.endWrite(seqType, this.writeIndex);
                        }
                        catch (Exception innerEx)
                        {
                            this.logTypePersistence.cancelWrite(seqType);
                            throw innerEx;
                        }
                    }

                    // With assertions enabled, the serializer must be for exactly the message's
                    // class, not a superclass.
                    assert handler.getObjectType() == nativeType;

                    // message type in byte
                    QWBitConverter.copyBytes(msgItem.getMsgType(), this.bufferWriter, 0);
                    msgWriter.write(this.bufferWriter, 0, 4);
                    // message data
                    handler.serialize(msgItem, msgWriter);

                    this.logMessagePersistence.endWrite(seqMessage, this.writeIndex);

                }
                catch (Exception ex)
                {
                    // Any failure cancels the entry begun at seqMessage, and the cause is rethrown
                    // wrapped in RuntimeException.
                    this.logMessagePersistence.cancelWrite(seqMessage);
                    throw new RuntimeException(ex);
                }
            }
            catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Stores a type record at an index the caller chooses instead of the next sequence number, and
     * only in REMOTE_CACHE mode. messageManager and typeNameMap are not updated here; resyncTypes
     * fills them later.
     */
    public void writeMessageType(int typeIndex, int msgType, String typeQualifiedName)
    {
        if (this.mode != PersistenceMode.REMOTE_CACHE)
            throw new RuntimeException("Mode must be RemoteCache.");

        synchronized (this.syncWrite)
        {
            try
            {
                RandomAccessFile wType = this.logTypePersistence.beginWrite(typeIndex);
                try
                {
                    S_LOGTYPE.serialize(new LogMessageTypeInfo(msgType, typeQualifiedName), wType);
                }
                catch (Exception ex)
                {
                    this.logTypePersistence.cancelWrite(typeIndex);
                    throw new RuntimeException(ex);
                }

                // The entry is committed only after serialization succeeds. A serialization
                // failure cancels it and is rethrown unchecked.
                this.logTypePersistence.endWrite(typeIndex, this.writeIndex);
            }
            catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Reusable holder for an undecoded entry: its message type, payload length and raw bytes. The
     * initial 1024-byte array grows in readRaw and is kept between calls.
     */
    public static final class RawLogMessage
    {
    	int msgType;
        int length;
        byte[] data = new byte[1024];
        
        public int getMsgType()
        {
        	return this.msgType;
        }
        
        public int getLength()
        {
            return this.length;
        }
        
        public byte[] getData()
        {
        	return this.data;
        }
    }
    
    /**
     * Copies an entry's payload into rawMsg.data starting at offset, without deserializing it, so
     * no type tables are needed.
     */
    public void readRaw(int index, RawLogMessage rawMsg, int offset) throws IOException
    {
        if(index >= this.getCount())
            throw new IndexOutOfBoundsException("FileApplicationLog.Read");
        
        int length = 0;
        MessageFilePersistenceReaderInfo info = this.logMessagePersistence.beginRead(index);
        // An empty entry sets msgType to -1 and data to null, and leaves length unchanged.
        if(info.getLength() <= 0){
            rawMsg.msgType = -1;
            rawMsg.data = null;
            this.logMessagePersistence.endRead(index);
        }else{
            try{
                RandomAccessFile f = info.getFile();
                f.readFully(this.bufferReader, 0, 4);
                rawMsg.msgType = QWBitConverter.toInt(this.bufferReader, 0);
                // The payload is the entry minus its 4-byte type header: a 54-byte entry gives 50
                // bytes, from data[offset] to data[offset + 49].
                length = info.getLength() - 4;
                if (length == 0)
                {
                    // An entry holding only the type sets length to -1 and leaves data as it was.
                    rawMsg.length = -1;
                }
                else
                {
                    if (rawMsg.data == null || rawMsg.data.length < length + offset)
                    {
                        // Grows with 1024 spare bytes and keeps the first offset bytes: a
                        // 3000-byte payload at offset 0 gives a 4024-byte array. Data left null by
                        // an empty entry has no bytes to keep.
                        byte[] newBuffer = new byte[length + offset + 1024];
                        if (rawMsg.data != null)
                            System.arraycopy(rawMsg.data, 0, newBuffer, 0, offset);
                        rawMsg.data = newBuffer;
                    }
                    f.readFully(rawMsg.data, offset, length);
                    rawMsg.length = length;
                }
                
                this.logMessagePersistence.endRead(index);
            }catch(Exception ex){
                // The read is ended before the error is rethrown as RuntimeException.
                this.logMessagePersistence.endRead(index);
                throw new RuntimeException(ex);
            }
        }
    }
    
    private static class LogFileNameFilter implements FilenameFilter{

        /**
         * Matches FileExtensionMessageStore with its dot. The match is case-sensitive.
         */
        private static final String EXT = ".msg";
        
        static final LogFileNameFilter DEFAULT = new LogFileNameFilter();
        
        
        @Override
        public boolean accept(File dir, String name)
        {
            return name.endsWith(EXT);
        }
        
    }
}
