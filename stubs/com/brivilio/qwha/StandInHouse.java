// Stand-in for the home-automation server, which can't be had here: the house it commands. It
// keeps the appliances of its UI files and answers the app's requests from that state.
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

final class StandInHouse
{
	private final Map<String, byte[]> uis = new TreeMap<String, byte[]>();
	private final Map<Integer, Integer> types = new TreeMap<Integer, Integer>();
	private final Map<Integer, byte[]> states = new TreeMap<Integer, byte[]>();
	private final String user;
	private final String password;
	private final byte[] key;

	/**
	 * Reads every *.xml file of uiDir as a UI named after the file; each appliance starts off
	 * (a thermostat at 72 F, cooling at 76 and heating at 68, mode off).
	 */
	StandInHouse(File uiDir, String user, String password, byte[] key) throws Exception
	{
		this.user = user;
		this.password = password;
		this.key = key;
		File[] files = uiDir.listFiles();
		if (files == null) {
			throw new IllegalArgumentException("No UI folder: " + uiDir);
		}
		for (File f : files) {
			if (f.getName().endsWith(".xml")) {
				byte[] xml = Files.readAllBytes(f.toPath());
				uis.put(f.getName().substring(0, f.getName().length() - 4), xml);
				for (QWHAUIClientNodeFlat n : parse(xml).nodes) {
					if (n.getApplianceID() >= 0 && !types.containsKey(n.getApplianceID())) {
						types.put(n.getApplianceID(), n.getDeviceType());
						states.put(n.getApplianceID(), n.getDeviceType() == QWHAUIClientNodeFlat.DEV_THERMOSTAT ? new byte[] {(byte) 144, (byte) 152, (byte) 136, 0, 0, 0}
								: new byte[n.getDeviceType() == QWHAUIClientNodeFlat.DEV_SCENE ? 0 : 1]);
					}
				}
			}
		}
	}

	private static QWHAUIClientNodeFlat.ParseResult parse(byte[] xml) throws Exception
	{
		return QWHAUIClientNodeFlat.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)));
	}

	boolean authenticates(String user, String password)
	{
		return this.user.equals(user) && this.password.equals(password);
	}

	/**
	 * Dimmers and switches keep byte 0 as their level; a thermostat takes six bytes as its new
	 * state, or one byte as its new mode; a scene keeps nothing.
	 */
	synchronized void apply(int applianceID, byte[] data)
	{
		byte[] state = states.get(applianceID);
		if (state == null || data == null) {
			return;
		}
		if (types.get(applianceID) == 3) {
			if (data.length == 6) {
				states.put(applianceID, data.clone());
			} else if (data.length == 1) {
				state[5] = data[0];
			}
		} else if (state.length > 0 && data.length > 0) {
			state[0] = data[0];
		}
	}

	synchronized byte[] getState(int applianceID)
	{
		return states.get(applianceID).clone();
	}

	private synchronized List<QWRemoteMessage> statusUpdates(int[] ids)
	{
		List<QWRemoteMessage> ret = new ArrayList<QWRemoteMessage>();
		for (int id : ids == null ? new int[0] : ids) {
			if (states.containsKey(id)) {
				ret.add(new MSGRemoteQWHACtrlStatusUpdate(states.get(id).clone(), id, 3));
			}
		}
		return ret;
	}

	/**
	 * One client connection: it remembers the appliances the client tracks.
	 */
	final class Client
	{
		private int[] tracked;

		List<QWRemoteMessage> handle(QWRemoteMessage m) throws Exception
		{
			switch (m.getMsgType()) {
			case MessageTypes.MSGRemoteQWHACtrlGetUINames:
				return Arrays.<QWRemoteMessage>asList(build(MSGRemoteQWHACtrlGetUINamesResponse.class,
						"names", uis.keySet().toArray(new String[0])));
			case MessageTypes.MSGRemoteQWHACtrlGetUI2:
				return Arrays.<QWRemoteMessage>asList(build(MSGRemoteQWHACtrlGetUI2Response.class,
						"data", uis.get(field(m, "name"))));
			case MessageTypes.MSGRemoteQWHACtrlGetUI:
				byte[] xml = uis.get(field(m, "name"));
				QWHAUIClientNodeFlat.ParseResult ui = xml == null ? null : parse(xml);
				return Arrays.<QWRemoteMessage>asList(build(MSGRemoteQWHACtrlGetUIResponse.class,
						"nodes", ui == null ? null : ui.nodes, "guid", ui == null ? null : ui.guid));
			case MessageTypes.MSGRemoteQWHAAESKeyReq:
				boolean known = authenticates((String) field(m, "user"), (String) field(m, "password"));
				return Arrays.<QWRemoteMessage>asList(build(MSGRemoteQWHAAESKeyResp.class, "key", known ? key.clone() : null));
			case MessageTypes.MSGRemoteQWHACtrlTrack:
				tracked = ((MSGRemoteQWHACtrlTrack) m).getApplianceList();
				return statusUpdates(tracked);
			case MessageTypes.MSGRemoteQWHACtrlRefresh:
				return statusUpdates(((MSGRemoteQWHACtrlRefresh) m).getApplianceList());
			case MessageTypes.MSGRemoteQWHACtrlRefreshAll:
				return statusUpdates(tracked);
			case MessageTypes.MSGRemoteQWHACtrlReset:
				int id = (Integer) field(m, "applianceID");
				apply(id, ((MSGRemoteQWHACtrlReset) m).getDeviceStatus());
				return statusUpdates(new int[] {id});
			default:
				return new ArrayList<QWRemoteMessage>();
			}
		}
	}

	/**
	 * Reads a field of a message; the app's messages give only the client's side of them.
	 */
	static Object field(Object message, String name) throws ReflectiveOperationException
	{
		Field f = message.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(message);
	}

	/**
	 * Makes a message and sets its fields, given as name, value, name, value...
	 */
	static <T> T build(Class<T> type, Object... namesAndValues) throws ReflectiveOperationException
	{
		Constructor<T> c = type.getDeclaredConstructor();
		c.setAccessible(true);
		T ret = c.newInstance();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Field f = type.getDeclaredField((String) namesAndValues[i]);
			f.setAccessible(true);
			f.set(ret, namesAndValues[i + 1]);
		}
		return ret;
	}
}
