/*
 * Starts a StandInServer before each test with only its control port set to a free port, and stops
 * it after. The tests then drive the framework's clients against its "Control" service. They check
 * the raw client's login and its refusals, the full-duplex client's request and reply, and a
 * QWRemoteServiceHub whose listener cannot bind.
 */
package com.brivilio.qwha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.communication.QWRemoteServiceHub;
import com.brivilio.qwframework.communication.QWRemoteServiceListenerSocket;
import com.brivilio.qwframework.communication.QWRemoteServiceSocketClient;
import com.brivilio.qwframework.communication.QWRemoteServiceSocketRawClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The framework's service hub and its clients, through the stand-in's "Control" service.
 */
public class ServiceHubTest {

    StandInServer server;
    InetSocketAddress control;

    @Before
    public void setUp() throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        // The chosen port is parsed back from the settings to build the address the clients
        // connect to.
        settings.put("controlPort", Integer.toString(StandInJobsTest.freePort()));
        // The other two ports are given as "0"; no test here uses them.
        settings.put("tlsPort", "0");
        settings.put("aesPort", "0");
        server = new StandInServer(settings);
        server.start();
        control = new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.get("controlPort")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rawClientLoginIsAcceptedOrRefused() throws Exception {
        QWRemoteServiceSocketRawClient client = new QWRemoteServiceSocketRawClient("Control", MessageTypes.MESSAGE_MANAGER);
        client.connect(control, "admin", "admin", QWHASettings.VERSION, 5000);
        assertTrue(client.isConnected());
        // The version a successful login reports is fixed by StandInServer.
        assertEquals(new Version(1, 7, 13, 720), client.getServerVersion());
        client.close();

        try {
            new QWRemoteServiceSocketRawClient("Control", MessageTypes.MESSAGE_MANAGER)
                    .connect(control, "admin", "wrong", QWHASettings.VERSION, 5000);
            fail("a wrong password must be refused");
        } catch (SecurityException expected) {
            // A wrong password is refused with a SecurityException whose message carries
            // ErrorCode=-1; an unknown service name gives an IOException instead.
            assertTrue(expected.getMessage(), expected.getMessage().contains("ErrorCode=-1"));
        }
        try {
            new QWRemoteServiceSocketRawClient("Other", MessageTypes.MESSAGE_MANAGER)
                    .connect(control, "admin", "admin", QWHASettings.VERSION, 5000);
            fail("an unknown service must be refused");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aListenerThatCouldNotBindStopsAndStartsAgain() throws Exception {
        // The loopback port is held open, so the hub's listener cannot bind and start must throw.
        ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        QWRemoteServiceHub hub = new QWRemoteServiceHub(new QWRemoteServiceListenerSocket(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), taken.getLocalPort())));
        try {
            hub.start();
            fail("the port is taken");
        } catch (IOException expected) {
        }
        // stop after the failed start, then a start once the port is free, must both succeed, so a
        // failed start leaves the hub able to start again.
        hub.stop();
        taken.close();
        hub.start();
        hub.stop();
    }

    @Test
    public void fullDuplexClientLogsInAndExchangesMessages() throws Exception {
        QWRemoteServiceSocketClient client = new QWRemoteServiceSocketClient("Control", MessageTypes.MESSAGE_MANAGER);
        client.connect(control, "admin", "admin", QWHASettings.VERSION, 16);
        assertTrue(client.isConnected());
        // Asking for the UI names returns the two names StandInServer keeps.
        client.sendMessage(new MSGRemoteQWHACtrlGetUINames());
        MSGRemoteQWHACtrlGetUINamesResponse names = (MSGRemoteQWHACtrlGetUINamesResponse) client.readMessage();
        assertArrayEquals(new String[] {"Cottage", "House"}, names.getNames());
        // A reset for appliance 2 is answered by a status update with the same appliance ID and
        // status bytes.
        client.sendMessage(new MSGRemoteQWHACtrlReset(2, new byte[] {(byte) 255}));
        MSGRemoteQWHACtrlStatusUpdate update = (MSGRemoteQWHACtrlStatusUpdate) client.readMessage();
        assertEquals(2, update.getApplianceID());
        assertArrayEquals(new byte[] {(byte) 255}, update.getDeviceStatus());
        client.close();
    }
}
