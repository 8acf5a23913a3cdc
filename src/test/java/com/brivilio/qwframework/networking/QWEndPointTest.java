/*
 * Checks that QWEndPoint.parse splits "host:port" text and prints it back unchanged, and that
 * QWHost maps each named host constant to a fixed numeric address. This also holds when a parsed
 * end point that uses a named host is resolved to an InetSocketAddress.
 */
package com.brivilio.qwframework.networking;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

public class QWEndPointTest {

    @Test
    public void endPointsParseAndNamedHostsMap() {
        QWEndPoint e = QWEndPoint.parse("example.org:8080");
        assertEquals("example.org", e.getHost().getAddress());
        assertEquals(8080, e.getPort());
        assertEquals("example.org:8080", e.toString());
        assertEquals("127.0.0.1", new QWHost(QWHost.HOSTNAME_LOCALHOST).getAddress());
        assertEquals("0.0.0.0", new QWHost(QWHost.HOSTNAME_ANY).getAddress());
        assertEquals("255.255.255.255", new QWHost(QWHost.HOSTNAME_BROADCAST).getAddress());
        // The localhost name written in end-point text resolves to the same address as the
        // constant gives.
        assertEquals(new InetSocketAddress("127.0.0.1", 80), QWEndPoint.parse("$Localhost$:80").resolve());
    }
}
