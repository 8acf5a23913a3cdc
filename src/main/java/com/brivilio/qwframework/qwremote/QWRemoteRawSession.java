/*
 * Frames remote messages over a channel as a 4-byte type header plus serializer body, like the
 * half-duplex session, but leaves flushing to the caller and lets raw byte blocks share the
 * stream. Both send methods hold syncSend, so concurrent senders never interleave bytes of one
 * message. The receive methods take no lock and, unlike the half-duplex session, do not close the
 * channel when reading fails. receive(QWObjectSerializer) and the byte-array methods skip the
 * header, so both ends must agree on what comes next.
 */
package com.brivilio.qwframework.qwremote;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.io.BlockingReader;
import com.brivilio.qwframework.logging.ApplicationLog;
import com.brivilio.qwframework.logging.LogMessage;
import com.brivilio.qwframework.remotemessages.logging.DefaultLogMessage;
import com.brivilio.qwframework.serialization.QWObjectSerializer;
import com.brivilio.qwframework.serialization.QWSerializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class QWRemoteRawSession
{
	private static final String LogSource = "QWRemoteSession";
	
	private QWRemoteChannel remoteChannel;
	private QWRemoteMessageManager messageManager;
		
	/**
	 * Guards the writer only; readers are expected to be a single thread.
	 */
	private Object syncSend = new Object();
	private byte[] bufferReader = new byte[4];
	private byte[] bufferWriter = new byte[4];
	
	public QWRemoteRawSession(QWRemoteChannel remoteChannel, QWRemoteMessageManager messageManager) {
		this.remoteChannel = remoteChannel;
		this.messageManager = messageManager;
	}
	
	public void send(QWRemoteMessage msg) throws IOException {
		// The lock covers header and body together, so a frame from another thread can't land
		// between them.
		synchronized(this.syncSend)
		{
			QWObjectSerializer serializer = messageManager.getSerializer(msg.getMsgType());
			if (serializer == null)
			{
				String error = String.format("Remote message not registered. ClassType=%s", msg.getClass().getName());
				ApplicationLog.getDefault().write(new DefaultLogMessage(LogMessage.ERROR, error, LogSource));
				throw new IOException(error);
			}
			//serialize the message number
			QWBitConverter.copyBytes(msg.getMsgType(), bufferWriter, 0);
			OutputStream w = remoteChannel.getWriter();
			// No flush here: bytes may sit in the writer until flush is called.
			w.write(bufferWriter, 0, 4);
			
			//serialize the message itself
			try {
				serializer.serialize(msg, w);
			} catch (QWSerializationException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Bypasses framing but takes the same lock, so a raw block can't split a message being
	 * written.
	 */
	public void send(byte[] buffer, int index, int len) throws IOException
	{
		synchronized(syncSend) {
			remoteChannel.getWriter().write(buffer, index, len);
		}
	}
	
	public QWRemoteMessage receive() throws IOException{
		InputStream r = remoteChannel.getReader();
		
		//read message number
		BlockingReader.read(r, bufferReader, 0, 4);
		int msgType = QWBitConverter.toInt(bufferReader, 0);

		//find the serializer for desrialize this msg
		QWObjectSerializer serializer = messageManager.getSerializer(msgType);
		if (serializer == null)
			throw new IOException(String.format("QWRemoteSession.Receive: MsgType %d not registered.", msgType));
		
		//deserialize the message itself
		try {
			return (QWRemoteMessage)serializer.deserialize(r);
		} catch (QWSerializationException ex) {
			throw new IOException(ex.getMessage());
		}
	}
	
	
	/**
	 * Reads a body with no type header; the caller must know which serializer the peer used.
	 */
	public QWRemoteMessage receive(QWObjectSerializer serializer) throws IOException
	{
		return (QWRemoteMessage)serializer.deserialize(remoteChannel.getReader());
	}
	
	public void receive(byte[] buffer, int index, int length) throws IOException {
		BlockingReader.read(remoteChannel.getReader(), buffer, index, length);
	}
	
	public void close()
	{
		// The channel field stays set, so getRemoteChannel still returns the closed channel.
		remoteChannel.close();
	}

	public void flush() throws IOException
	{
		remoteChannel.getWriter().flush();
	}
	
	public QWRemoteChannel getRemoteChannel(){
		return remoteChannel;
	}
	
	public QWRemoteMessageManager getMessageManager() {
		return messageManager;
	}
}
