/*
 * Checks a file-backed application log. Each test opens a log in a fresh temporary folder in one
 * PersistenceMode and writes DefaultLogMessage or RemoteSessionMessage records. It then closes the
 * log and reopens it read-only or for writing to check what comes back. One test writes under the
 * log through MessageFilePersistence so that a sequence number is left without data. Two tests
 * read from a second thread with a timeout, so a read that stays blocked fails the test instead of
 * hanging the run.
 */
package com.brivilio.qwframework.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivilio.qwframework.persistence.FilePersistenceIndex;
import com.brivilio.qwframework.persistence.MessageFilePersistence;
import com.brivilio.qwframework.persistence.PersistenceMode;
import com.brivilio.qwframework.remotemessages.logging.DefaultLogMessage;
import com.brivilio.qwframework.remotemessages.logging.RemoteSessionMessage;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileApplicationLogTest {

    /**
     * JUnit creates a new folder for each test and removes it afterwards, so log names such as
     * "app" can repeat across tests without clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logWritesAndReadsBackItsMessages() throws Exception {
        String dir = folder.getRoot().getPath();
        // Checked before any file log is built: the process-wide default is the console log.
        assertTrue(ApplicationLog.getDefault() instanceof ConsoleApplicationLog);
        FileApplicationLog log = new FileApplicationLog(dir, "app", PersistenceMode.CREATE_NEW);
        log.write(new DefaultLogMessage(LogMessage.INFO, "started", "test"));
        log.write(new RemoteSessionMessage(LogMessage.WARN, "refused", "hub", "Control", "10.0.0.1:1", "127.0.0.1:2", 1));
        log.close();
        // Both checks work from the directory and name alone, after close; the folder holds only
        // this log, so the list has exactly one name.
        assertTrue(FileApplicationLog.exists(dir, "app"));
        assertArrayEquals(new String[] {"app"}, FileApplicationLog.getLogFiles(dir));

        // A second instance, opened read-only, sees both records left by the closed writer; read
        // returns the base type, so each record is cast back to the class it was written as.
        FileApplicationLog reader = new FileApplicationLog(dir, "app", PersistenceMode.OPEN_READ_ONLY);
        assertEquals(2, reader.getCount());
        DefaultLogMessage first = (DefaultLogMessage) reader.read(0);
        assertEquals("started", first.getMessage());
        assertEquals("test", first.getSource());
        assertEquals(LogMessage.INFO, first.getLevel());
        RemoteSessionMessage second = (RemoteSessionMessage) reader.read(1);
        assertEquals("refused", second.getMessage());
        assertEquals("Control", second.getServiceName());
        assertEquals("10.0.0.1:1", second.getRemoteEndPoint());
        reader.close();

        // OPEN_EXISTING reopens the same files for writing without recreating them; clear then
        // brings the count to zero.
        FileApplicationLog writer = new FileApplicationLog(dir, "app", PersistenceMode.OPEN_EXISTING);
        writer.clear();
        assertEquals(0, writer.getCount());
        writer.close();
        FileApplicationLog.delete(dir, "app");
        assertFalse(FileApplicationLog.existsPartially(dir, "app"));
    }

    @Test
    public void readOfANegativeIndexReturnsNullAndTheLogGoesOn() throws Exception {
        // read(-1) must return null rather than throw, and the read(0) after it shows the log is
        // still usable.
        FileApplicationLog log = new FileApplicationLog(folder.getRoot().getPath(), "neg", PersistenceMode.CREATE_NEW);
        log.write(new DefaultLogMessage(LogMessage.INFO, "kept"));
        assertNull(log.read(-1));
        assertEquals("kept", log.read(0).getMessage());
        log.close();
    }

    @Test
    public void rawReadOfAPlaceholderLeavesTheLogReadableByOthers() throws Exception {
        String dir = folder.getRoot().getPath();
        FileApplicationLog log = new FileApplicationLog(dir, "gap", PersistenceMode.CREATE_NEW);
        log.write(new DefaultLogMessage(LogMessage.INFO, "kept"));
        log.close();
        // Opens the log's own files directly; the reader below finds the record written here,
        // which shows these extensions are the log's. REMOTE_CACHE is the mode that accepts a
        // sequence number beyond the next one.
        MessageFilePersistence store = new MessageFilePersistence(dir, "gap", PersistenceMode.REMOTE_CACHE, false, "msg", "idx");
        // The log holds only sequence 0, so writing four zero bytes at sequence 2 leaves sequence
        // 1 as an entry with no data.
        store.write(new byte[4], 0, 4, 2, new FilePersistenceIndex());
        store.close();

        final FileApplicationLog reader = new FileApplicationLog(dir, "gap", PersistenceMode.OPEN_READ_ONLY);
        FileApplicationLog.RawLogMessage raw = new FileApplicationLog.RawLogMessage();
        // A raw read of the empty sequence 1 reports message type -1; a raw read of sequence 0
        // then returns a real record with a positive length.
        reader.readRaw(1, raw, 0);
        assertEquals(-1, raw.getMsgType());
        reader.readRaw(0, raw, 0);
        assertTrue(raw.getLength() > 0);
        // read(0) runs on a daemon thread and is awaited for at most five seconds, so a log left
        // held by the raw reads fails here and the thread cannot keep the JVM alive.
        FutureTask<LogMessage> other = new FutureTask<LogMessage>(() -> reader.read(0));
        Thread thread = new Thread(other);
        thread.setDaemon(true);
        thread.start();
        assertEquals("kept", other.get(5, TimeUnit.SECONDS).getMessage());
        reader.close();
    }

    @Test
    public void readerOpenedEarlyReadsANewMessageType() throws Exception {
        String dir = folder.getRoot().getPath();
        FileApplicationLog writer = new FileApplicationLog(dir, "live", PersistenceMode.CREATE_NEW);
        writer.write(new DefaultLogMessage(LogMessage.INFO, "one"));
        // This reader opens when the log holds one message, before any RemoteSessionMessage has
        // been written.
        FileApplicationLog reader = new FileApplicationLog(dir, "live", PersistenceMode.OPEN_READ_ONLY);
        writer.write(new RemoteSessionMessage(LogMessage.INFO, "two", "Control", "a", "b", 0));
        // The reader sees the second record and its new message type without being reopened.
        assertEquals(2, reader.getCount());
        assertEquals("two", reader.read(1).getMessage());
        reader.close();
        writer.close();
    }

    @Test
    public void clearingAnEmptyLogDoesNothing() throws Exception {
        // clear on a log that never held a record must not throw and leaves the count at zero.
        FileApplicationLog log = new FileApplicationLog(folder.getRoot().getPath(), "empty", PersistenceMode.CREATE_NEW);
        log.clear();
        assertEquals(0, log.getCount());
        log.close();
    }
}
