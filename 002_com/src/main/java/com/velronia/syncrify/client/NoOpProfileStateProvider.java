/*
 * Implements ScheduleHandler with no stored schedules: each query reports absence (false, null or
 * -1) and each setter or remover does nothing, so callers can run without any schedule state.
 */
package com.velronia.syncrify.client;

/**
 * Handler without state: queries return nothing and updates are ignored
 */
public final class NoOpProfileStateProvider implements ScheduleHandler {
    @Override public boolean validateSchedule(String profileName) { return false; }
    @Override public void setSchedule(String profileName) {}
    @Override public String getSchedule(String profileName) { return null; }
    @Override public long getScheduleTime(String profileName) { return -1; }
    @Override public boolean isScheduleEnabled() { return false; }
    @Override public void removeSchedule(String profileName) {}
	@Override public boolean isScheduleRunning(String profileName) { 
		return false;
	}
}
