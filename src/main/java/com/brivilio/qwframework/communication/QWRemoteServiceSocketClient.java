/*
 * Opens a plain TCP connection to a service, logs in over it and then acts as the message session
 * with that server. connect must run first: it builds the socket, wraps it in a channel, starts a
 * QWRemoteSession on it, sends a login request and waits up to LOGIN_TIMEOUT for the reply. The
 * syncObj lock and closing flag let close() from another thread stop the session, or abort a
 * connect that has not yet created it. After login, reads and writes go straight to the session.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.qwremote.QWRemoteMessageManager;
import com.brivilio.qwframework.qwremote.QWRemoteSession;
import com.brivilio.qwframework.qwremote.QWRemoteTcpChannel;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginRequest;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Класс рализует соединение с сервером и авторизацию на нем.
 * Данное соединение рассматривается как сессия обмена сообщенями с сервером.
 */
public final class QWRemoteServiceSocketClient extends QWRemoteServiceClient {
    /**
     * Milliseconds the login reply may take. Once login succeeds, the read timeout returns to 0,
     * which means no limit.
     */
    private static final int LOGIN_TIMEOUT = 10000;
    private boolean connected;
    private Object syncObj;
    private Socket socket;
    /**
     * Null until connect creates it and again after close. readMessage, sendMessage and
     * getConnectionDescription use it without a check, so they need a connected client.
     */
    private QWRemoteSession session;
    private Version serverVersion;
    private boolean closing;

    /**
     * Конструктор объекта класса. Служба указывается в параметре.
     *
     * @param serviceName
     * @param messageManager
     */
    public QWRemoteServiceSocketClient(String serviceName, QWRemoteMessageManager messageManager) {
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
     * @param protoVersion
     * @throws IOException
     * @throws QWInvalidRemoteServiceException
     * @throws SecurityException
     */
    public void connect(InetSocketAddress remoteEP, String userName,
                        String password, Version version, int protoVersion) throws IOException, QWInvalidRemoteServiceException, SecurityException {
        QWRemoteTcpChannel s;
        closing = false;
        session = null;
        connected = false;
        socket = new Socket();
        socket.connect(remoteEP);
        s = new QWRemoteTcpChannel(socket);
        s.setReadTimeout(LOGIN_TIMEOUT);
        // Checked under the lock that close() also takes. If a close ran while the socket was
        // connecting, this connect closes the new channel and fails instead of starting a session.
        synchronized (syncObj) {
            if (closing) {
                s.close();
                throw new IOException("Session closed by another thread.");
            }

            session = new QWRemoteSession(getMessageManager(), protoVersion);
        }

        session.start(s);
        MSGCFLoginRequest loginReq = new MSGCFLoginRequest(userName, password, getServiceName(), version);
        this.sendMessage(loginReq);
        // A reply of another type is handled as no reply. A failed read has stopped the session.
        QWRemoteMessage reply = this.readMessage();
        MSGCFLoginResponse loginResp = reply instanceof MSGCFLoginResponse ? (MSGCFLoginResponse) reply : null;
        if (loginResp == null) {
            session.stop();
            throw new QWInvalidRemoteServiceException("MSGCFLoginResponse expected from a server.");
        }

        // Stored before the status check, so getServerVersion reports the server's version even
        // when the login is rejected.
        serverVersion = loginResp.getServiceVersion();
        // A negative status code means the login failed; zero or positive is accepted.
        if (loginResp.getStatusCode() < 0) {
            session.stop();
            throw new SecurityException(String.format("Login error. ErrorCode=%d, Text=%s", loginResp.getStatusCode(), loginResp.getText()));
        }

        // Drops the login timeout so that later reads block until a message arrives.
        s.setReadTimeout(0);
        connected = true;
    }

    @Override
    public boolean canTimeout() {
        return true;
    }

    @Override
    public void close() {
        synchronized (syncObj) {
            closing = true;
            if (session != null) {
                session.stop();
                session = null;
            }
        }
    }

    @Override
    public String getConnectionDescription() {
        return session.getRemoteChannel().toString();
    }

    @Override
    public int getReadTimeout() {
        int i = -1;
        try {
            // Reads the socket's SO_TIMEOUT directly; the result stays -1 when the option cannot
            // be read.
            i = this.socket.getSoTimeout();
        } catch (SocketException e) {
        }

        return i;
    }

    @Override
    public QWRemoteMessage readMessage() throws IOException {
        return session.receive();
    }

    @Override
    public  void sendMessage(QWRemoteMessage message) throws IOException {
        session.send(message);
    }

    @Override
    public void setReadTimeout(int value) {
        try {
            socket.setSoTimeout(value);
        } catch (SocketException ex) {
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public Version getServerVersion() {
        return serverVersion;
    }
}
