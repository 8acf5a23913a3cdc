/*
 * Keeps the latest state of each appliance in one static map keyed by appliance ID and decodes the
 * raw bytes for dimmers, switches and thermostats. init rebuilds the map from the UI nodes, then
 * set stores incoming status bytes with a fidelity and time and get looks entries up, all under a
 * lock on the map. After setSetPending marks a change as sent, set accepts only some updates until
 * one matches. Thermostat temperatures are kept in half-degree steps.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.DateTime;

import static com.brivilio.qwha.QWHAUIClientNodeFlat.DEV_DIMMER;
import static com.brivilio.qwha.QWHAUIClientNodeFlat.DEV_SCENE;
import static com.brivilio.qwha.QWHAUIClientNodeFlat.DEV_SWITCH;
import static com.brivilio.qwha.QWHAUIClientNodeFlat.DEV_THERMOSTAT;
import java.util.Hashtable;

final class QWHAApplianceState
{

	/**
	 * Compound steps such as check-then-put in init and get-then-update in set are guarded by
	 * synchronized(map).
	 */
	private static Hashtable<Integer, QWHAApplianceState> map = new Hashtable<Integer, QWHAApplianceState>();
	
	private byte[] pendingData;
	private boolean setPending;
	private byte[] data;
	private int deviceType;
	private int curFidelity = 0;
	private int lastFidelity = 0;
	private DateTime lastTime;
	
	static final int SIZE_DIMMER_SWITCH = 1;
	static final int SIZE_THERMOSTAT = 6;
	static final int THERMOSTAT_INDEX_MODE = 5;
	
	static final int FID_ERROR = 9999;
	static final int FID_NONE = 0;
	static final int FID_LOW = 1;
	static final int FID_MID = 2;
	static final int FID_HIGH = 3;

	static final int MODE_OFF = 0;
	static final int MODE_HEAT = 1;
	static final int MODE_COOL = 2;
	static final int MODE_AUTO = 3;
	static final int MODE_FAN = 4;
	static final int MODE_PROGRAM = 5;
	static final int MODE_PROGRAM_HEAT = 6;
	static final int MODE_PROGRAM_COOL = 7;
	
	static final int UNIT_F = 0;
	static final int UNIT_C = 1;

	
	public
	QWHAApplianceState(int dType)
	{
		deviceType = dType;
		curFidelity = FID_NONE;
		lastFidelity = FID_NONE;
		data = null;
	}

	public void setLastFidelity(int lastFidelity)
	{
		this.lastFidelity = lastFidelity;
	}
	
	public int getLastFidelity()
	{
		return lastFidelity;
	}
	
	public void setCurFidelity(int curFidelity)
	{
		this.curFidelity = curFidelity;
	}
	
	public int getCurFidelity()
	{
		return curFidelity;
	}
	
	public boolean isValid()
	{
		return curFidelity != FID_ERROR && curFidelity != FID_NONE;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public byte[] getDataClone()
	{
		return data != null ? data.clone() : null;
	}

	/**
	 * Clears all old state, then adds one entry per non-negative appliance ID; when several nodes
	 * share an ID, the first node's device type is kept.
	 */
	public static
	void init(QWHAUIClientNodeFlat[] data)
	{
		synchronized(map)
		{
			map.clear();
			for(QWHAUIClientNodeFlat cur : data)
			{
				if(cur.getApplianceID() >= 0)
				{
					Integer k = cur.getApplianceID();
					if(!map.containsKey(k))
					{
						QWHAApplianceState ret = new QWHAApplianceState(cur.getDeviceType());
						map.put(k, ret);
					}
				}
			}
		}
	}
	
	// return null when error
	public static
	QWHAApplianceState get(int applianceID)  // do we need to clone?
	{
		synchronized(map)
		{
			return map.get(applianceID);
		}
	}
	
	// return null when error
	public static
	QWHAApplianceState set(int applianceID, byte[] data, int fidelity, DateTime time)
	{
		// Returns null for an unknown ID or a rejected update. Example: a thermostat with
		// pendingData[5] = 1 drops an update with data[5] = 2, returns null and stays pending; an
		// update with data[5] = 1 is stored and clears the flag.
		QWHAApplianceState ret = null;
		synchronized(map)
		{
			QWHAApplianceState s = get(applianceID);
			if(s != null)
			{
				// An FID_ERROR update bypasses the pending check and is stored below without
				// clearing setPending; a pending device of a type other than the four listed is
				// not updated.
				if(fidelity != FID_ERROR && s.isSetPending() )
				{
					if( s.deviceType == DEV_DIMMER || s.deviceType == DEV_SWITCH )
					{
						s.setData(data);
						s.setCurFidelity(fidelity);
						s.setLastTime(time);
						s.setPending = false;
						ret = s;
					}
					else if(s.deviceType == DEV_THERMOSTAT)
					{
						if(s.pendingData[THERMOSTAT_INDEX_MODE] == data[THERMOSTAT_INDEX_MODE])
						{
							s.setData(data);
							s.setCurFidelity(fidelity);
							s.setLastTime(time);
							s.setPending = false;
							ret = s;
						}
					}
					else if(s.deviceType == DEV_SCENE)
					{
						s.setData(data);
						s.setCurFidelity(fidelity);
						s.setLastTime(time);
						s.setPending = false;
						ret = s;
					}
				}
				else
				{
					s.setData(data);
					s.setCurFidelity(fidelity);
					s.setLastTime(time);
					ret = s;
				}
			}

		}
		return ret;
	}
	
	public void setSetPending(byte[] pendingData)
	{
		this.setPending = true;
		this.pendingData = pendingData;
	}
	
	public void resetSetPending()
	{
		this.setPending = false;
	}
	
	public boolean isSetPending()
	{
		return this.setPending;
	}
	
	public byte[] getPendingData()
	{
		return this.pendingData;
	}
	
	/**
	 * Reads data[0] unsigned without checking isValid, so data must already be set.
	 */
	public int getLightOnLevel()
	{
		return data[0] & 0xff;
	}
	
	public double getThermostatTemperature()
	{
		// Byte 45 reads as 22.5; byte value 200, stored as -56, reads as 100.0 because of the &
		// 0xff mask.
		return !isValid() ? 0.0 : (data[0] & 0xff) / 2.0;
	}
	
	private static
	void setThermostatTemperature(byte[] data, int t)
	{
		// Only whole degrees can be written: t = 22 stores 44, and t = 100 stores 200 as a
		// negative byte that the getters read back as 100.0.
		data[0] = (byte) (t * 2);
	}

	public double getThermostatCoolSetpoint()
	{
		return !isValid() ? 0.0 : (data[1] & 0xff) / 2.0;
	}
	
	public static
	double getThermostatCoolSetpoint(byte[] data)
	{
		return (data[1] & 0xff) / 2.0;
	}

	public static
	void setThermostatCoolSetpoint(byte[] data, int t)
	{
		data[1] = (byte) (t * 2);
	}
	
	public double getThermostatHeatSetpoint()
	{
		return !isValid() ? 0.0 : (data[2] & 0xff) / 2.0;
	}

	public static
	double getThermostatHeatSetpoint(byte[] data)
	{
		return (data[2] & 0xff) / 2.0;
	}

	public static
	void setThermostatHeatSetpoint(byte[] data, int t)
	{
		data[2] = (byte) (t * 2);
	}

	public int getThermostatUnit()
	{
		return !isValid() ? 0 : data[4] & 0xff;
	}

	public int getThermostatMode()
	{
		return !isValid() ? 0 : data[THERMOSTAT_INDEX_MODE] & 0xff;
	}
	
	public static
	void setThermostatMode(byte[] data, int t)
	{
		data[THERMOSTAT_INDEX_MODE] = (byte) t;
	}	

	/**
	 * Reads pendingData without a null check, so setSetPending must have been called first.
	 */
	public int getThermostatModePending()
	{
		return pendingData[THERMOSTAT_INDEX_MODE] & 0xff;
	}
	
	public int getDeviceType()
	{
		return this.deviceType;
	}
	
	private void setLastTime(DateTime lastTime)
	{
		this.lastTime = lastTime;
	}
	
	private DateTime getLastTime()
	{
		return this.lastTime;
	}
}
