/*
 * Abstract base holding the channel and login request a session was created with; subclasses
 * define start, stop and status reporting, and how messages are read from and sent over that
 * channel.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.qwremote.QWRemoteChannel;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginRequest;

public abstract class QWRemoteServiceSession {
    private QWRemoteChannel channel;
    private MSGCFLoginRequest loginReq;

    public abstract void start();

    public abstract void stop();

    public abstract QWRemoteServiceStatus getStatus();

    /**
     * Both values are stored as given, with no null check, and are never reassigned, so the
     * getters return them unchanged.
     */
    public QWRemoteServiceSession(QWRemoteChannel channel, MSGCFLoginRequest loginReq) {
        this.channel = channel;
        this.loginReq = loginReq;
    }

    public QWRemoteChannel getChannel() {
        return channel;
    }

    public MSGCFLoginRequest getLoginReq() {
        return loginReq;
    }

    protected abstract QWRemoteMessage readMessage();
    protected abstract void sendMessage(QWRemoteMessage msg);
}
