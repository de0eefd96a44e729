/*
 * Exposes an LwM2M object instance through Leshan whose eight resources are backed by public
 * string fields, with setters as well. read maps each supported resource id to its field, and
 * getAvailableResourceIds advertises the same fixed id list. Changing a field does not notify
 * anyone by itself: callers set the value and then call send with that resource id, which raises a
 * resource change through fireResourcesChange. Every field starts as an empty string, so a read
 * before any set returns "".
 */
package com.talderia.m2m;

import java.util.Arrays;
import java.util.List;

import org.eclipse.leshan.client.resource.BaseInstanceEnabler;
import org.eclipse.leshan.core.model.ObjectModel;
import org.eclipse.leshan.core.response.ExecuteResponse;
import org.eclipse.leshan.core.response.ReadResponse;

public class M2MOPTSensor extends BaseInstanceEnabler {

    private static final int SENSOR_VALUE = 5700;
    private static final int UNITS = 5701;
    private static final int APPLICATION_TYPE = 5750;
    
    private static final int ALARM_VALUE = 26241;
    private static final int ALARM_HIGH_VALUE = 26243;
    private static final int TR = 26244;
    private static final int OPT_FUNCTION = 26245;
    private static final int OPT_STATE = 26246;
    
	/**
	 * Arrays.asList gives a fixed-size list that getAvailableResourceIds returns directly, so
	 * callers cannot add or remove entries; a new resource needs an id constant, an entry here, a
	 * field and a read case.
	 */
	private static final List<Integer> supportedResources =
            Arrays.asList(SENSOR_VALUE, UNITS, APPLICATION_TYPE, ALARM_VALUE, ALARM_HIGH_VALUE, TR, OPT_FUNCTION, OPT_STATE);
    
    
    public String unit = "";
    public String sensorValue = "";
    public String alarmValue = "";
    public String applicationType = "";
    public String alarmHighValue = "";
    public String tr = "";
    public String optFunction = "";
    public String optState = "";
    
    
    /**
	 * @return the sensorValue
	 */
	public String getSensorValue() {
		return sensorValue;
	}

	/**
	 * @param sensorValue the sensorValue to set
	 */
	public void setSensorValue(String sensorValue) {
		// The setters only store the value; call send with the matching resource id afterward so
		// observers see the change.
		this.sensorValue = sensorValue;
	}

	/**
	 * @return the alarmValue
	 */
	public String getAlarmValue() {
		return alarmValue;
	}

	/**
	 * @param alarmValue the alarmValue to set
	 */
	public void setAlarmValue(String alarmValue) {
		this.alarmValue = alarmValue;
	}

	/**
	 * @return the applicationType
	 */
	public String getApplicationType() {
		return applicationType;
	}

	/**
	 * @param applicationType the applicationType to set
	 */
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * @return the alarmHighValue
	 */
	public String getAlarmHighValue() {
		return alarmHighValue;
	}

	/**
	 * @param alarmHighValue the alarmHighValue to set
	 */
	public void setAlarmHighValue(String alarmHighValue) {
		this.alarmHighValue = alarmHighValue;
	}

	/**
	 * @return the tr
	 */
	public String getTr() {
		return tr;
	}

	/**
	 * @param tr the tr to set
	 */
	public void setTr(String tr) {
		this.tr = tr;
	}

	/**
	 * @return the optFunction
	 */
	public String getOptFunction() {
		return optFunction;
	}

	/**
	 * @param optFunction the optFunction to set
	 */
	public void setOptFunction(String optFunction) {
		this.optFunction = optFunction;
	}

	/**
	 * @return the optState
	 */
	public String getOptState() {
		return optState;
	}

	/**
	 * @param optState the optState to set
	 */
	public void setOptState(String optState) {
		this.optState = optState;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @param unit the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	
    @Override
	public synchronized ReadResponse read(int resourceId) {
        // Every id in supportedResources has its own case, so the default branch handles only ids
        // this instance does not advertise.
        switch (resourceId) {
        
        case SENSOR_VALUE:
            // Values are returned as strings whatever type the object model declares for the
            // resource.
            return ReadResponse.success(resourceId, sensorValue);
        case UNITS:
            return ReadResponse.success(resourceId, unit);
        case APPLICATION_TYPE:
        	return ReadResponse.success(resourceId, applicationType);
        	
        case ALARM_VALUE:
        	return ReadResponse.success(resourceId, alarmValue);   
        	
        case ALARM_HIGH_VALUE:
        	return ReadResponse.success(resourceId, alarmHighValue);
        	
        case TR:
        	return ReadResponse.success(resourceId, tr);
        	
        case OPT_FUNCTION:
        	return ReadResponse.success(resourceId, optFunction);
        	
        case OPT_STATE:
        	return ReadResponse.success(resourceId, optState);
        	
        default:
            return super.read( resourceId);
        }
    }
	
	@Override
    public synchronized ExecuteResponse execute( int resourceId, String params) {
        // No resource here is executable in its own right; every request goes to the base class.
        return super.execute( resourceId, params);
    }
	
	public void send(int resourceid)
	{
		// Only the single given id is reported as changed; reporting several values takes one call
		// per id.
		fireResourcesChange(resourceid);
	}
	
	
	@Override
	public List<Integer> getAvailableResourceIds(ObjectModel model) {
        return supportedResources;
    }
}
