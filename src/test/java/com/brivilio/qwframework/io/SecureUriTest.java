package com.brivilio.qwframework.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecureUriTest {

    @Test
    public void credentialsComeOutAndGoBackIn() throws Exception {
        SecureUri u = new SecureUri("ftp://bob:secret@host:21/path?q=1");
        assertEquals("bob", u.getUser());
        assertEquals("secret", u.getPassword());
        assertEquals("ftp://host:21/path?q=1", u.getBaseUri());
        assertEquals("ftp://bob:secret@host:21/path?q=1", u.getUri().toString());

        SecureUri given = new SecureUri(" http://host/x ", "a b", "p@ss");
        assertEquals("http://host/x", given.getBaseUri());
        assertEquals("p@ss", new SecureUri(given.getUri().toString()).getPassword());
        assertEquals("http://host/x", new SecureUri("http://host/x").getUri().toString());
    }

    @Test
    public void userWithoutPasswordHasAnEmptyPassword() throws Exception {
        SecureUri u = new SecureUri("ftp://bob@silo.example/feed");
        assertEquals("bob", u.getUser());
        assertEquals("", u.getPassword());
        assertEquals("ftp://silo.example/feed", u.getBaseUri());
    }

    @Test
    public void encodedPathsAndQueriesStayEncoded() throws Exception {
        SecureUri u = new SecureUri("http://bob:pw@host/a%20b?c=%26");
        assertEquals("http://host/a%20b?c=%26", u.getBaseUri());
        assertEquals("http://bob:pw@host/a%20b?c=%26", u.getUri().toString());
    }
}
