package com.brivilio.qwframework.qwremote;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.collections.ArrayQueue;
import com.brivilio.qwframework.io.BlockingReader;
import com.brivilio.qwframework.logging.ApplicationLog;
import com.brivilio.qwframework.logging.LogMessage;
import com.brivilio.qwframework.remotemessages.logging.DefaultLogMessage;
import com.brivilio.qwframework.serialization.QWObjectSerializer;
import com.brivilio.qwframework.serialization.QWSerializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class implements a remote session which sends queued messages, 
 * asynchronously, through a remote channel, using a writer thread. 
 * Received messages are read by calling <code>receive</code>. This class is mostly 
 * used by client who have a remote channel and does not try to handle 
 * disconnect/reconnect issue. (unless maybe a send operation in throwing an 
 * exception which in that case, the client will do his own reconnection.)   
 * 
 * This class does not handle automatic reconnect yet.
 *
 */
public final class QWRemoteSession
{
	/**
	 * Passing this as maxQueueLength turns off the queue limit, so send never waits for room.
	 */
	public static final int INFINIT_THRESHOLD = -1; 
	
	private static final String LogSource = "QWRemoteSession";

	// a remote channel to send/receive messages.
	private QWRemoteChannel remoteChannel;

	// is queue flushed?
	private boolean isFlushed = true;
	
	// messages are enqueued here until the writer thread send them through remoteChannel.
	private ArrayQueue<QWRemoteMessage> messageQueueOut = new ArrayQueue<QWRemoteMessage>();

	// writer thread.
	private Thread writerThread;

	// holds a collection of listener to be notified of errors.
	private ArrayList<RemoteSessionListener> errorEventList = new ArrayList<RemoteSessionListener>();

	// hold temporary exception object thrown if the writer has encountered a 
	// problem writing to remote channel.
	private IOException writerException;
	
	// message manager which holds matching serializers for each message type.
	private QWRemoteMessageManager messageManager; 
	
	// buffers for reading/writing message type.
	private byte[] bufferReader = new byte[4];
	/**
	 * The writer thread uses this buffer and receive uses bufferReader, so a concurrent read and
	 * write never share a header buffer.
	 */
	private byte[] bufferWriter = new byte[4];

	// has the session been asked to stop or closed.
	private volatile boolean isTerminated = true;

	// are we in process of stop. (stop is called internally by the object or externally.)
	private volatile boolean isTerminating = true;

	// maximum allowed pending queued messages. -1 means infinite.
	private int threshold;
	
	/**
	 * Creates an instance of <code>QWRemoteSession</code> with max limited queue length.
	 * <code>send</code> operation will block-wait if the queue reaches max pending length.
	 * @param messageManager The session needs this to get a serializer for message types.
	 * @param maxQueueLength Maximum number of queued messages. Set it to 
	 * <code>INFINIT_THRESHOLD</code> to have no limit.
	 */
	public QWRemoteSession(QWRemoteMessageManager messageManager, int maxQueueLength)
	{
		// A new session starts terminated, so send and sendOutOfBand throw until start is called.
		this.messageManager = messageManager; 
		this.threshold = maxQueueLength;
	}
	
	/**
	 * Creates an instance of <code>QWRemoteSession</code> with no limitation on number 
	 * of queued messages that could be buffered before sending.
	 * @param messageManager The session needs this to get a serializer for message types.
	 */
	public QWRemoteSession(QWRemoteMessageManager messageManager)
	{
		this(messageManager, INFINIT_THRESHOLD);
	}

	/**
	 * Enqueues a remote message to be sent by the writer thread.
	 * If the queue has reached its threshold, the call blocks until there is room.
	 * @param message Message content to send.
	 * @throws IOException 
	 */
	public void send(QWRemoteMessage message) throws IOException
	{
		// This check is outside the lock and only gives an early exit; the flags are checked again
		// under the lock because stop can run at any time.
		if (isTerminating || isTerminated)
			throw new InvalidObjectException("Closed");

		synchronized (messageQueueOut)
		{
			// limit reached?
			if (threshold != INFINIT_THRESHOLD)
			{
				try
				{
					// A while loop is needed because stop's notifyAll and the writer's notify both
					// wake this wait, and only a freed slot should let the add go ahead.
					while (messageQueueOut.size() >= threshold)
					{
						// stop wakes blocked senders, so they throw here instead of waiting
						// forever on a dead writer.
						if (isTerminated || isTerminating)
							throw new IOException("QWRemoteSession.Send: Session closed.");
						
						messageQueueOut.wait();
					}
				}
				catch (InterruptedException e)
				{
					// The message is not queued past the limit; the interrupt is kept for the caller.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("QWRemoteSession.Send: Interrupted.");
				}
			}
			
			// did the current session stopped by canceling its thread?
			if (isTerminated || isTerminating)
				throw new IOException("QWRemoteSession.Send: Session closed.");
			
			// With a limit, senders and the writer wait on the same monitor, so a single
			// notify could wake another sender instead of the writer. Without a limit only the
			// writer waits, so notify is enough.
			messageQueueOut.add(message);

			// notify writer to dequeue.
			if (threshold != INFINIT_THRESHOLD)
				messageQueueOut.notifyAll(); // this tells the other threads that we remove it.
			else
				messageQueueOut.notify(); // we only add an item.
		}
	}

	/**
	 * This enqueues a message which is signaled to be out of normal order.
	 * @param message
	 * @throws IOException 
	 */
	public void sendOutOfBand(QWRemoteMessage message) throws IOException
	{
		// This path skips the threshold wait, so it never blocks and can grow the queue past
		// threshold.
		if (isTerminating || isTerminated)
			throw new InvalidObjectException("Closed");

		synchronized (messageQueueOut)
		{
			// did the current session stopped by canceling its thread?
			if (isTerminated || isTerminating)
				throw new IOException("QWRemoteSession.Send: Session closed.");
			
			messageQueueOut.add(message);	
			// notify writer to dequeue.
			if (threshold != INFINIT_THRESHOLD)
				messageQueueOut.notifyAll(); // tell others we remove an item.				
			else
				messageQueueOut.notify(); // new item is added!
		}
	}

	/**
	 * Reads a message from remoteChannel.
	 * @return A message instance.
	 * @throws IOException An IO exception occured.
	 */
	public QWRemoteMessage receive() throws IOException
	{
		try
		{
			// read data.
			InputStream reader = this.remoteChannel.getReader();
			// Every message starts with a 4-byte type header, which the writer thread writes
			// before the body.
			BlockingReader.read(reader, bufferReader, 0, 4);

			// find serilizer.
			int msgType = QWBitConverter.toInt(bufferReader, 0);
			QWObjectSerializer serializer = this.messageManager.getSerializer(msgType);
			// An unknown type is an IOException, so it stops the session in the catch below like
			// any read failure.
			if (serializer == null)
				throw new IOException(String.format("QWRemoteSession.Receive: MsgType %d not registered.", msgType));

			// deserialize.
			try
			{
				return (QWRemoteMessage)serializer.deserialize(reader);
			}
			catch (QWSerializationException ex)
			{
				// Only the message text is kept, so one IOException handler covers both read and
				// decode failures.
				throw new IOException(ex.getMessage());
			}
		}
		catch (IOException ex)
		{
			// instead of real exception, it could be a forced disconnect after a
			// send operation has failed!
			if (this.isTerminating && this.writerException != null)
				ex = this.writerException;

			// close pipes.
			this.isTerminating = true;
			// isTerminating is set before stop, so the writer does not report the resulting
			// channel close as an error event. isTerminated is set last, so waitUntilClose returns
			// only after the channel is closed.
			this.stop();
			this.isTerminated = true;
			// If the writer failed first and closed the channel, the caller gets the writer's
			// exception, not the read error that the close caused.
			throw ex;
		}
	}

	/**
	 * Terminates current connection (or terminates the writer thread). 
	 */
	public void stop()
	{
		// This is set before the close so the writer's catch treats the resulting IOException as
		// part of shutdown and fires no error event.
		this.isTerminating = true;
		
		try
		{
			// This is inside the catch, so a close failure, or stop before start while
			// remoteChannel is null, is ignored.
			this.remoteChannel.close();
		}
		catch (Exception e)
		{
		}

		// writer thread may be waiting for data. lets awake it up.
		synchronized (this.messageQueueOut)
		{
			// This wakes the writer in dequeueMessage and senders blocked at the threshold; each
			// rechecks the flags and returns null or throws.
			this.messageQueueOut.notifyAll();
		}
	}

	/**
	 * Polls every 100 ms until the writer thread or receive sets isTerminated. Interrupts are
	 * swallowed. It returns at once before start, since the session starts terminated.
	 */
	public void waitUntilClose()
	{
		while (true)
		{
			if (this.isTerminated)
				break;

			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Gets the length of the queue that holds un-sent message to be send 
	 * through remote channel.
	 * @return Message queue length.
	 */
	public int getOutgoingQueueLength()
	{
		// This reads the queue without the lock, so the value may already be stale.
		return this.messageQueueOut.size();
	}

	/**
	 * Starts the session by setting remoteChannel, starting the writer thread.
	 * This method is synchronized so that only one client can start a session at a time. 
	 * @param remoteChannel
	 */
	public void start(QWRemoteChannel remoteChannel)
	{
		// remoteChannel is never set back to null, so start succeeds only once per instance.
		synchronized (this)
		{
			// make sure we don't have another channel.
			if (this.remoteChannel != null)
				throw new RuntimeException("QWRemoteSession.Start: Session has already started.");

			this.writerException = null;
			
			// remove any pending messages not send.
			while (!this.messageQueueOut.isEmpty())
				this.messageQueueOut.remove();

			// set remote channel.
			this.isTerminating = false;
			this.isTerminated = false;
			this.remoteChannel = remoteChannel;

			// start writing through remoteChannel.
			this.writerThread = new WriterThread();
			// The thread starts only after remoteChannel is assigned, because dequeueMessage reads
			// the channel first thing.
			this.writerThread.start();
		}
	}

	/**
	 * Dequeues and returns the top message in the outgoing queue, waiting if it is empty.
	 * @return A message to send or null if the session is terminating or the wait was interrupted.
	 * @throws IOException
	 */
	private QWRemoteMessage dequeueMessage() throws IOException
	{
		// get writer and if last write, flushes the stream.
		OutputStream writer = this.remoteChannel.getWriter();
		// A burst of messages goes into the writer stream and is flushed once, when the queue is
		// found empty before waiting. For example, three queued messages give three writes and one
		// flush.
		if (!this.isFlushed && this.messageQueueOut.size() == 0)
		{
			this.isFlushed = true;
			writer.flush();
		}
				
		synchronized (this.messageQueueOut)
		{
			while (true)
			{
				if (isTerminated || isTerminating)
					return null;

				if (this.messageQueueOut.size() > 0)
				{
					// The queue just dropped from threshold to threshold-1, which frees one slot,
					// so one blocked sender is woken. For example, with threshold 10, 9 messages
					// are left.
					QWRemoteMessage message = this.messageQueueOut.remove();

					// This marks unflushed output, so the next empty-queue pass flushes it.
					this.isFlushed = false;

					// notify thread(s) that waits to queue.
					if (threshold != INFINIT_THRESHOLD && this.messageQueueOut.size() == threshold - 1)
						this.messageQueueOut.notify();
					return message;
				}
				
				// messageQueueOut is empty, wait for signal.
				try
				{
					// This wait ends on a notify from send or sendOutOfBand, or on stop's
					// notifyAll.
					this.messageQueueOut.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt returns null, which ends the writer loop and stops the session.
					break;
				}
			}
			
			return null;
		}
	}

	public QWRemoteChannel getRemoteChannel()
	{
		return this.remoteChannel;
	}
	
	public QWRemoteMessageManager getMessageManager()
	{
		return this.messageManager;
	}
	
	public int getThreshold()
	{
		return this.threshold;
	}
	
	public void addListener(RemoteSessionListener listener)
	{
		synchronized(this.errorEventList)
		{
			// A listener added twice is kept once.
			if (this.errorEventList.contains(listener) == false)
				this.errorEventList.add(listener);
		}
	}
	
	public void removeListener(RemoteSessionListener listener)
	{
		synchronized(this.errorEventList)
		{
			this.errorEventList.remove(listener);
		}
	}

	private void fireErrorEvent(Exception ex)
	{
		synchronized(this.errorEventList)
		{
			// Listeners run on the writer thread while this list's lock is held. They are called from
			// a copy, so one may remove itself.
			for (RemoteSessionListener cur : new ArrayList<RemoteSessionListener>(this.errorEventList))
				cur.errorOccured(ex);
		}
	}

	private class WriterThread extends Thread 
	{
		public WriterThread()
		{
		}
		
		@Override
		public void run()
		{
			try
			{
				while (!QWRemoteSession.this.isTerminated && !QWRemoteSession.this.isTerminating)
				{
					QWRemoteMessage curMessage = QWRemoteSession.this.dequeueMessage();
					if (curMessage != null)
					{
						// An unregistered type is logged and thrown, which ends the writer and
						// stops the whole session.
						QWObjectSerializer serializer = QWRemoteSession.this.messageManager.getSerializer(curMessage.getMsgType());
						
						// no serializer has been registered for the type!
						if (serializer == null)
						{
							String error = String.format("Remote message not registered. ClassType=%s", curMessage.getClass().getName());
							ApplicationLog.getDefault().write(new DefaultLogMessage(
												LogMessage.ERROR, error, LogSource));
							throw new IOException(error);
						}
						
						// The type header goes first, matching the 4-byte read in receive.
						QWBitConverter.copyBytes(curMessage.getMsgType(), QWRemoteSession.this.bufferWriter, 0);
						
						// write message type and serialized buffer.
						OutputStream writer = QWRemoteSession.this.remoteChannel.getWriter();
						writer.write(QWRemoteSession.this.bufferWriter, 0, 4);
						try
						{
							serializer.serialize(curMessage, writer);
						}
						catch (QWSerializationException e)
						{
							throw new IOException(e.getMessage());
						}
					}
					else
					{
						// no more messages!
						break;
					}
				}
			}
			catch (IOException ex)
			{
				// Once stop has begun, write errors come from the closed channel, so they are
				// neither saved nor reported.
				if (!QWRemoteSession.this.isTerminating)
				{
					QWRemoteSession.this.writerException = ex;
					fireErrorEvent(ex);
				}
			}
			
			// close everything!
			QWRemoteSession.this.isTerminating = true;
			QWRemoteSession.this.stop();
			QWRemoteSession.this.isTerminated = true;
		}
	}
}
