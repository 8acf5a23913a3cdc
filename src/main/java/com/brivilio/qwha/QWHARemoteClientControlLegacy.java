/*
 * Runs a remote-control session over a blocking socket client with two threads. A reader thread
 * connects and logs in, then reads status updates and posts them to the activity. A writer thread
 * drains the outgoing queue. The queue's monitor carries both the data and the wakeups:
 * sendMessage and the reader's shutdown notify the waiting writer. terminate asks both threads to
 * end, stopped reports that the reader has finished, and error together with the activity's
 * errorMessage carries a failure to the UI.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.collections.ArrayQueue;
import com.brivilio.qwframework.communication.QWRemoteServiceSocketRawClient;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;

import java.net.InetSocketAddress;

public class QWHARemoteClientControlLegacy implements IQWHARemoteClientControl {
	private static final String SERVICE_CONTROL = "Control";
	private static final int TIME_OUT = 10000;
	public volatile boolean stopped;
	private QWHAClientActivity context;
	private volatile boolean terminate;
	public int[] applianceList;
	public QWRemoteServiceSocketRawClient client;
	private volatile Thread readerThread = null;
	public volatile boolean error;
	/**
	 * Set by onConnectionTimeout so that the reader reports the timeout text rather than the
	 * caught exception's message.
	 */
	private boolean connectionTimeout = false;
	public ArrayQueue<QWRemoteMessage> messageQueueOut = new ArrayQueue<QWRemoteMessage>();
	private Object syncObj = new Object();

	public QWHARemoteClientControlLegacy(QWHAClientActivity context) {
		this.context = context;
		this.terminate = false;
		this.stopped = true;
	}

	@Override
	public int outgoingQueueSize() {
		synchronized (messageQueueOut) {
			return messageQueueOut.size();
		}
	}

	@Override
	public void sendMessage(QWRemoteMessage message) {
		synchronized (messageQueueOut) {
			messageQueueOut.add(message);
			messageQueueOut.notifyAll();
		}
	}

	@Override
	public void subscribe(int[] list) {
		synchronized (syncObj) {
			applianceList = list;
			MSGRemoteQWHACtrlTrack m = new MSGRemoteQWHACtrlTrack(applianceList);
			sendMessage(m);
		}
	}

	@Override
	public void onConnectionTimeout() {
		connectionTimeout = true;
		stop();
	}

	public boolean isStopped() {
		// True as soon as stop begins, before the reader has actually finished.
		return terminate || stopped;
	}

	@Override
	public void start() {
		terminate = false;
		stopped = false;
		error = false;
		connectionTimeout = false;

		context.dismissCurrentDialog();
		context.showConnectDialog();

		// Messages queued before start are discarded. The subscription is re-sent after login from
		// applianceList.
		synchronized (syncObj) {
			while (!messageQueueOut.isEmpty()) {
				messageQueueOut.remove();
			}
			client = new QWRemoteServiceSocketRawClient(SERVICE_CONTROL, MessageTypes.MESSAGE_MANAGER);
		}
		readerThread = new Thread(new Runnable() {
			public void run() {
				Thread writerThread = null;
				boolean logonSuccess = false;
				try {
					client.connect(new InetSocketAddress(context.settings.host, context.settings.portSSL), context.settings.user, context.settings.password, QWHASettings.VERSION,
							TIME_OUT);
					logonSuccess = true;
					context.runOnUiThread(new Runnable() {
						public void run() {
							context.removeConnectTimeout();
							context.dismissCurrentDialog();
						}
					});
					writerThread = new Thread(new WriterThread());
					writerThread.start();

					synchronized (syncObj) {
						if (applianceList != null) {
							MSGRemoteQWHACtrlTrack m = new MSGRemoteQWHACtrlTrack(applianceList);
							sendMessage(m);
						}
					}

					// The identity check makes a reader from an earlier start stop reading once a
					// newer reader replaces readerThread.
					while (!terminate && Thread.currentThread() == readerThread) {
						QWRemoteMessage curMsg = client.readMessage();
						if (curMsg.getMsgType() == MessageTypes.MSGRemoteQWHACtrlStatusUpdate) {
							final MSGRemoteQWHACtrlStatusUpdate u = (MSGRemoteQWHACtrlStatusUpdate) curMsg;
							context.runOnUiThread(new Runnable() {
								public void run() {
									context.updateApplianceState(u);
								}
							});
						}
					}
				} catch (final Exception e) {
					// A timeout takes precedence. A failure after terminate was set is not treated
					// as an error.
					if (connectionTimeout) {
						context.errorMessage = context.getString(R.string.text_err_connect_timeout);
						connectionTimeout = false;
						error = true;
					} else if (!terminate) {
						context.errorMessage = e.getMessage();
						error = true;
					}
					try {
						client.close();
					} catch (Exception ex) {
					}
					synchronized (syncObj) {
						client = null;
					}
				}
				// wake the writer so it can notice the shutdown
				synchronized (messageQueueOut) {
					messageQueueOut.notifyAll();
				}
				// Waits at most one second (four 250 ms sleeps) for the writer, then interrupts
				// it, which ends a wait on the queue.
				if (logonSuccess) {
					try {
						int i = 0;
						while (i < 4 && writerThread.getState() != Thread.State.TERMINATED) {
							i++;
							Thread.sleep(250);
						}
						if (writerThread.getState() != Thread.State.TERMINATED) {
							writerThread.interrupt();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Only the current reader reports completion, so an older reader cannot mark a
				// newer session stopped.
				if (Thread.currentThread() == readerThread) {
					stopped = true;
					context.runOnUiThread(new Runnable() {
						public void run() {
							try {
								context.dismissCurrentDialog();
							} catch (Exception ex) {
							}
							if (error) {
								context.removeConnectTimeout();
								context.showConnectErrorDialog(context.errorMessage);
							} else {
								client = null;
							}
						}
					});
				}
			}
		});
		readerThread.start();
	}

	@Override
	public void stop() {
		if (!stopped) {
			terminate = true;
			try {
				client.close();
			} catch (Exception ex) {
			}
			int i = 0;
			// Polls up to 30 times at 100 ms, about three seconds, for the reader to set stopped.
			while (i++ < 30 && !stopped) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				context.dismissCurrentDialog();
			} catch (Exception ex) {
			}
		}
	}

	class WriterThread implements Runnable {
		public void run() {
			QWRemoteMessage curMessage;
			boolean shouldFlush = false;
			try {
				while (!terminate && !error) {
					curMessage = null;
					synchronized (messageQueueOut) {
						if (messageQueueOut.isEmpty()) {
							// Woken by sendMessage or by the reader at shutdown. The loop then
							// re-checks terminate and error.
							messageQueueOut.wait();
						} else {
							curMessage = messageQueueOut.remove();
						}
					}
					if (!terminate && !error && curMessage != null) {
						client.sendMessage(curMessage);
						shouldFlush = true;
					}
					// flush only once the queue has been drained
					if (!terminate && !error && shouldFlush && messageQueueOut.isEmpty()) {
						client.flush();
						shouldFlush = false;
					}
				}
			} catch (Exception e) {
				try {
					client.close();
				} catch (Exception ex) {
				}
			}
		}
	}
}
