/*
 * Exposes device resources to a Leshan LwM2M client as one object instance, keeping each value in
 * a string field. Local code fills fields through the setters, a server changes two of them
 * through write and reads four through read. Calling send after a change lets listeners learn of
 * the new value, while execute accepts every call without acting.
 */
package com.talderia.m2m;

import java.util.Arrays;
import java.util.List;

import org.eclipse.leshan.client.resource.BaseInstanceEnabler;
import org.eclipse.leshan.core.model.ObjectModel;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.response.ExecuteResponse;
import org.eclipse.leshan.core.response.ReadResponse;
import org.eclipse.leshan.core.response.WriteResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M2MDevice extends BaseInstanceEnabler {

	private static final Logger LOG = LoggerFactory
			.getLogger(M2MDevice.class);
	
	private static final int REBOOT = 4;
	private static final int DEVICE_TYPE = 17;
	private static final int SOFTWARE_VERSION = 19;
	
	private static final int FAULT_RESET = 26247;
	private static final int OPT_SETTING = 26251;
	private static final int STATE = 26252;
	
	/**
	 * getAvailableResourceIds returns this list as is, so these six IDs are what the instance
	 * offers. REBOOT and FAULT_RESET are listed even though read hands them to the base class.
	 */
	private static final List<Integer> supportedResources =
			                                Arrays.asList(REBOOT,
	                                                      DEVICE_TYPE, 
	                                                      SOFTWARE_VERSION, 
	                                                      FAULT_RESET,
	                                                      OPT_SETTING,
	                                                      STATE);
	
	/**
	 * Each value starts as an empty string rather than null, so a read before any setter still has
	 * a value to return.
	 */
	private String reboot = "";
	private String deviceType = "";
	private String softwareVersion = "";
	
	private String faultReset = "";
	private String optSetting = "";
	private String state = "";
	
	
	/**
	 * @return the reboot
	 */
	public String getReboot() {
		return reboot;
	}



	/**
	 * @param reboot the reboot to set
	 */
	public void setReboot(String reboot) {
		this.reboot = reboot;
	}



	/**
	 * @return the faultReset
	 */
	public String getFaultReset() {
		return faultReset;
	}



	/**
	 * @param faultReset the faultReset to set
	 */
	public void setFaultReset(String faultReset) {
		this.faultReset = faultReset;
	}



	/**
	 * @return the optSetting
	 */
	public String getOptSetting() {
		return optSetting;
	}



	/**
	 * @param optSetting the optSetting to set
	 */
	public void setOptSetting(String optSetting) {
		this.optSetting = optSetting;
	}



	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}



	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}



	public void setDeviceType(String dt)
	{
		deviceType = dt;
	}
	
	public void setSoftwareVersion(String sv)
	{
		softwareVersion = sv;
	}
	
	@Override
	public ReadResponse read(int resourceid) {
		
		LOG.info("Read on Device Resource " + resourceid);
        // Only DEVICE_TYPE, SOFTWARE_VERSION, OPT_SETTING and STATE are answered here. Any other
        // ID, including REBOOT and FAULT_RESET, goes to the base class default.
        switch (resourceid) {
        case DEVICE_TYPE:
            return ReadResponse.success(resourceid, deviceType);
            
        case SOFTWARE_VERSION:
        	return ReadResponse.success(resourceid, softwareVersion);
        	
        case OPT_SETTING:
        	return ReadResponse.success(resourceid, optSetting);
        	
        case STATE:
        	return ReadResponse.success(resourceid, state);
        	
        default:
            return super.read(resourceid);
        }
	}
	
	
	@Override
	public ExecuteResponse execute(int resourceid, String params) {
		
		// Parameters are only printed when present. No resource is run, and success comes back for
		// any resource ID.
		if (params != null && params.length() != 0)
            System.out.println("\t params " + params);
        return ExecuteResponse.success();
		
	}
	
	@Override
	public WriteResponse write(int resourceid, LwM2mResource value) {
		
		switch (resourceid) {

        // A write to REBOOT gets a not-found response instead of going to the base class.
        case REBOOT:
            return WriteResponse.notFound();
            
        case FAULT_RESET:
        	// The cast expects a string value; a resource of another type throws
        	// ClassCastException here.
        	faultReset = (String) value.getValue();
        	return WriteResponse.success();
        	
        case OPT_SETTING:
        	optSetting = (String) value.getValue();
        	return WriteResponse.success();

        default:
            return super.write(resourceid, value);
        }
	}
	
	
	public void send(int resourceid)
	{
		// Call this after a setter changes a value, so listeners registered with the enabler learn
		// that this resource changed.
		fireResourcesChange(resourceid);
	}
	
	@Override
	public List<Integer> getAvailableResourceIds(ObjectModel model) {
        return supportedResources;
    }
}
