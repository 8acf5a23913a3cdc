/*
 * Holds the client's connection settings and the stored UI layout, and loads both as soon as it is
 * constructed. Connection fields live in a SharedPreferences file. The UI list is read from an XML
 * file when that file exists, and otherwise from an older length-prefixed binary file. Saving one
 * format deletes the other file, so readUI sees whichever was written last. The guid and locale
 * fields come from parsed UI data, and updateLocale applies that locale to the activity's
 * resources once the ports are valid and a UI is loaded.
 */
package com.brivilio.qwha;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.brivilio.qwframework.Version;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class QWHASettings {

	public static final Version VERSION = new Version(1,7,13,720);
	public static final Version UI_2_VERSION = new Version(1,0,12,210);
	
	/**
	 * FILENAME holds the older binary layout and FILENAME2 the raw XML layout; each save deletes
	 * the other file, so at most one of them is left.
	 */
	private static final String FILENAME = "DefaultUI";
	private static final String FILENAME2 = "DefaultUI.2";
	private static final String PREFS_NAME = "QWHAConfig";
	
	public QWHAUIClientNodeFlat[] ui;
	public QWHAClientActivity context;
	public String host;
	public int portSSL;
	public int portAES;
	public String user;
	public String password;
	/**
	 * Either exactly 32 bytes or null; load and updateConfig drop a key of any other length.
	 */
	public byte[] key;
	/**
	 * Set from the parsed UI data and used as the prefix of the thermostat preference file names,
	 * so those calls depend on a UI having been read or updated first.
	 */
	public String guid;
	public String locale;
	
	/**
	 * Reads preferences and the UI file right away, so the activity's Context must already be
	 * usable when this runs.
	 */
	public QWHASettings(QWHAClientActivity context) {
		this.context = context;
		load();
	}
	
	/**
	 * Returns the UI entries and also sets fields as side effects: the XML form sets guid and
	 * locale, the binary form sets only guid. A missing file, a parse error or an oversized name
	 * ends in an exception, which load turns into a null ui.
	 */
	private QWHAUIClientNodeFlat[] readUI() throws IOException {
		File file = context.getFileStreamPath(FILENAME2);
		if (file.exists()) {
			FileInputStream s = context.openFileInput(FILENAME2);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch(ParserConfigurationException ex) {
			}
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				Document dom = builder.parse(s);
				s.close();
				QWHAUIClientNodeFlat.ParseResult r = QWHAUIClientNodeFlat.parse(dom);	
				this.guid = r.guid;
				this.locale = r.locale;
				return r.nodes;
			} catch(Exception ex) {
				s.close();
				// Any parser or conversion failure is reported as an IOException after the stream
				// is closed.
				throw new IOException(ex.getLocalizedMessage());
			}
		}
		else {
			// Try an import of the obsolete format
			FileInputStream s = context.openFileInput(FILENAME);
			ArrayList<QWHAUIClientNodeFlat> ret = new ArrayList<QWHAUIClientNodeFlat>();
			// Binary layout: a 4-byte big-endian guid length and the guid bytes, then for each
			// entry its level, name length, name bytes, device type and appliance ID, with each
			// int as 4 big-endian bytes.
			ByteBuffer buffer = ByteBuffer.allocate(4);
			
			// The mark sits at position 0, so each reset rewinds the buffer before bytes are
			// copied into its backing array and again before getInt reads them.
			buffer.mark();
			buffer.reset();
			s.read(buffer.array(),0,4);
			buffer.reset();
			int guidLength = buffer.getInt();
			byte[] guidB = new byte[guidLength];
			s.read(guidB);
			guid = new String(guidB);
		
			// Records are read until the stream reports no bytes left.
			while(s.available() > 0) {
				buffer.reset();
				s.read(buffer.array(),0,4);
				buffer.reset();
				int level = buffer.getInt();
			
				buffer.reset();
				s.read(buffer.array(),0,4);
				buffer.reset();
				int length = buffer.getInt();
				// Names longer than 1024 bytes are rejected as a corrupt stream before any array
				// is allocated for them.
				if(length>1024) {
					s.close();
					throw new IOException("Invalid stream.");
				}
				byte[] b = new byte[length];
				s.read(b);
				String displayName = new String(b);
				
				buffer.reset();
				s.read(buffer.array(),0,4);
				buffer.reset();
				int deviceType = buffer.getInt();
				
				buffer.reset();
				s.read(buffer.array(),0,4);
				buffer.reset();
				int applianceID = buffer.getInt();
				
				ret.add(new QWHAUIClientNodeFlat(level, displayName,deviceType, applianceID));
			}
		
			s.close();
			return ret.toArray(new QWHAUIClientNodeFlat[ret.size()]);
		}
	}

	/**
	 * Missing preferences come back as null strings and -1 ports, which isValid and isPost1_7 then
	 * report as unset.
	 */
	private void load() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,0);
		host = settings.getString("host", null);
		portSSL = settings.getInt("port",-1);
		portAES = settings.getInt("portAES",-1);
		user = settings.getString("user", null);
		password = settings.getString("password", null);
		String keyString = settings.getString("key",null);
		if(keyString!=null) {
			try {
				// A stored key of 64 hex characters gives 32 bytes; an odd-length string throws
				// inside the conversion and, like a wrong length, leaves key null.
				key = hexStringToByteArray(keyString);
				if(key.length!=32)
					key=null;
			} catch (Exception e) {
				key=null;
			}
		}
		try {
			// Any failure while reading the UI, including a missing file, leaves ui null rather
			// than failing construction.
			ui = readUI();
		}catch(Exception ex) {
			ui = null;
		}

		updateLocale();
	}
	
	/**
	 * A port counts as set only in the range 1 to 65534, so the -1 default is invalid.
	 */
	public boolean isValid() {
		return (portSSL>0&&portSSL<65535);
	}
	
	/**
	 * Applies the same range test to the AES port, so a stored -1 means no second port was
	 * configured.
	 */
	public boolean isPost1_7() {
		return (portAES>0&&portAES<65535);
	}
	
	/**
	 * Writes the entries in the binary layout that readUI's fallback branch reads, after deleting
	 * the XML file so that readUI takes that branch. It reads this.guid, so guid must be set
	 * first.
	 */
	private void saveUI(QWHAUIClientNodeFlat[] ui) throws IOException {
		try {
			context.deleteFile(FILENAME2);
		} catch(Exception ex) {
		}
		FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		fos.getChannel().position(0);

		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.mark();
		
		byte[] guidData = guid.getBytes();
		// putInt moves the position to 4 while array() returns all four bytes; reset puts it back
		// to 0 so the next putInt writes from the start instead of overflowing.
		fos.write(buffer.putInt(guidData.length).array());
		buffer.reset();
		fos.write(guidData);
		
		for(int i=0;i<ui.length;i++) {
			QWHAUIClientNodeFlat cur = ui[i];
			
			fos.write(buffer.putInt(cur.getLevel()).array());
			buffer.reset();
			
			byte[] nameData = cur.getDisplayName().getBytes();
			fos.write(buffer.putInt(nameData.length).array());
			buffer.reset();
			fos.write(nameData);

			fos.write(buffer.putInt(cur.getDeviceType()).array());
			buffer.reset();
			
			fos.write(buffer.putInt(cur.getApplianceID()).array());
			buffer.reset();
		}
		// Cuts the file at the last written byte so nothing from a longer earlier file remains.
		fos.getChannel().truncate(fos.getChannel().position());
		fos.close();
	}

	/**
	 * Stores the XML bytes unchanged and removes the binary file, so the next readUI parses this
	 * XML.
	 */
	private void saveUI(byte[] s) throws IOException {
		try {
			context.deleteFile(FILENAME);
		} catch(Exception ex) {
			
		}
		FileOutputStream fos = context.openFileOutput(FILENAME2, Context.MODE_PRIVATE);
		fos.getChannel().position(0);
		fos.write(s);
		fos.getChannel().truncate(fos.getChannel().position());
		fos.close();	
	}

	/**
	 * Replaces all connection fields and writes them to preferences; a key that is not 32 bytes is
	 * kept in memory as null.
	 */
	public void updateConfig(String host, int portSSL,int portAES, String user, String password, byte[] key) {
		this.host = host;
		this.portSSL = portSSL;
		this.portAES = portAES;
		this.user = user;
		this.password = password;
		this.key = key;
		if(this.key!=null&&this.key.length!=32)
			this.key=null;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putString("host", host);
		  editor.putInt("port", portSSL);
		  editor.putInt("portAES", portAES);
		  editor.putString("user", user);
		  editor.putString("password", password);
		  // Without a key nothing is written under "key", so a key saved earlier stays in
		  // preferences and is read back by the next load.
		  if(this.key!=null)
			  editor.putString("key", byteArrayToHexString(this.key));
		  // commit writes synchronously, so the values are stored when this returns.
		  editor.commit();
	}
	
	/**
	 * Parses the XML before touching any field, so malformed input throws and leaves guid, locale,
	 * ui and the stored file as they were.
	 */
	public void updateUI(byte[] s) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations where the parser supports it
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch(ParserConfigurationException ex) {
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom = builder.parse(new ByteArrayInputStream(s));
		QWHAUIClientNodeFlat.ParseResult r = QWHAUIClientNodeFlat.parse(dom);	
		this.guid = r.guid;
		this.locale = r.locale;
		this.ui = r.nodes;
		// The bytes are saved only after a successful parse, and then the new locale is applied.
		this.saveUI(s);
		updateLocale();
	}
	
	public void updateUI(QWHAUIClientNodeFlat[] ui, String guid) throws IOException {
		// saveUI writes this.guid, so it is set first.
		this.guid = guid;
		// ui is assigned only after the write succeeds; a failed write still leaves the new guid
		// in place.
		this.saveUI(ui);
		this.ui = ui;
	}
	
	/**
	 * Switches the app's resource locale to the one named in the UI data when it differs from the
	 * default. Matching uses Locale.toString, so a value such as de_DE must equal an available
	 * locale's string exactly; no match or an exception leaves the configuration unchanged.
	 */
	private void updateLocale() {
		// Nothing is applied until valid ports and a loaded UI exist.
		if(!isValid()||this.ui == null)
			return;
		if(locale!=null&&(!Locale.getDefault().toString().equals(locale))) {
			// We need to find the locale that matches
			Locale[] availableLocales = Locale.getAvailableLocales();
			Locale matched = null;
			for(Locale cur : availableLocales) {
				if(cur.toString().equals(locale)) {
					matched = cur;
					break;
				}
			}
			if(matched!=null) {
				try {
					Configuration config = new Configuration(); 			
					config.locale = matched; 
					context.getBaseContext().getResources().updateConfiguration(config, context.getBaseContext().getResources().getDisplayMetrics());
				}catch(Exception e) {
					return;
				}
			}
		}
	}
	
	/**
	 * Two hex digits form each byte: "1F" gives (1 << 4) + 15 = 31. An odd length throws when the
	 * missing last digit is read.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	final protected static char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	/**
	 * Each byte is masked to 0..255 and split into high and low nibbles, so 0x1F becomes "1F"; the
	 * output is upper-case and twice the input length.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Maps each byte to one char by sign extension, so byte 0x80 (-128) becomes char 0xFF80;
	 * stringToBytes casts back to the low byte, so the pair round-trips any byte array through a
	 * preference string.
	 */
	private static String bytesToString(byte[] data) {
		StringBuilder b = new StringBuilder();
		for(byte cur : data) {
			b.append((char)cur);
		}
		return b.toString();
	}
	
	/**
	 * A null string, meaning no stored value, gives null rather than an empty array.
	 */
	private static byte[] stringToBytes(String s) {
		byte[] ret = null;
		if(s == null)
			return null;
		ret = new byte[s.length()];
		for(int i=0;i<s.length();i++)
			ret[i]=(byte)s.charAt(i);
		return ret;
	}

	/**
	 * Stores one byte array per mode in a preference file named from guid and applianceID;
	 * appliance 7 uses a file ending in _thermo_7, and mode 2 uses the key "2".
	 */
	public void saveThermostat(int applianceID, int mode, byte thermo[]) {
		String fileName = this.guid + "_thermo_" + applianceID;
		SharedPreferences settings = context.getSharedPreferences(fileName, 0);
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putString(Integer.toString(mode), bytesToString(thermo));
		  editor.commit();
	}

	/**
	 * Returns null when nothing was saved for this appliance and mode.
	 */
	public byte[] getThermostat(int applianceID, int mode) {
		String fileName = this.guid + "_thermo_" + applianceID;
		SharedPreferences settings = context.getSharedPreferences(fileName, 0);
		String key = Integer.toString(mode);
		String value = settings.getString(key, null);
		return stringToBytes(value);
	}
}
