/*
 * Connects to a service over TLS, verifies the server's certificate and host name, logs in with a
 * MSGRemoteQWHALoginReq, and then exchanges messages over a QWRemoteRawSession. Unlike the other
 * socket clients, it frames messages itself. readMessage and sendMessage build and parse a 4-byte
 * length prefix, followed by a 4-byte message type and the serialized body, and pass only raw byte
 * ranges to the session. connect must succeed before most other calls, since they use session
 * without a null check. The syncObj lock and closing flag let close() from another thread abort a
 * connect or shut down a live connection.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.qwremote.QWRemoteMessageManager;
import com.brivilio.qwframework.qwremote.QWRemoteRawSession;
import com.brivilio.qwframework.qwremote.QWRemoteTcpChannel;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHALoginReq;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHALoginResp;
import com.brivilio.qwframework.serialization.QWObjectSerializer;
import com.brivilio.qwframework.serialization.QWSerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class QWRemoteServiceSocketSSLRawClient extends QWRemoteServiceClient {
    private boolean connected;
    private Object syncObj;
    private SSLSocket socket;
    private QWRemoteRawSession session;
    private Version serverVersion;
    private boolean closing;
    /**
     * Scratch buffers for the length and type fields. They are shared by all calls, so reads must
     * not overlap with other reads, and sends must not overlap with other sends.
     */
    private byte [] bufferReader = new byte[4];
    private byte [] bufferWriter = new byte[4];


    /**
     * Конструктор объекта класса. Служба указывается в параметре.
     *
     * @param serviceName
     * @param messageManager
     */
    public QWRemoteServiceSocketSSLRawClient(String serviceName, QWRemoteMessageManager messageManager) {
        super(serviceName, messageManager);
        connected = false;
        syncObj = new Object();
        session = null;
        closing = false;
    }


    /**
     * Метод соединает клиента с удаленным сервисом
     *
     * @param remoteEP
     * @param userName
     * @param password
     * @param version
     * @param timeout
     * @throws IOException
     * @throws QWInvalidRemoteServiceException
     * @throws SecurityException
     */
    public void connect(
            InetSocketAddress remoteEP,
            String userName,
            String password,
            Version version,
            int timeout) throws IOException,
            QWInvalidRemoteServiceException, SecurityException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        closing = false;
        session = null;
        connected = false;

        synchronized (syncObj) {
            // Trust decisions come from the platform's default trust store, because initialising
            // the factory with a null KeyStore selects it.
            SSLContext context = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // Takes the first trust manager the factory returns and casts it; the wrapper below
            // passes every check to it unchanged.
            final X509ExtendedTrustManager origTrustmanager = (X509ExtendedTrustManager) tmf.getTrustManagers()[0];
            TrustManager[] wrappedTrustManagers = new TrustManager[] {
                    new X509ExtendedTrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return origTrustmanager.getAcceptedIssuers();
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            origTrustmanager.checkClientTrusted(certs, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            origTrustmanager.checkServerTrusted(certs, authType);
                        }

                        // The socket and engine forms hand the connection on, so the original can
                        // check the host name that the parameters below ask for.
                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType, Socket s) throws CertificateException {
                            origTrustmanager.checkClientTrusted(certs, authType, s);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType, Socket s) throws CertificateException {
                            origTrustmanager.checkServerTrusted(certs, authType, s);
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
                            origTrustmanager.checkClientTrusted(certs, authType, engine);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
                            origTrustmanager.checkServerTrusted(certs, authType, engine);
                        }
                    }
            };
            // Null key managers and a null random source leave those choices to the provider
            // defaults.
            context.init(null,wrappedTrustManagers , null);
            SocketFactory sf = context.getSocketFactory();
            socket = (SSLSocket) sf.createSocket();
            // The server's certificate must be issued for the host that remoteEP names.
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
        }

        // The timeout bounds the TCP connect, each read during the handshake and the login reply.
        // On any failure here the socket is closed before the error is rethrown.
        try {
            socket.connect(remoteEP, timeout);
            socket.setSoTimeout(timeout);
            socket.setUseClientMode(true);
            // The handshake runs eagerly, so certificate or host name failures surface from
            // connect rather than on the first message.
            socket.startHandshake();
        } catch (IOException e) {
            socket.close();
            throw e;
        }

        QWRemoteTcpChannel s = new QWRemoteTcpChannel(socket);
        // Checked under the same lock as close(). If a close came during the handshake, connect
        // releases the channel and fails.
        synchronized (syncObj) {
            if (closing) {
                s.close();
                throw new IOException("Session closed by another thread.");
            }
            session = new QWRemoteRawSession(s, getMessageManager());
        }

        MSGRemoteQWHALoginReq loginReq = new MSGRemoteQWHALoginReq(version, userName, password, getServiceName());
        this.sendMessage(loginReq);
        this.flush();
        QWRemoteMessage reply;
        try {
            reply = this.readMessage();
        } catch (IOException e) {
            session.close();
            throw e;
        }
        // A reply of another type is handled as no reply.
        MSGRemoteQWHALoginResp loginResp = reply instanceof MSGRemoteQWHALoginResp ? (MSGRemoteQWHALoginResp) reply : null;

        if (loginResp == null) {
            session.close();
            throw new QWInvalidRemoteServiceException("MSGCFLoginResponse expected from a server.");
        }

        this.serverVersion = loginResp.getServiceVersion();
        // Any code other than S_LOGON_ACCEPTED rejects the login. Version and service rejections
        // get their own messages, and any other code is reported as a number. serverVersion is
        // already set at this point.
        if (loginResp.getStatusCode() != MSGRemoteQWHALoginResp.S_LOGON_ACCEPTED) {
            session.close();
            if (loginResp.getStatusCode() == MSGRemoteQWHALoginResp.S_LOGON_REJ_VERSION) {
                throw new SecurityException("Client version is not supported by server.");
            } else if (loginResp.getStatusCode() == MSGRemoteQWHALoginResp.S_LOGON_REJ_SERVICE) {
                throw new SecurityException("Unknown service.");
            } else {
                throw new SecurityException(String.format("Login error. ErrorCode=%d", loginResp.getStatusCode()));
            }
        }
        // Clears the timeout so that reads after login wait as long as a message takes to arrive.
        socket.setSoTimeout(0);
        connected = true;
    }

    @Override
    public void flush() throws IOException {
        session.flush();
    }

    @Override
    public boolean canTimeout() {
        return session.getRemoteChannel().canTimeout();
    }

    @Override
    public void close() {
        Socket curSocket;
        try {
            synchronized (syncObj) {
                closing = true;
                curSocket = socket;
            }

            // Shuts the socket down outside the lock, so a thread blocked reading it is released
            // with an exception. Every failure is ignored, and socket and session are then
            // cleared.
            if (curSocket != null) {
                try {curSocket.shutdownInput();} catch (Exception ex) {};
                try{curSocket.shutdownOutput();} catch (Exception ex) {};
                curSocket.close();
            }
        }
        catch (Exception ex) { }
        synchronized (syncObj) {
            socket = null;
            session = null;
        }
    }

    @Override
    public String getConnectionDescription() {
        return session.getRemoteChannel().toString();
    }

    @Override
    public int getReadTimeout() {
        return session.getRemoteChannel().getReadTimeout();
    }

    @Override
    public QWRemoteMessage readMessage() throws IOException {
        // Reads the 4-byte length prefix, which counts the type field and the body but not itself.
        // It must be at least 4 so the type fits; for example, a prefix of 10 means 4 type bytes
        // and then a 6-byte body.
        session.receive(bufferReader,0,4);
        int length = QWBitConverter.toInt(bufferReader, 0);
        if (length < 4) {
            throw new IOException(String.format("QWRemoteSession.Receive: invalid message length %d.", length));
        }
        // The whole frame is read before decoding, so the serializer works on an in-memory stream
        // bounded by this message.
        byte[] b = receiveBytes(length);
        ByteArrayInputStream r = new ByteArrayInputStream(b);
        // The frame holds at least 4 bytes, so this fills the type field and leaves the stream
        // positioned at the body for the serializer.
        r.read(bufferReader, 0,4);
        int msgType = QWBitConverter.toInt(bufferReader, 0);
        QWObjectSerializer serializer = getMessageManager().getSerializer(msgType);
        if (serializer == null)
        {
            throw new IOException(String.format("QWRemoteSession.Receive: MsgType %d not registered.",msgType));
        }
        try{
            return (QWRemoteMessage)serializer.deserialize(r);
        }
        catch (QWSerializationException ex) {
            // Serialization errors become an IOException that carries only the original message
            // text.
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Collects exactly length bytes in chunks of at most 65536, so one buffer is reused however
     * large the frame is; each receive call is treated as filling all n bytes. For example, 150000
     * bytes arrive as 65536, 65536 and 18928.
     */
    private byte[] receiveBytes(int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 65536)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            session.receive(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public void sendMessage(QWRemoteMessage message) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        QWObjectSerializer serializer = getMessageManager().getSerializer(message.getMsgType());

        // An unregistered message type fails before anything is written to the session.
        if (serializer == null) {
            String error = String.format("Remote message not registered. ClassType=%s", message.getClass().getName());
            throw new IOException(error);
        }

        // Writes 4 placeholder bytes for the length, which is known only after serialization; the
        // type goes into the next 4 bytes.
        s.write(bufferWriter, 0, 4);
        QWBitConverter.copyBytes(message.getMsgType(), bufferWriter, 0);
        s.write(bufferWriter, 0, 4);
        try {
            serializer.serialize(message, s);
        }
        catch (QWSerializationException ex)
        {
            throw new IOException(ex.getMessage());
        }
        int size = s.size();
        byte []raw = s.toByteArray();
        // Overwrites the placeholder with the frame size minus the prefix itself, which matches
        // what readMessage expects. For example, a 6-byte body gives a size of 14 and a prefix of
        // 10.
        QWBitConverter.copyBytes(size - 4, raw, 0);
        // The finished frame goes to the session in one call. Nothing here flushes it, so callers
        // flush, as connect does.
        session.send(raw, 0, size);
    }

    @Override
    public void setReadTimeout(int value) {
        session.getRemoteChannel().setReadTimeout(value);
    }

    /**
     * Проверка активности соединения
     *
     * @return
     */
    public boolean isConnected() {
        return connected;
    }

    @Override
    public Version getServerVersion() {
        return serverVersion;
    }

    public static class MyTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
};
