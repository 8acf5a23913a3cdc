/*
 * Exercises two file stores. MessageFilePersistence keeps records of any length in a data file
 * plus an index file, whose extensions the caller passes. SimpleFilePersistence keeps records of
 * one fixed size. Records are addressed by sequence number. A write is either one write call, or
 * beginWrite, writing to the returned RandomAccessFile, then endWrite or cancelWrite. Reads pair
 * beginRead with endRead the same way. Every message write fills in a caller-supplied
 * FilePersistenceIndex with the record's position and length. Several tests reopen the files in
 * another PersistenceMode, or read from a second thread, to check what a second handle sees.
 */
package com.brivilio.qwframework.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String dir() {
        return folder.getRoot().getPath();
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads one whole record: beginRead gives its length and a file that readFully reads from, so
     * the file is already positioned at the record; endRead closes the pair before the text is
     * decoded.
     */
    static String read(MessageFilePersistence p, int seq) throws Exception {
        MessageFilePersistenceReaderInfo info = p.beginRead(seq);
        byte[] b = new byte[info.getLength()];
        info.getFile().readFully(b);
        p.endRead(seq);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The cache flag is the one the later tests run both on and off.
     */
    MessageFilePersistence open(String name, PersistenceMode mode, boolean cache) throws Exception {
        return new MessageFilePersistence(dir(), name, mode, cache, "dat", "idx");
    }

    @Test
    public void messageFileWritesReadsAndManagesItsFiles() throws Exception {
        String name = "m";
        MessageFilePersistence p = open(name, PersistenceMode.CREATE_NEW, false);
        FilePersistenceIndex index = new FilePersistenceIndex();
        // The first record goes to position 0 with length 5, which the index prints as "0.5" after
        // a round trip through parse.
        p.write(bytes("alpha"), 0, 5, 0, index);
        FilePersistenceIndex first = FilePersistenceIndex.parse(index.toString());
        assertEquals("0.5", first.toString());
        RandomAccessFile w = p.beginWrite(1);
        w.write(bytes("beta!"));
        p.endWrite(1, index);
        // The cancelled write at sequence 2 is discarded, so the next write reuses sequence 2 and
        // "dropped" is never counted.
        p.beginWrite(2).write(bytes("dropped"));
        p.cancelWrite(2);
        p.write(bytes("gamma"), 0, 5, 2, index);
        // alpha fills bytes 0 to 5 and beta! fills 5 to 10, so gamma lands at position 10 with
        // length 5; the cancelled bytes did not move the write position.
        assertEquals(new FilePersistenceIndex(10, 5), index);
        assertEquals(new FilePersistenceIndex(10, 5).hashCode(), index.hashCode());
        assertEquals(3, p.getCount());
        assertEquals(2, p.getLastSeqNum());
        assertEquals("beta!", read(p, 1));
        assertEquals("gamma", read(p, 2));
        byte[] b = new byte[5];
        // Reading by index goes straight to the stored position and length, with no sequence
        // number.
        p.read(b, 0, first);
        assertEquals("alpha", new String(b, StandardCharsets.UTF_8));
        RandomAccessFile r = p.beginRead(index);
        r.readFully(b);
        p.endRead(index);
        assertEquals("gamma", new String(b, StandardCharsets.UTF_8));

        // A read-only handle opened now sees three records; it reads "delta", written after it
        // opened, only after resync.
        MessageFilePersistence reader = open(name, PersistenceMode.OPEN_READ_ONLY, false);
        assertEquals(3, reader.getCount());
        p.write(bytes("delta"), 0, 5, 3, index);
        reader.resync();
        assertEquals("delta", read(reader, 3));
        reader.close();

        // truncate(1) keeps only sequence 0, so the next write is sequence 1 again and reads
        // return its new data.
        p.truncate(1);
        assertEquals(1, p.getCount());
        p.write(bytes("omega"), 0, 5, 1, index);
        assertEquals("omega", read(p, 1));
        p.clear();
        assertEquals(0, p.getCount());

        // rename moves the open store to the new name and reopens it in the given mode; writing
        // and reading carry on under the new name.
        p.rename(name + "x", "dat", "idx", PersistenceMode.OPEN_EXISTING);
        p.write(bytes("after"), 0, 5, 0, index);
        assertEquals("after", read(p, 0));
        p.close();
        assertTrue(MessageFilePersistence.exists(dir(), name + "x", "dat", "idx"));
        assertFalse(MessageFilePersistence.exists(dir(), name, "dat", "idx"));
        // move and delete act by name on closed files; after delete, existsPartially must be
        // false.
        MessageFilePersistence.move(dir(), name + "x", name, "dat", "idx");
        assertTrue(MessageFilePersistence.exists(dir(), name, "dat", "idx"));
        MessageFilePersistence.delete(dir(), name, "dat", "idx");
        assertFalse(MessageFilePersistence.existsPartially(dir(), name, "dat", "idx"));
    }

    @Test
    public void aReadPastTheEndLeavesTheFileReadableByOthers() throws Exception {
        final MessageFilePersistence p = open("e", PersistenceMode.CREATE_NEW, false);
        p.write(bytes("abc"), 0, 3, 0, new FilePersistenceIndex());
        try {
            // Asking for 10 bytes when the file holds 3 must throw EOFException.
            p.read(new byte[10], 0, 0, 10);
            fail("the file holds 3 bytes");
        } catch (EOFException expected) {
        }
        // Another thread must then finish a normal read within five seconds, so the failed read
        // may not leave the file held.
        FutureTask<String> other = new FutureTask<String>(() -> read(p, 0));
        Thread thread = new Thread(other);
        thread.setDaemon(true);
        thread.start();
        assertEquals("abc", other.get(5, TimeUnit.SECONDS));
        p.close();
    }

    @Test
    public void remoteCacheLeavesPlaceholdersForAGapAndFillsThem() throws Exception {
        // Runs the same steps once without the cache and once with it.
        for (boolean cache : new boolean[] {false, true}) {
            MessageFilePersistence p = open("r" + cache, PersistenceMode.REMOTE_CACHE, cache);
            FilePersistenceIndex index = new FilePersistenceIndex();
            p.write(bytes("zero"), 0, 4, 0, index);
            // Sequence 3 follows sequence 0, so 1 and 2 become entries without data and the count
            // is 4, the last sequence plus one.
            p.write(bytes("three"), 0, 5, 3, index);
            assertEquals(4, p.getCount());
            // An empty entry reports length -1, and its read still has to be closed with endRead.
            assertEquals(-1, p.beginRead(1).getLength());
            p.endRead(1);
            assertEquals("three", read(p, 3));

            // Filling both gaps, by a direct write and by beginWrite/endWrite, leaves the count at
            // 4; appending 4 makes it 5.
            p.write(bytes("one"), 0, 3, 1, index);
            p.beginWrite(2).write(bytes("two"));
            p.endWrite(2, index);
            assertEquals(4, p.getCount());
            p.write(bytes("four"), 0, 4, 4, index);
            p.close();

            // A new handle sees all five records in order, so the filled gaps were stored on disk.
            MessageFilePersistence reader = open("r" + cache, PersistenceMode.REMOTE_CACHE, cache);
            assertEquals(5, reader.getCount());
            String[] expected = {"zero", "one", "two", "three", "four"};
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], read(reader, i));
            }
            reader.close();
        }
    }

    @Test
    public void cachedTruncateAndRenameKeepReadsRight() throws Exception {
        // With the cache on, the rewritten sequence 1 must read as "new1" and not as the cached
        // "old1". After rename, reads must still find both records under the new name.
        MessageFilePersistence p = open("c", PersistenceMode.CREATE_NEW, true);
        FilePersistenceIndex index = new FilePersistenceIndex();
        p.write(bytes("old0"), 0, 4, 0, index);
        p.write(bytes("old1"), 0, 4, 1, index);
        p.truncate(1);
        p.write(bytes("new1"), 0, 4, 1, index);
        assertEquals("new1", read(p, 1));
        p.rename("d", "dat", "idx", PersistenceMode.OPEN_EXISTING);
        assertEquals("old0", read(p, 0));
        assertEquals("new1", read(p, 1));
        p.close();
    }

    @Test
    public void messageFileRefusesOutOfOrderWork() throws Exception {
        MessageFilePersistence p = open("o", PersistenceMode.CREATE_NEW, false);
        FilePersistenceIndex index = new FilePersistenceIndex();
        try {
            // Outside REMOTE_CACHE, writing sequence 1 into an empty store is refused with
            // IllegalArgumentException, as is beginRead(0) with nothing stored.
            p.write(bytes("x"), 0, 1, 1, index);
            fail("a gap is refused outside REMOTE_CACHE");
        } catch (IllegalArgumentException expected) {
        }
        try {
            p.beginRead(0);
            fail("nothing to read yet");
        } catch (IllegalArgumentException expected) {
        }
        p.close();
        MessageFilePersistence reader = open("o", PersistenceMode.OPEN_READ_ONLY, false);
        try {
            // A read-only message store refuses beginWrite with an IOException;
            // SimpleFilePersistence below throws IllegalArgumentException instead.
            reader.beginWrite(0);
            fail("read-only refuses writes");
        } catch (java.io.IOException expected) {
        }
        reader.close();
        // Opening read-only where no files exist does not throw; the store comes back already
        // closed.
        assertTrue(open("missing", PersistenceMode.OPEN_READ_ONLY, false).isClosed());
    }

    @Test
    public void anIndexGoingBackwardsIsRefusedOutsideRemoteCache() throws Exception {
        MessageFilePersistence p = open("b", PersistenceMode.CREATE_NEW, false);
        FilePersistenceIndex index = new FilePersistenceIndex();
        // The records start at positions 0, 10 and 13.
        p.write(bytes("0123456789"), 0, 10, 0, index);
        p.write(bytes("abc"), 0, 3, 1, index);
        p.write(bytes("xyz"), 0, 3, 2, index);
        p.close();
        // Rewrites the eight bytes at offset 24 of the index; the expected message shows they hold
        // sequence 2's position, now 3. That is below sequence 1's 10, so the positions no longer
        // rise.
        try (RandomAccessFile idx = new RandomAccessFile(dir() + "/b.idx", "rw")) {
            idx.seek(24);
            idx.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 0});
        }
        try {
            // Opening with the cache on must then fail with an IOException that names the sequence
            // and its position.
            open("b", PersistenceMode.OPEN_READ_ONLY, true);
            fail("positions 0, 10, 3 go backwards");
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("SeqNum 2 has file position of 3"));
        }
    }

    @Test
    public void simpleFileKeepsFixedRecords() throws Exception {
        // Every record is 4 bytes; record i is written as {i, 1, 2, 3} and committed by endWrite.
        SimpleFilePersistence p = new SimpleFilePersistence(dir(), "s", PersistenceMode.CREATE_NEW, 4);
        for (int i = 0; i < 3; i++) {
            p.beginWrite(i).write(new byte[] {(byte) i, 1, 2, 3});
            p.endWrite(i);
        }
        assertEquals(3, p.getCount());
        byte[] b = new byte[8];
        // Two records from sequence 1, copied into b at offset 0, give 1,1,2,3 followed by
        // 2,1,2,3.
        p.read(b, 1, 2, 0);
        assertArrayEquals(new byte[] {1, 1, 2, 3, 2, 1, 2, 3}, b);
        // The first byte of record 2 is 2.
        assertEquals(2, p.beginRead(2).read());
        p.endRead(2);
        // Only two bytes are written before the write is cancelled, so no record 3 is kept.
        p.beginWrite(3).write(new byte[] {9, 9});
        p.cancelWrite(3);

        // After truncate(1) only record 0 remains, and the new record 1 is all sevens.
        p.truncate(1);
        assertEquals(1, p.getCount());
        p.beginWrite(1).write(new byte[] {7, 7, 7, 7});
        p.endWrite(1);
        assertEquals(7, p.beginRead(1).read());
        p.endRead(1);
        p.close();

        // A read-only reopen sees two records and refuses writes. Renaming with OPEN_EXISTING
        // makes it writable, and writes continue at sequence 2.
        SimpleFilePersistence reader = new SimpleFilePersistence(dir(), "s", PersistenceMode.OPEN_READ_ONLY, 4);
        assertEquals(2, reader.getCount());
        try {
            reader.beginWrite(2);
            fail("read-only refuses writes");
        } catch (IllegalArgumentException expected) {
        }
        reader.rename("t", PersistenceMode.OPEN_EXISTING);
        reader.beginWrite(2).write(new byte[] {5, 5, 5, 5});
        reader.endWrite(2);
        assertEquals(3, reader.getCount());
        reader.close();
        assertTrue(SimpleFilePersistence.exists(dir(), "t"));
        SimpleFilePersistence.delete(dir(), "t");
        assertFalse(SimpleFilePersistence.exists(dir(), "t"));
    }

    @Test
    public void simpleFileCountsAndTruncatesPastTwoGigabytes() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(dir() + "/big", "rw")) {
            // 3L << 30 is 3 GiB, more bytes than an int can hold.
            f.setLength(3L << 30);
        }
        SimpleFilePersistence p = new SimpleFilePersistence(dir(), "big", PersistenceMode.OPEN_EXISTING, 1 << 20);
        // With 1 MiB records (1 << 20), 3 × 2^30 / 2^20 gives 3072 records.
        assertEquals(3072, p.getCount());
        p.truncate(2560);
        // truncate(2560) leaves 2560 × 2^20 bytes, still past 2 GiB, so the length is computed as
        // a long.
        assertEquals(2560L << 20, new File(dir(), "big").length());
        p.close();
    }
}
