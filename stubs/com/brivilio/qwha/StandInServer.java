// Stand-in for the home-automation server, which can't be had here: it speaks the app's three
// services (raw "Control", TLS "RemoteCtrl" and the AES control port) over StandInHouse.
package com.brivilio.qwha;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.communication.QWRemoteServiceActivator;
import com.brivilio.qwframework.communication.QWRemoteServiceHub;
import com.brivilio.qwframework.communication.QWRemoteServiceListenerSocket;
import com.brivilio.qwframework.communication.QWRemoteServiceSession;
import com.brivilio.qwframework.communication.QWRemoteServiceStatus;
import com.brivilio.qwframework.io.BlockingReader;
import com.brivilio.qwframework.qwremote.QWRemoteChannel;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.qwremote.QWRemoteRawSession;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginRequest;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginResponse;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHALoginReq;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHALoginResp;
import com.brivilio.qwframework.serialization.QWObjectSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Settings, each key=value, all optional: bind (127.0.0.1), controlPort (9000), tlsPort (9001),
 * aesPort (9002), user (admin), password (admin), key (64 hex digits), version (1.7.13.720),
 * uiDir (stubs/ui), keystore (stubs/standin.p12) and keystorePassword (standin).
 */
public final class StandInServer
{
	private static final String SERVICE_CONTROL = "Control";
	private static final String SERVICE_CONTROL_1_7 = "RemoteCtrl";

	final StandInHouse house;
	private final Map<String, String> settings;
	private final Version version;
	private final byte[] key;
	private final SecureRandom random = new SecureRandom();
	private final List<Socket> connections = new ArrayList<Socket>();
	private QWRemoteServiceHub hub;
	private ServerSocket tlsSocket;
	private ServerSocket aesSocket;

	public StandInServer(Map<String, String> settings) throws Exception
	{
		this.settings = settings;
		this.version = new Version(setting("version", "1.7.13.720"));
		this.key = QWHASettings.hexStringToByteArray(setting("key", "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F"));
		this.house = new StandInHouse(new File(setting("uiDir", "stubs/ui")), setting("user", "admin"), setting("password", "admin"), key);
	}

	private String setting(String name, String defaultValue)
	{
		String ret = settings.get(name);
		return ret == null ? defaultValue : ret;
	}

	private int port(String name, String defaultValue)
	{
		return Integer.parseInt(setting(name, defaultValue));
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> settings = new HashMap<String, String>();
		for (String arg : args) {
			settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		StandInServer server = new StandInServer(settings);
		server.start();
		System.out.println(String.format("Stand-in server on %s: control %d, TLS %d, AES %d.", server.setting("bind", "127.0.0.1"),
				server.port("controlPort", "9000"), server.tlsSocket.getLocalPort(), server.aesSocket.getLocalPort()));
	}

	public void start() throws Exception
	{
		InetAddress address = InetAddress.getByName(setting("bind", "127.0.0.1"));
		hub = new QWRemoteServiceHub(new QWRemoteServiceListenerSocket(new InetSocketAddress(address, port("controlPort", "9000"))));
		hub.registerService(SERVICE_CONTROL, new ControlActivator());
		hub.start();

		char[] password = setting("keystorePassword", "standin").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream s = new FileInputStream(setting("keystore", "stubs/standin.p12"))) {
			ks.load(s, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		tlsSocket = tls.getServerSocketFactory().createServerSocket(port("tlsPort", "9001"), 50, address);
		aesSocket = new ServerSocket(port("aesPort", "9002"), 50, address);
		accept(tlsSocket, true);
		accept(aesSocket, false);
	}

	public void stop()
	{
		try {
			tlsSocket.close();
			aesSocket.close();
		} catch (IOException e) {
		}
		synchronized (connections) {
			for (Socket s : connections) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
		hub.stop();
	}

	private void accept(final ServerSocket server, final boolean tls)
	{
		new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						synchronized (connections) {
							connections.add(s);
						}
						new Thread(new Runnable() {
							public void run() {
								try {
									if (tls) {
										serveTls(s);
									} else {
										serveAes(s);
									}
								} catch (Exception e) {
									// the client went away, or sent what this server does not accept
								} finally {
									try {
										s.close();
									} catch (IOException e) {
									}
								}
							}
						}).start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}).start();
	}

	/**
	 * The login status of the 1.7 services: 1 accepted, 12 an unknown service, 2 a wrong user or
	 * password.
	 */
	private MSGRemoteQWHALoginResp login(QWRemoteMessage m) throws Exception
	{
		if (!(m instanceof MSGRemoteQWHALoginReq)) {
			throw new IOException("Login expected.");
		}
		int status = MSGRemoteQWHALoginResp.S_LOGON_ACCEPTED;
		if (!SERVICE_CONTROL_1_7.equals(StandInHouse.field(m, "service"))) {
			status = MSGRemoteQWHALoginResp.S_LOGON_REJ_SERVICE;
		} else if (!house.authenticates((String) StandInHouse.field(m, "user"), (String) StandInHouse.field(m, "password"))) {
			status = 2;
		}
		return StandInHouse.build(MSGRemoteQWHALoginResp.class, "serviceVersion", version, "statusCode", status);
	}

	private static QWRemoteMessage decode(InputStream s) throws IOException
	{
		byte[] type = new byte[4];
		BlockingReader.read(s, type, 0, 4);
		QWObjectSerializer serializer = MessageTypes.MESSAGE_MANAGER.getSerializer(QWBitConverter.toInt(type, 0));
		if (serializer == null) {
			throw new IOException("Unknown message type " + QWBitConverter.toInt(type, 0));
		}
		return (QWRemoteMessage) serializer.deserialize(s);
	}

	private static void encode(QWRemoteMessage m, OutputStream s) throws IOException
	{
		byte[] type = new byte[4];
		QWBitConverter.copyBytes(m.getMsgType(), type, 0);
		s.write(type);
		MessageTypes.MESSAGE_MANAGER.getSerializer(m.getMsgType()).serialize(m, s);
	}

	private static byte[] readBytes(InputStream s, int length) throws IOException
	{
		byte[] ret = new byte[length];
		BlockingReader.read(s, ret, 0, length);
		return ret;
	}

	/**
	 * TLS frames: [int32 N = 4 + body length][int32 type][body].
	 */
	private void serveTls(Socket socket) throws Exception
	{
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		StandInHouse.Client client = house.new Client();
		boolean loggedIn = false;
		while (true) {
			QWRemoteMessage m = decode(new ByteArrayInputStream(readBytes(in, QWBitConverter.toInt(readBytes(in, 4), 0))));
			List<QWRemoteMessage> replies = new ArrayList<QWRemoteMessage>();
			if (!loggedIn) {
				MSGRemoteQWHALoginResp resp = login(m);
				replies.add(resp);
				loggedIn = resp.getStatusCode() == MSGRemoteQWHALoginResp.S_LOGON_ACCEPTED;
			} else {
				replies.addAll(client.handle(m));
			}
			for (QWRemoteMessage reply : replies) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.write(new byte[4]);
				encode(reply, frame);
				byte[] b = frame.toByteArray();
				QWBitConverter.copyBytes(b.length - 4, b, 0);
				out.write(b);
			}
			out.flush();
			if (!loggedIn) {
				return;
			}
		}
	}

	/**
	 * The client's plain pre-login frame is answered with 12 IV bytes; from then on both ways
	 * are the records that QWHACryptoCTXEnc and QWHACryptoCTXDec make and read.
	 */
	private void serveAes(Socket socket) throws Exception
	{
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		QWRemoteMessage preLogin = decode(new ByteArrayInputStream(readBytes(in, QWBitConverter.toInt(readBytes(in, 4), 0))));
		if (preLogin.getMsgType() != com.brivilio.qwframework.remotemessages.MessageTypes.MSGRemoteQWHAPreLogin) {
			return;
		}
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		out.write(iv);
		out.flush();
		QWHACryptoCTXEnc enc = new QWHACryptoCTXEnc(key, new byte[0], iv);
		QWHACryptoCTXDec dec = new QWHACryptoCTXDec(key, new byte[0], iv);
		StandInHouse.Client client = house.new Client();
		boolean loggedIn = false;
		while (true) {
			byte[] firstBlock = readBytes(in, 32);
			byte[] plain = new byte[16];
			int length = dec.decryptHeader(firstBlock, plain);
			int rest = length + 8 - 16;
			if (rest > 0) {
				plain = Arrays.copyOf(plain, rest + 16);
				dec.decrypt(firstBlock, readBytes(in, rest), plain);
			} else {
				dec.decrypt(firstBlock, null, plain);
			}
			ByteArrayInputStream messages = new ByteArrayInputStream(plain, 8, length);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(new byte[8]);
			boolean refused = false;
			while (messages.available() > 0) {
				QWRemoteMessage m = decode(messages);
				if (refused) {
					break;
				}
				if (!loggedIn) {
					MSGRemoteQWHALoginResp resp = login(m);
					encode(resp, reply);
					loggedIn = resp.getStatusCode() == MSGRemoteQWHALoginResp.S_LOGON_ACCEPTED;
					refused = !loggedIn;
					continue;
				}
				for (QWRemoteMessage r : client.handle(m)) {
					encode(r, reply);
				}
			}
			if (reply.size() > 8) {
				int payload = reply.size() - 8;
				byte[] data = Arrays.copyOf(reply.toByteArray(), Math.max(16, payload + 8));
				QWBitConverter.copyBytes(payload, data, 0);
				QWBitConverter.copyBytes(payload, data, 4);
				out.write(enc.encrypt(data, payload));
				out.flush();
			}
			if (refused) {
				return;
			}
		}
	}

	private final class ControlActivator extends QWRemoteServiceActivator
	{
		@Override
		public MSGCFLoginResponse authenticateLoginRequest(MSGCFLoginRequest loginReq)
		{
			if (house.authenticates(loginReq.getUser(), loginReq.getPassword())) {
				return new MSGCFLoginResponse(version, MSGCFLoginResponse.SUCCESS, "Welcome.");
			}
			return new MSGCFLoginResponse(version, MSGCFLoginResponse.INVALID_USER, "Invalid user or password.");
		}

		@Override
		public QWRemoteServiceSession createService(QWRemoteChannel channel, MSGCFLoginRequest loginReq)
		{
			return new ControlSession(channel, loginReq);
		}
	}

	/**
	 * The raw "Control" service after the hub's login: [int32 type][body] both ways.
	 */
	private final class ControlSession extends QWRemoteServiceSession
	{
		private final QWRemoteRawSession session;
		private final StandInHouse.Client client = house.new Client();
		private volatile QWRemoteServiceStatus status = QWRemoteServiceStatus.START_PENDING;

		ControlSession(QWRemoteChannel channel, MSGCFLoginRequest loginReq)
		{
			super(channel, loginReq);
			session = new QWRemoteRawSession(channel, MessageTypes.MESSAGE_MANAGER);
		}

		@Override
		public void start()
		{
			status = QWRemoteServiceStatus.RUNNING;
			try {
				while (true) {
					for (QWRemoteMessage reply : client.handle(readMessage())) {
						sendMessage(reply);
					}
				}
			} catch (Exception e) {
				// closed by the client or by stop()
			} finally {
				status = QWRemoteServiceStatus.STOPPED;
			}
		}

		@Override
		public void stop()
		{
			status = status == QWRemoteServiceStatus.RUNNING ? QWRemoteServiceStatus.STOP_PENDING : status;
			session.close();
		}

		@Override
		public QWRemoteServiceStatus getStatus()
		{
			return status;
		}

		@Override
		protected QWRemoteMessage readMessage()
		{
			try {
				return session.receive();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		protected void sendMessage(QWRemoteMessage msg)
		{
			try {
				session.send(msg);
				session.flush();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
