/*
 * Builds a tree form of the UI list from the flat records by their levels. fromFlat makes the
 * first record the root, and childrenFromFlat consumes the rest in order through a cursor shared
 * in FlatDataExpandData. Records with a non-negative appliance ID become leaves, and the others
 * become folders that recurse one level deeper. Each node copies the display options of its
 * record.
 */
package com.brivilio.qwha;

import java.util.ArrayList;

final class QWHAUINode {
	private QWHAUINode parent;
	private String displayName;
	private int applianceID;
	private int deviceType;
	private ArrayList<QWHAUINode> children;
	String onText = null;
	String offText = null;
	boolean reverseFeedback = false;
	boolean reverseControl = false;
	boolean ignoreFeedback = false;
	int onLevel = -1;
	int rampRate = -1;
	
	/**
	 * Folder constructor: applianceID and deviceType are set to -1.
	 */
	public QWHAUINode(QWHAUINode parent, String folderName, QWHAUIClientNodeFlat flat) {
		this.parent = parent;
		this.displayName = folderName;
		this.applianceID = -1;
		this.deviceType = -1;
		onText = flat.onText;
		offText = flat.offText;
		reverseFeedback = flat.reverseFeedback;
		reverseControl = flat.reverseControl;
		ignoreFeedback = flat.ignoreFeedback;
		onLevel = flat.onLevel;
		rampRate = flat.rampRate;
	}
	
	public QWHAUINode(QWHAUINode parent, String displayName, int applianceID, int deviceType, QWHAUIClientNodeFlat flat) {
		this.parent = parent;
		this.displayName = displayName;
		this.applianceID = applianceID;
		this.deviceType = deviceType;
		onText = flat.onText;
		offText = flat.offText;
		reverseFeedback = flat.reverseFeedback;
		reverseControl = flat.reverseControl;
		ignoreFeedback = flat.ignoreFeedback;
		onLevel = flat.onLevel;
		rampRate = flat.rampRate;
	}
	
	public QWHAUINode getParent() {
		return this.parent;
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

	/**
	 * The child list is created on first access, so callers never receive null.
	 */
	public ArrayList<QWHAUINode> getChildren() {
		if(this.children==null)
			this.children = new ArrayList<QWHAUINode>();
		return this.children;
	}
	
	final static class FlatDataExpandData {
		public QWHAUIClientNodeFlat data[];
		/**
		 * Index of the next record to consume; recursive calls advance it so the caller resumes
		 * after a folder's contents.
		 */
		public int nextIndex;
		public FlatDataExpandData(QWHAUIClientNodeFlat data[], int nextIndex) {
			this.data = data;
			this.nextIndex = nextIndex;
		}
	}
	
	/**
	 * Adds consecutive records whose level is parentLevel + 1 and stops at the first other level.
	 * Example with (level, ID) records (0,-1),(1,-1),(2,5),(1,6): the root recurses into the
	 * level-1 folder, which takes the level-2 device and stops at the level-1 record, which the
	 * root then adds as its own leaf.
	 */
	void childrenFromFlat(int parentLevel, FlatDataExpandData expandData) {
		while(expandData.nextIndex<expandData.data.length) {
			if(expandData.data[expandData.nextIndex].getApplianceID()>=0) {
				if(expandData.data[expandData.nextIndex].getLevel()==parentLevel+1) {
					QWHAUINode n = new QWHAUINode(this, expandData.data[expandData.nextIndex].getDisplayName(), expandData.data[expandData.nextIndex].getApplianceID(), expandData.data[expandData.nextIndex].getDeviceType(), expandData.data[expandData.nextIndex]);
					this.getChildren().add(n);
					expandData.nextIndex++;
				}else {
					// The assertion requires a device at this point to be no deeper than
					// parentLevel; with assertions off, the loop stops and the remaining records
					// are left unconsumed.
					assert(expandData.data[expandData.nextIndex].getLevel() <= parentLevel);
					break;
				}
			}else {
				if(expandData.data[expandData.nextIndex].getLevel()==parentLevel+1) {
					QWHAUINode nextLevel = new QWHAUINode(this, expandData.data[expandData.nextIndex].getDisplayName(), expandData.data[expandData.nextIndex]);
					this.getChildren().add(nextLevel);
					expandData.nextIndex++;
					nextLevel.childrenFromFlat(parentLevel+1, expandData);
				}
				else {
					break;
				}
			}
		}
	}
	
	/**
	 * Needs at least one record, since data[0] becomes the root folder whatever its appliance ID;
	 * children start at index 1.
	 */
	static QWHAUINode fromFlat(QWHAUIClientNodeFlat data[]) {
		QWHAUINode ret = new QWHAUINode(null, data[0].getDisplayName(), data[0]);
		ret.childrenFromFlat(data[0].getLevel(),new QWHAUINode.FlatDataExpandData(data,1));
		return ret;
	}

}
