/*
 * Runs a remote-control session over a non-blocking socket, on one background thread driven by a
 * selector. The thread connects and sends a plaintext, length-prefixed pre-login. It reads a
 * 12-byte IV back and builds the encryption and decryption contexts from it. It then queues a
 * login request and the stored appliance subscription. After that, outgoing messages are batched
 * into encrypted frames, and incoming frames are decrypted and dispatched to the activity on the
 * UI thread. Public methods reach the driver under the syncIO lock, and queueing work wakes the
 * driver's selector.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.collections.ArrayQueue;
import com.brivilio.qwframework.io.BlockingReader;
import com.brivilio.qwframework.io.ByteBufferBackedInputStream;
import com.brivilio.qwframework.io.QWMemoryOutputStream;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHALoginReq;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHALoginResp;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHAPreLogin;
import com.brivilio.qwframework.serialization.QWObjectSerializer;
import com.brivilio.qwframework.serialization.QWSerializationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class QWHARemoteClientControlAES implements IQWHARemoteClientControl {

	static final int S_PRE_LOGIN = 0;
	static final int S_FIRST_BLOCK = 1;
	static final int S_REST_BLOCK = 2;

	/**
	 * One 16-byte block plus TAG_BYTES more. Every incoming frame is first read in this many
	 * bytes, which is enough to decrypt its header.
	 */
	private static final int MIN_ENC_SIZE = 32;
	private static final int BLOCK_BYTES = 16;
	private static final int TAG_BYTES = 16;
	private static final int IV_BYTES = 12;

	private static final String SERVICE_CONTROL_1_7 = "RemoteCtrl";

	public volatile boolean stopped;
	private QWHAClientActivity context;
	private IODriver ioDriver;
	public int[] applianceList;
	public volatile boolean error;
	private Object syncIO = new Object();

	/**
	 * Scratch space for the 4-byte message type in processIncomingMessages, which only the driver
	 * thread calls.
	 */
	private byte[] bufferReader = new byte[4];

	public QWHARemoteClientControlAES(QWHAClientActivity context) {
		this.context = context;
	}

	@Override
	public int outgoingQueueSize() {
		synchronized (syncIO) {
			return ioDriver.outgoingQueueSize();
		}
	}

	@Override
	public void start() {
		// The connect dialog stays up until a login response is accepted or an error dialog
		// replaces it.
		context.dismissCurrentDialog();
		context.showConnectDialog();
		try {
			synchronized (syncIO) {
				ioDriver = new IODriver();
				ioDriver.start();
			}
		} catch (IOException ex) {
			context.dismissCurrentDialog();
			context.showConnectErrorDialog(ex.getMessage());
		}

	}

	@Override
	public void stop() {
		synchronized (syncIO) {
			ioDriver.stop();
		}
	}

	@Override
	public void sendMessage(QWRemoteMessage message) {
		synchronized (syncIO) {
			// Messages sent before start are dropped. Messages queued before login are cleared
			// when the IV arrives.
			if (ioDriver != null) {
				ioDriver.sendMessage(message);
			}
		}
	}

	@Override
	public void subscribe(int[] list) {
		synchronized (syncIO) {
			// Keeping the list lets the driver re-send the subscription right after each login.
			applianceList = list;
			MSGRemoteQWHACtrlTrack m = new MSGRemoteQWHACtrlTrack(applianceList);
			sendMessage(m);
		}
	}

	@Override
	public void onConnectionTimeout() {
		stop();
		// Cleanup errors are swallowed so that the timeout dialog is still shown.
		try {
			context.removeConnectTimeout();
		} catch (Exception e) {
		}
		try {
			context.dismissCurrentDialog();
		} catch (Exception e) {
		}
		context.showConnectErrorDialog(context.getString(R.string.text_err_connect_timeout));
	}

	private void onIncomingMessage(QWRemoteMessage curMsg) throws IOException {
		if (curMsg.getMsgType() == MessageTypes.MSGRemoteQWHACtrlStatusUpdate) {
			final MSGRemoteQWHACtrlStatusUpdate u = (MSGRemoteQWHACtrlStatusUpdate) curMsg;
			context.runOnUiThread(new Runnable() {
				public void run() {
					context.updateApplianceState(u);
				}
			});
		} else if (curMsg.getMsgType() == com.brivilio.qwframework.remotemessages.MessageTypes.MSGRemoteQWHALoginResp) {
			final MSGRemoteQWHALoginResp u = (MSGRemoteQWHALoginResp) curMsg;
			// This runs on the driver thread. A rejected login throws, so run's catch reports it
			// and the connection is torn down. S_LOGON_REJ_VERSION gets the version text, and any
			// other non-accepted code gets the auth text.
			if (u.getStatusCode() != MSGRemoteQWHALoginResp.S_LOGON_ACCEPTED) {
				if (u.getStatusCode() == MSGRemoteQWHALoginResp.S_LOGON_REJ_VERSION) {
					throw new IOException(context.getString(R.string.text_err_version));
				}
				throw new IOException(context.getString(R.string.text_err_auth));
			}
			context.runOnUiThread(new Runnable() {
				public void run() {
					context.removeConnectTimeout();
					context.dismissCurrentDialog();
				}
			});
		}
	}

	/**
	 * Decodes a decrypted payload that may hold several messages back to back, each a 4-byte type
	 * followed by its serialized body. The loop relies on reads through r advancing b's position
	 * until it reaches the limit the caller set.
	 */
	private void processIncomingMessages(ByteBuffer b) throws IOException {
		ByteBufferBackedInputStream r = new ByteBufferBackedInputStream(b);
		while (b.position() < b.limit()) {
			BlockingReader.read(r, bufferReader, 0, 4);
			int msgType = QWBitConverter.toInt(bufferReader, 0);

			QWObjectSerializer serializer = MessageTypes.MESSAGE_MANAGER.getSerializer(msgType);
			// An unknown type leaves the rest of the payload unparseable, so the whole session
			// fails.
			if (serializer == null) {
				throw new IOException(String.format("QWRemoteSession.Receive: MsgType %d not registered.", msgType));
			}

			try {
				QWRemoteMessage m = (QWRemoteMessage) serializer.deserialize(r);
				onIncomingMessage(m);
			} catch (QWSerializationException ex) {
				throw new IOException(ex.getMessage());
			}
		}
	}

	class IODriver implements Runnable {

		/**
		 * Goes from S_PRE_LOGIN to S_FIRST_BLOCK once the IV is read. After that it switches
		 * between S_FIRST_BLOCK and S_REST_BLOCK for each incoming frame.
		 */
		private int status;
		private QWHACryptoCTXEnc ctxEnc;
		private QWHACryptoCTXDec ctxDec;
		private volatile boolean terminate;
		/**
		 * Starts true so that stop's wait loop ends at once if the thread never ran.
		 */
		private volatile boolean terminated = true;
		/**
		 * Guarded by its own monitor, since both caller threads and the driver thread add to it.
		 */
		private ArrayQueue<QWRemoteMessage> messageQueueOut = new ArrayQueue<QWRemoteMessage>();
		private byte[] bufferReader = new byte[4];
		private byte[] bufferWriter = new byte[4];
		/**
		 * Reused for every outgoing frame. Its users reset it with length(0) after copying or
		 * encrypting its contents.
		 */
		private QWMemoryOutputStream w = new QWMemoryOutputStream(1024);
		private Selector selector = null;

		public IODriver() {
		}

		public int outgoingQueueSize() {
			synchronized (messageQueueOut) {
				return messageQueueOut.size();
			}
		}

		public void start() throws IOException {
			// Opened here rather than in run, so a failure reaches the caller of start.
			selector = Selector.open();
			status = S_PRE_LOGIN;
			terminate = false;
			terminated = false;
			new Thread(this).start();
		}

		public void stop() {
			if (!terminate) {
				terminate = true;
				int i = 0;
				// The lock on this keeps wakeup from racing with run's finally, which closes and
				// nulls the selector.
				synchronized (this) {
					try {
						if (selector != null) {
							selector.wakeup();
						}
					} catch (Exception ex) {
					}
				}
				// Waits at most four 250 ms sleeps (one second) for run's finally to set
				// terminated. An interrupt ends the wait early.
				while (i < 4 && !terminated) {
					try {
						Thread.sleep(250);
						i++;
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}

		public void sendMessage(QWRemoteMessage message) {
			synchronized (messageQueueOut) {
				messageQueueOut.add(message);
			}
			synchronized (this) {
				try {
					// Wakes select so that run recomputes the interest ops and adds OP_WRITE for
					// the new message.
					if (selector != null) {
						selector.wakeup();
					}
				} catch (Exception e) {
				}
			}
		}

		private ByteBuffer writePreLogin() throws IOException {
			// placeholder for the length prefix, filled in below
			w.write(bufferReader);

			QWRemoteMessage message = new MSGRemoteQWHAPreLogin(context.settings.user);
			QWObjectSerializer serializer = MessageTypes.MESSAGE_MANAGER.getSerializer(message.getMsgType());
			if (serializer == null) {
				String error = String.format("Remote message not registered. ClassType=%s", message.getClass().getName());
				throw new IOException(error);
			}

			QWBitConverter.copyBytes(message.getMsgType(), bufferWriter, 0);
			w.write(bufferWriter, 0, 4);

			try {
				serializer.serialize(message, w);
			} catch (QWSerializationException e) {
				throw new IOException(e.getMessage());
			}

			int total = w.length();
			byte[] raw = new byte[total];
			// w.buffer() can be larger than the data written, so exactly total bytes are copied.
			System.arraycopy(w.buffer(), 0, raw, 0, total);
			// The prefix counts everything after itself. For example, a 20-byte body gives total
			// 28 and prefix 24.
			QWBitConverter.copyBytes(total - 4, raw, 0);
			return ByteBuffer.wrap(raw);

		}

		public void run() {
			SocketChannel sc = null;
			SelectionKey key = null;

			try {

				sc = SocketChannel.open();
				sc.configureBlocking(false);
				sc.socket().setTcpNoDelay(true);
				boolean connected = false;
				ByteBuffer curReadBuffer = null;
				ByteBuffer curWriteBuffer = null;

				byte[] firstBlockEnc = null;
				byte[] firstBlockDec = new byte[BLOCK_BYTES];

				// connect may finish at once on a non-blocking channel. In that case the pre-login
				// is built here, and the key waits for OP_WRITE instead of OP_CONNECT.
				if (sc.connect(new InetSocketAddress(context.settings.host, context.settings.portAES))) {
					connected = true;
					curWriteBuffer = writePreLogin();
					w.length(0);
					curReadBuffer = ByteBuffer.allocate(IV_BYTES);
					key = sc.register(selector, SelectionKey.OP_WRITE);
				} else {
					key = sc.register(selector, SelectionKey.OP_CONNECT);
				}

				while (sc.isOpen() && selector.isOpen()) {
					selector.select();
					// stop sets terminate and wakes the selector, so the loop exits here and
					// finally closes everything.
					if (terminate) {
						return;
					}

					Iterator<SelectionKey> i = selector.selectedKeys().iterator();
					while (i.hasNext()) {

						key = i.next();
						i.remove();
						if (!key.isValid()) {
							break;
						}

						if (key.isConnectable()) {
							((SocketChannel) key.channel()).finishConnect();
							connected = true;

							curWriteBuffer = writePreLogin();
							// writePreLogin appends to w, so it must be emptied before the first
							// encrypted frame is built.
							w.length(0);
							status = S_PRE_LOGIN;
							curReadBuffer = ByteBuffer.allocate(IV_BYTES);
						}

						if (key.isReadable()) {

							if (status == S_PRE_LOGIN) {
								assert (curReadBuffer.capacity() == IV_BYTES);

								// the server answers the pre-login with the IV for this session
								if (sc.read(curReadBuffer) == -1) {
									throw new IOException("Closed by peer.");
								}
								// The IV may arrive over several reads, so the contexts are built
								// only once all 12 bytes are in.
								if (curReadBuffer.capacity() == curReadBuffer.position()) {
									byte[] iv = curReadBuffer.array();
									ctxEnc = new QWHACryptoCTXEnc(context.settings.key, new byte[0], iv);
									ctxDec = new QWHACryptoCTXDec(context.settings.key, new byte[0], iv);
									status = S_FIRST_BLOCK;
									curReadBuffer = ByteBuffer.allocate(MIN_ENC_SIZE);

									// Anything queued before login is discarded so that the login
									// request goes out first, followed by the stored subscription.
									// sendMessage re-enters this same monitor.
									synchronized (messageQueueOut) {
										while (!messageQueueOut.isEmpty()) {
											messageQueueOut.remove();
										}
										sendMessage(new MSGRemoteQWHALoginReq(QWHASettings.VERSION, context.settings.user, context.settings.password, SERVICE_CONTROL_1_7));
										if (applianceList != null) {
											MSGRemoteQWHACtrlTrack m = new MSGRemoteQWHACtrlTrack(applianceList);
											sendMessage(m);
										}
									}

								}
							}

							// This also runs in the pass where the IV completes, so reading the
							// first frame starts at once.
							if (status != S_PRE_LOGIN) {
								int nRead = sc.read(curReadBuffer);
								if (nRead == -1) {
									sc.close();
									sc = null;
									throw new IOException("Closed by peer.");
								}

								if (!curReadBuffer.hasRemaining()) {
									int length;
									if (status == S_FIRST_BLOCK) {
										firstBlockEnc = curReadBuffer.array();
										// decryptHeader yields the payload length; the rest-block
										// step later reads it back from offset 0 of firstBlockDec.
										length = ctxDec.decryptHeader(firstBlockEnc, firstBlockDec);
										// bytes still to read beyond the first block
										int decLen = length + 8 - BLOCK_BYTES;
										if (decLen > 0) {
											status = S_REST_BLOCK;
											curReadBuffer = ByteBuffer.allocate(decLen);
											// Tries to read the rest at once, so a frame that
											// already arrived whole is handled in this same pass
											// by the check below.
											sc.read(curReadBuffer);
										} else {
											ctxDec.decrypt(firstBlockEnc, null, firstBlockDec);
											ByteBuffer b = ByteBuffer.wrap(firstBlockDec, 8, length);
											processIncomingMessages(b);
											status = S_FIRST_BLOCK;
											curReadBuffer = ByteBuffer.allocate(MIN_ENC_SIZE);
										}
									}

									// Reached both straight after the read above and on later
									// passes, once the rest buffer fills.
									if (status != S_FIRST_BLOCK && !curReadBuffer.hasRemaining()) {
										length = QWBitConverter.toInt(firstBlockDec, 0);
										int decLen = length + 8 - BLOCK_BYTES;
										assert (decLen > 0);
										// With length 20, decLen is 12 and deced is 28 bytes: 8
										// header bytes, then the 20-byte payload starting at
										// offset 8.
										byte[] deced = new byte[decLen + BLOCK_BYTES];
										System.arraycopy(firstBlockDec, 0, deced, 0, BLOCK_BYTES);
										ctxDec.decrypt(firstBlockEnc, curReadBuffer.array(), deced);
										ByteBuffer b = ByteBuffer.wrap(deced, 8, length);
										processIncomingMessages(b);
										status = S_FIRST_BLOCK;
										curReadBuffer = ByteBuffer.allocate(MIN_ENC_SIZE);
									}

								}
							}
						}

						if (key.isWritable()) {
							// A frame is built only when nothing is pending. It is written on the
							// next writable pass, because the interest update below keeps OP_WRITE
							// while curWriteBuffer is set.
							if (curWriteBuffer == null) {
								// Nothing is encrypted before the IV arrives, so during pre-login
								// only the prepared plaintext buffer is written.
								if (status != S_PRE_LOGIN) {
									// two 4-byte header slots for the payload length
									w.write(bufferReader);
									w.write(bufferReader);
									// Batches queued messages until the queue empties or the frame
									// passes 512 bytes. One frame can therefore exceed 512 by the
									// last message's size. The break leaves the do-while.
									do {
										synchronized (messageQueueOut) {
											if (messageQueueOut.isEmpty()) {
												break;
											}
											QWRemoteMessage message = messageQueueOut.remove();
											QWObjectSerializer serializer = MessageTypes.MESSAGE_MANAGER.getSerializer(message.getMsgType());
											if (serializer == null) {
												String error = String.format("Remote message not registered. ClassType=%s", message.getClass().getName());
												throw new IOException(error);
											}

											QWBitConverter.copyBytes(message.getMsgType(), bufferWriter, 0);
											w.write(bufferWriter, 0, 4);

											try {
												serializer.serialize(message, w);
											} catch (QWSerializationException e) {
												throw new IOException(e.getMessage());
											}
										}
									} while (w.position() <= 512);

									int total = w.position();
									byte[] b = w.buffer();
									// Both header slots get the payload length. For example, 8
									// header bytes plus 30 bytes of messages puts 30 in each slot.
									int payloadBytes = (total - 8);
									QWBitConverter.copyBytes(payloadBytes, b, 0);
									QWBitConverter.copyBytes(payloadBytes, b, 4);

									curWriteBuffer = ByteBuffer.wrap(ctxEnc.encrypt(b, payloadBytes));
									w.length(0);
								}
							} else {
								sc.write(curWriteBuffer);
								if (!curWriteBuffer.hasRemaining()) {
									curWriteBuffer = null;
								}
							}
						}
					}

					// OP_READ is always kept. OP_WRITE is requested only when a buffer is pending
					// or, after pre-login, messages are queued, which keeps select from returning
					// on an always-writable socket.
					int interest = SelectionKey.OP_READ;
					if (!connected) {
						interest |= SelectionKey.OP_CONNECT;
					}

					if (curWriteBuffer != null) {
						interest |= SelectionKey.OP_WRITE;
					} else if (status != S_PRE_LOGIN && !messageQueueOut.isEmpty()) {
						interest |= SelectionKey.OP_WRITE;
					}

					key.interestOps(interest);

				}

			} catch (final Exception ex) {

				// Errors caused by stop are not reported. Others, including a rejected login, show
				// an error dialog.
				if (!terminate) {
					context.runOnUiThread(new Runnable() {
						public void run() {
							context.removeConnectTimeout();
							context.dismissCurrentDialog();
							context.showConnectErrorDialog(ex.getMessage());
						}
					});
				}

			} finally {

				if (key != null) {
					key.cancel();
				}

				if (sc != null) {
					try {
						sc.close();
					} catch (Exception e) {
					}
				}
				// Closed under the same lock the wakeup callers use, and nulled so that they skip
				// it.
				synchronized (this) {
					if (selector != null) {
						try {
							selector.close();
						} catch (Exception ex) {
						}
						selector = null;
					}
				}
				// Lets stop's wait loop return.
				terminated = true;
			}
		}
	}
}
