/*
 * Holds a group number, a separately set total and an ordered list of device nodes that starts
 * empty and grows only by appending.
 */
package com.talderia.lm.entities;

import com.talderia.lm.DeviceNode;

import java.util.ArrayList;
import java.util.List;

public class Group {

	/**
	 * Never computed from the node list, so it can differ from the list's size.
	 */
	private int total;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	private int groupNo;

	public int getGroupNo() {
		return groupNo;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	private List<DeviceNode> deviceNodes;
	
	public Group()
	{
		deviceNodes = new ArrayList<DeviceNode>();
	}
	
	public void addDeviceNode(DeviceNode dn) {
		deviceNodes.add(dn);
	}

	/**
	 * Returns the internal list itself, so a caller's edits change this group's nodes.
	 */
	public List<DeviceNode> getDeviceNodes() {
		return deviceNodes;
	}

}
