/*
 * Carries remote messages over one channel, each framed as a 4-byte message type followed by the
 * body that the serializer registered for that type in the message manager writes. send looks up
 * the serializer by the message's int type, writes the type header with QWBitConverter, serializes
 * the body and flushes. receive reads the four header bytes back, turns them into a type, picks
 * the matching serializer and deserializes the body. Any IOException in receive closes the session
 * and nulls the channel field, and detach nulls the field as well, so close then leaves the
 * channel open.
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

public final class QWRemoteHalfDuplexSession
{
	
	private static final String LogSource = "QWRemoteHalfDuplexSession";
	
	private QWRemoteChannel remoteChannel;
	private QWRemoteMessageManager messageManager;

	/**
	 * Scratch arrays for the type header, reused by every call: receive only uses bufferReader and
	 * send only uses bufferWriter.
	 */
	private byte[] bufferReader = new byte[4];
	private byte[] bufferWriter = new byte[4];
	
	public QWRemoteHalfDuplexSession(QWRemoteChannel remoteChannel, QWRemoteMessageManager messageManager) {
		this.remoteChannel = remoteChannel;
		this.messageManager = messageManager;
	}
	
	public void close()
	{		
		if (remoteChannel != null) {
			remoteChannel.close();
			remoteChannel = null;
		}
	}
	
	/**
	 * Handing the channel out and nulling the field is what lets a caller keep the connection
	 * after this session is dropped, because close then skips it.
	 */
	public QWRemoteChannel detach() {
		QWRemoteChannel ret = remoteChannel;
		//avoid close
		remoteChannel = null;
		return ret;
	}
	
	public void send(QWRemoteMessage msg) throws IOException {
		QWObjectSerializer info = messageManager.getSerializer(msg.getMsgType());
		// The lookup is by the int type, not the class, so an unregistered message fails here,
		// logged and thrown, before any header byte reaches the stream.
		if (info == null) {
			String error = String.format("Remote message not registered. ClassType=%s", msg.getClass().getName());
			ApplicationLog.getDefault().write(new DefaultLogMessage(LogMessage.ERROR, error, LogSource));
			throw new IOException(error);
		}
		//serialize the message number
		QWBitConverter.copyBytes(msg.getMsgType(), bufferWriter, 0);

		OutputStream w = remoteChannel.getWriter();
		w.write(bufferWriter, 0, 4);
		
		//serialize the message itself
		try {
			info.serialize(msg, w);
		} catch (QWSerializationException e) {
			throw new IOException(e.getMessage());
		}

		// Flushing per message lets the peer read a whole frame.
		w.flush();
	}

	public QWRemoteMessage receive() throws IOException
	{
		try
		{
			InputStream r = remoteChannel.getReader();
			
			//read message number
			BlockingReader.read(r, bufferReader, 0, 4);
			int msgType = QWBitConverter.toInt(bufferReader, 0);
	
			//find the serializer for desrialize this msg
			QWObjectSerializer serializer = messageManager.getSerializer(msgType);
			if (serializer == null) {
				throw new IOException(String.format("QWRemoteHalfDuplexSession.Receive: MsgType %d not registered.", msgType));
			}
			
			//deserialize the message itself
			try {
				return (QWRemoteMessage)serializer.deserialize(r);
			} catch (QWSerializationException ex) {
				throw new IOException(ex.getMessage());
			}
		}catch(IOException ex) {
			close();
			throw ex;
		}
	}
	
	public QWRemoteMessageManager getMessageManager(){
		return messageManager;
	}
}
