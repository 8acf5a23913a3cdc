/*
 * Connects to a service over plain TCP with a timeout the caller gives, logs in, and then
 * exchanges messages through a QWRemoteRawSession, either as whole messages or as raw byte ranges.
 * connect uses the same timeout for the socket connect and for the wait on the login reply, then
 * clears the read timeout. The socket is assigned and read under syncObj, so close() from another
 * thread can shut it down during or after connect. The closing flag stops a connect that has not
 * yet built its session. Login failures close the session before the exception is thrown.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.qwremote.QWRemoteMessageManager;
import com.brivilio.qwframework.qwremote.QWRemoteRawSession;
import com.brivilio.qwframework.qwremote.QWRemoteTcpChannel;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginRequest;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginResponse;
import com.brivilio.qwframework.serialization.QWObjectSerializer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Класс рализует соединение с сервером и авторизацию на нем.
 * Данное соединение рассматривается как сессия обмена сообщенями с сервером.
 */
public final class QWRemoteServiceSocketRawClient extends QWRemoteServiceClient {
    private boolean connected;
    private Object syncObj;
    private Socket socket;
    private QWRemoteRawSession session;
    private Version serverVersion;
    private boolean closing;

    /**
     * Конструктор объекта класса. Служба указывается в параметре.
     *
     * @param serviceName
     * @param messageManager
     */
    public QWRemoteServiceSocketRawClient(String serviceName, QWRemoteMessageManager messageManager) {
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
    public void connect(InetSocketAddress remoteEP, String userName,
                        String password, Version version, int timeout) throws IOException, QWInvalidRemoteServiceException, SecurityException {
        QWRemoteTcpChannel s;
        closing = false;
        session = null;
        connected = false;

        synchronized (syncObj) {
            // Created under the lock so that a concurrent close() sees this socket and can shut it
            // down while connect is blocked on it.
            socket = new Socket();
        }

        // A timeout of 0 means wait without limit, as Socket.connect defines.
        socket.connect(remoteEP, timeout);
        s = new QWRemoteTcpChannel(socket);
        // The same timeout bounds the wait for the login reply; it is cleared after a successful
        // login.
        s.setReadTimeout(timeout);
        synchronized (syncObj) {
            if (closing) {
                s.close();
                throw new IOException("Session closed by another thread.");
            }

            session = new QWRemoteRawSession(s, getMessageManager());
        }

        MSGCFLoginRequest loginReq = new MSGCFLoginRequest(userName, password, getServiceName(), version);
        this.sendMessage(loginReq);
        // The request is flushed before the client blocks waiting for the reply.
        this.flush();
        QWRemoteMessage reply;
        try {
            reply = this.readMessage();
        } catch (IOException e) {
            // The session is closed before the read error is passed on, so a failed login does not
            // leave the session open.
            session.close();
            throw e;
        }
        // A reply of another type is handled as no reply.
        MSGCFLoginResponse loginResp = reply instanceof MSGCFLoginResponse ? (MSGCFLoginResponse) reply : null;
        if (loginResp == null) {
            session.close();
            throw new QWInvalidRemoteServiceException("MSGCFLoginResponse expected from a server.");
        }

        serverVersion = loginResp.getServiceVersion();
        // A negative status code rejects the login. serverVersion is already set, so the server's
        // version stays readable after the SecurityException.
        if (loginResp.getStatusCode() < 0) {
            session.close();
            throw new SecurityException(String.format("Login error. ErrorCode=%d, Text=%s", loginResp.getStatusCode(), loginResp.getText()));
        }

        s.setReadTimeout(0);
        connected = true;
    }

    @Override
    public void flush() throws IOException {
        session.flush();
    }

    @Override
    public boolean canTimeout() {
        // Unlike the plain socket client, which always answers true, the answer here comes from
        // the channel.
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

            // Shuts input and output down before closing; closing the socket makes a read blocked
            // in another thread fail with an exception. The failure of each step is ignored, so
            // the fields below are still cleared.
            if (curSocket != null) {
                try {
                    curSocket.shutdownInput();
                } catch (Exception ex1) {
                }
                try {
                    curSocket.shutdownOutput();
                } catch (Exception ex2) {
                }
                curSocket.close();
            }
        } catch (Exception ex3) {
        }

        synchronized (syncObj) {
            // Methods that use session need a new connect after this.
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
        return session.receive();
    }

    public QWRemoteMessage readMessage(QWObjectSerializer customSerializer) throws IOException {
        return session.receive(customSerializer);
    }

    public void readMessage(byte[] buffer, int index, int count) throws IOException {
        session.receive(buffer, index, count);
    }

    @Override
    public void sendMessage(QWRemoteMessage message) throws IOException {
        session.send(message);
    }

    public void sendMessage(byte[] buffer, int index, int count) throws IOException {
        session.send(buffer, index, count);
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
}
