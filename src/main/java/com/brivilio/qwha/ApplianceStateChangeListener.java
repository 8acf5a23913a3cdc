/*
 * Callback taking an appliance ID and that appliance's new state.
 */
package com.brivilio.qwha;

public interface ApplianceStateChangeListener
{
	public void onStateChanged(int applianceID, QWHAApplianceState state);
}
