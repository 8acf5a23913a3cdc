package com.brivilio.qwframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivilio.qwframework.qwremote.QWRemoteChannel;
import com.brivilio.qwframework.qwremote.QWRemoteHalfDuplexSession;
import com.brivilio.qwframework.qwremote.QWRemoteMessageManager;
import com.brivilio.qwframework.qwremote.QWRemoteRawSession;
import com.brivilio.qwframework.qwremote.QWRemoteSession;
import com.brivilio.qwframework.qwremote.RemoteSessionListener;
import com.brivilio.qwframework.remotemessages.communication.MSGCFHeartBeat;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginRequest;
import com.brivilio.qwframework.serialization.QWObjectSerializer;
import com.brivilio.qwframework.serialization.QWSerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class CoreTypesTest {

    /** A channel over a byte array: what is written is kept, what is read comes from input. */
    static class MemoryChannel extends QWRemoteChannel {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in;

        MemoryChannel(byte[] input) {
            in = new ByteArrayInputStream(input);
        }

        public InputStream getReader() { return in; }
        public OutputStream getWriter() { return out; }
        public boolean canTimeout() { return false; }
        public String getRemoteEndPoint() { return null; }
        public String getLocalEndPoint() { return null; }
        public int getReadTimeout() { return 0; }
        public void setReadTimeout(int value) { }
        public void close() { }
    }

    private static byte[] hex(String s) {
        s = s.replaceAll("[^0-9A-Fa-f]", "");
        byte[] ret = new byte[s.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return ret;
    }

    @Test
    public void loginRequestHasItsWireFormatAndReadsBack() throws Exception {
        QWRemoteMessageManager manager = new QWRemoteMessageManager();
        manager.registerRemoteMessage(MSGCFLoginRequest.class);
        MemoryChannel channel = new MemoryChannel(new byte[0]);
        new QWRemoteRawSession(channel, manager)
                .send(new MSGCFLoginRequest("user", "pw", "Control", new Version(1, 7, 13, 720)));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(hex("C8000000 0100000000000000 01000000 07000000 0D000000 D0020000 04000000"));
        expected.write("user".getBytes(StandardCharsets.US_ASCII));
        expected.write(hex("02000000"));
        expected.write("pw".getBytes(StandardCharsets.US_ASCII));
        expected.write(hex("07000000"));
        expected.write("Control".getBytes(StandardCharsets.US_ASCII));
        expected.write(hex("FFFFFFFF"));
        assertArrayEquals(expected.toByteArray(), channel.out.toByteArray());

        MSGCFLoginRequest back = (MSGCFLoginRequest) new QWRemoteRawSession(
                new MemoryChannel(channel.out.toByteArray()), manager).receive();
        assertEquals(new Version(1, 7, 13, 720), back.getClientVersion());
        assertEquals("user", back.getUser());
        assertEquals("pw", back.getPassword());
        assertEquals("Control", back.getService());
        assertEquals(null, back.getData());
    }

    @Test
    public void sessionsFailAtEndOfStreamInsteadOfRepeatingTheLastMessage() throws Exception {
        QWRemoteMessageManager manager = new QWRemoteMessageManager();
        manager.registerRemoteMessage(MSGCFHeartBeat.class);
        QWRemoteHalfDuplexSession half = new QWRemoteHalfDuplexSession(new MemoryChannel(hex("CC000000")), manager);
        assertTrue(half.receive() instanceof MSGCFHeartBeat);
        try {
            half.receive();
            fail("the stream has ended");
        } catch (IOException expected) {
        }
        QWRemoteSession full = new QWRemoteSession(manager);
        full.start(new MemoryChannel(hex("CC000000")));
        assertTrue(full.receive() instanceof MSGCFHeartBeat);
        try {
            full.receive();
            fail("the stream has ended");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 10000)
    public void aListenerThatRemovesItselfOnAWriteErrorLetsTheSessionClose() throws Exception {
        final QWRemoteSession session = new QWRemoteSession(new QWRemoteMessageManager());
        session.addListener(new RemoteSessionListener() {
            public void errorOccured(Exception ex) {
                session.removeListener(this);
            }
        });
        session.start(new MemoryChannel(new byte[0]));
        session.send(new MSGCFHeartBeat());
        session.waitUntilClose();
    }

    @Test
    public void oneSerializerServesTwoThreadsAtOnce() throws Exception {
        final QWObjectSerializer serializer = QWSerializerFactory.getSerializer(MSGCFLoginRequest.class);
        List<FutureTask<Void>> tasks = new ArrayList<FutureTask<Void>>();
        for (int t = 1; t <= 2; t++) {
            final MSGCFLoginRequest m = new MSGCFLoginRequest("user" + t, "pw", "Control", new Version(t, t, t, t));
            final ByteArrayOutputStream first = new ByteArrayOutputStream();
            serializer.serialize(m, first);
            FutureTask<Void> task = new FutureTask<Void>(() -> {
                for (int i = 0; i < 20000; i++) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    serializer.serialize(m, out);
                    assertArrayEquals(first.toByteArray(), out.toByteArray());
                    MSGCFLoginRequest back = (MSGCFLoginRequest) serializer.deserialize(new ByteArrayInputStream(first.toByteArray()));
                    assertEquals(m.getClientVersion(), back.getClientVersion());
                }
                return null;
            });
            tasks.add(task);
            new Thread(task).start();
        }
        for (FutureTask<Void> task : tasks) {
            task.get();
        }
    }

    @Test
    public void dateTimeCalendarFieldsAndLeapDay() {
        DateTime t = new DateTime(2024, 2, 28, 13, 45, 30, 250, DateTimeKind.Utc);
        assertEquals(2024, t.getYear());
        assertEquals(2, t.getMonth());
        assertEquals(28, t.getDay());
        assertEquals(13, t.getHour());
        assertEquals(45, t.getMinute());
        assertEquals(30, t.getSecond());
        assertEquals(250, t.getMillisecond());
        assertEquals(DayOfWeek.Wednesday, t.getDayOfWeek());
        assertEquals(DateTimeKind.Utc, t.getKind());

        DateTime leap = t.addDays(1);
        assertEquals(29, leap.getDay());
        assertEquals(DayOfWeek.Thursday, leap.getDayOfWeek());
        DateTime march = leap.addDays(1);
        assertEquals(3, march.getMonth());
        assertEquals(1, march.getDay());
        assertEquals(DayOfWeek.Friday, march.getDayOfWeek());
        assertEquals(new DateTime(2024, 3, 1, 0, 0, 0, DateTimeKind.Unspecified), march.getDate());
        assertEquals(TimeSpan.fromDays(2), march.subtract(t));
        assertEquals(DayOfWeek.Monday, new DateTime(1, 1, 1, 0, 0, 0, DateTimeKind.Unspecified).getDayOfWeek());
        assertEquals(9999, DateTime.MAX_VALUE.getYear());
    }

    @Test
    public void negativeTimeSpanRoundTripsThroughText() {
        TimeSpan offset = TimeSpan.parse("-05:00:00");
        assertEquals(-5, offset.getHours());
        assertEquals(TimeSpan.fromHours(-5), offset);
        assertEquals("-05:00:00", offset.toString());

        TimeSpan odd = new TimeSpan(-1, -2, -3, -4, -5);
        assertEquals("-1.02:03:04.0050000", odd.toString());
        assertEquals(odd, TimeSpan.parse(odd.toString()));
    }
}
