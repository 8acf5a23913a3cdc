/*
 * Represents one entry of the UI list as a flat record whose level gives its depth, and builds
 * such records from an XML document. parse walks the direct children of the root element and makes
 * one record per UINode element from its attributes. It then fills the display options from
 * Property elements below that UINode. The result bundles the nodes with the root's Guid attribute
 * and a locale taken only from the first UINode.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;
import com.brivilio.qwframework.serialization.QWSerializerNonSerializable;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class QWHAUIClientNodeFlat {
	public final static int DEV_UNKNOWN = 0;
	public final static int DEV_DIMMER = 1;
	public final static int DEV_SWITCH = 2;
	public final static int DEV_THERMOSTAT = 3;
	public final static int DEV_SCENE = 5;
	
	/**
	 * The field order numbers run level 1, displayName 2, applianceID 3, deviceType 4, which
	 * differs from the declaration order; the fields marked non-serializable are filled only by
	 * parse.
	 */
	@QWSerializerFieldOrder(1)
	private int level;
	
	@QWSerializerFieldOrder(2)
	private String displayName;
	
	@QWSerializerFieldOrder(4)
	private int deviceType;
	
	
	@QWSerializerNonSerializable
	String onText = null;
	@QWSerializerNonSerializable
	String offText = null;
	@QWSerializerNonSerializable
	boolean reverseFeedback = false;
	@QWSerializerNonSerializable
	boolean reverseControl = false;
	@QWSerializerNonSerializable
	boolean ignoreFeedback = false;
	/**
	 * onLevel and rampRate stay -1 unless a Property gives a value in range.
	 */
	@QWSerializerNonSerializable
	int onLevel = -1;
	@QWSerializerNonSerializable
	int rampRate = -1;

	
	@QWSerializerFieldOrder(3)
	private int applianceID;
	
	public QWHAUIClientNodeFlat() {}
	
	public QWHAUIClientNodeFlat(int level, String displayName,int deviceType, int applianceID) {
		this.level = level;
		this.displayName = displayName;
		this.deviceType = deviceType;
		this.applianceID = applianceID;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public int getApplianceID() {
		return this.applianceID;
	}
	
	public int getDeviceType() {
		return this.deviceType;
	}
	
	private final static String ATTR_DISPLAY_NAME = "DisplayName";
	private final static String ATTR_LEVEL = "Level";
	private final static String ATTR_APPLIANCE_ID = "ID";
	private final static String ATTR_DEVICE_TYPE = "Type";
	private final static String ATTR_GUID = "Guid";
	private final static String ELE_UI_NODE = "UINode";
	private final static String ELE_PROPERTY = "Property";	
	private final static String ATTR_PROPERTY_NAME = "Name";
	private final static String ATTR_PROPERTY_VALUE = "Value";
	/**
	 * Carries the parse outcome back to QWHASettings, which copies its three fields.
	 */
	final static class ParseResult {
		ParseResult(String guid, QWHAUIClientNodeFlat[] nodes, String locale) {
			this.guid = guid;
			this.locale = locale;
			this.nodes = nodes;
		}
		
		String guid;
		String locale;
		QWHAUIClientNodeFlat[] nodes;
	}
	public static ParseResult parse(Document dom) {
		Element root = dom.getDocumentElement();
		ArrayList<QWHAUIClientNodeFlat> l = new ArrayList<QWHAUIClientNodeFlat>();
		Node cur = root.getFirstChild();
		
		// getAttribute returns an empty string when an attribute is absent, so a root without Guid
		// yields an empty guid, not null.
		String guid = root.getAttribute(ATTR_GUID);
		String locale = null;
		// Counts UINode elements so that only the first one may set the locale.
		int curIndex=0;
		while(cur!=null) {
			// Text, comment and other non-element children are skipped, and only direct children
			// of the root are visited.
			if(cur.getNodeType() == Node.ELEMENT_NODE) {
				Element curElement = (Element)cur;
				if(cur.getNodeName().equals(ELE_UI_NODE)) {
					// We have a node, extract the attributes
					
					int level = Integer.parseInt(curElement.getAttribute(ATTR_LEVEL));
					String	displayName = curElement.getAttribute(ATTR_DISPLAY_NAME); 
					// A missing or non-numeric Level, ID or Type attribute makes parseInt throw,
					// which aborts the whole parse.
					int applianceID = Integer.parseInt(curElement.getAttribute(ATTR_APPLIANCE_ID));
					int deviceType = Integer.parseInt(curElement.getAttribute(ATTR_DEVICE_TYPE));
					
					QWHAUIClientNodeFlat curNodeFlat = new QWHAUIClientNodeFlat(level, displayName,deviceType, applianceID);
					
					// Now check for property elements
					NodeList nlProps = curElement.getElementsByTagName(ELE_PROPERTY);
					// getElementsByTagName searches all descendants, so Property elements nested
					// at any depth under this UINode are applied; a later duplicate name
					// overwrites an earlier one.
					for(int i=0; i<nlProps.getLength(); i++) {
						Element curPE = (Element)nlProps.item(i);
						String curPValue;
						String curPName;
						curPName = curPE.getAttribute(ATTR_PROPERTY_NAME);
						curPValue = curPE.getAttribute(ATTR_PROPERTY_VALUE);
						
						if("ReverseFeedback".equals(curPName)) {
							// Only the exact lower-case string "true" sets a flag; any other value
							// clears it.
							curNodeFlat.reverseFeedback = ("true".equals(curPValue));
						} else if("IgnoreFeedback".equals(curPName)) {
							curNodeFlat.ignoreFeedback = ("true".equals(curPValue));
						} else if("ReverseControl".equals(curPName)) {
							curNodeFlat.reverseControl = ("true".equals(curPValue));
						} else if("OnLevel".equals(curPName)) {
							try{ 
								curNodeFlat.onLevel = Integer.parseInt(curPValue);
								// Values outside 0 to 255 fall back to -1; a non-numeric value
								// throws before assignment and leaves the previous value.
								if(curNodeFlat.onLevel<0||curNodeFlat.onLevel>255)
									curNodeFlat.onLevel=-1;
							}catch(Exception e) {
							}
						}else if("RampRate".equals(curPName)) {
							try {
								curNodeFlat.rampRate = Integer.parseInt(curPValue);
								// RampRate accepts 0 to 31 with the same fallback to -1.
								if(curNodeFlat.rampRate<0||curNodeFlat.rampRate>31)
									curNodeFlat.rampRate = -1;	
							}catch(Exception e) {
							}
						}else if("OnText".equals(curPName)) {
							// An empty text is stored as null, and so is an absent Value
							// attribute, because getAttribute returns an empty string for it.
							if(curPValue!=null&&curPValue.length()==0) 
								curPValue = null;
							curNodeFlat.onText = curPValue;
						}else if("OffText".equals(curPName)) {
							if(curPValue!=null&&curPValue.length()==0)
								curPValue = null;
							curNodeFlat.offText = curPValue;
						}
						else if(curIndex == 0 && "Locale".equals(curPName)) {
							if(curPValue!=null&&curPValue.length()==0)
								curPValue = null;
							locale = curPValue;
						}
					}
					curIndex++;
					
					l.add(curNodeFlat);
				} 
			}
			cur = cur.getNextSibling();
		}
		// Copies the list into an array in document order.
		QWHAUIClientNodeFlat[] ret = new QWHAUIClientNodeFlat[l.size()];
		for(int i=0;i<l.size();i++) {
			ret[i]=l.get(i);
		}
		return new ParseResult(guid, ret, locale);
	}
}
