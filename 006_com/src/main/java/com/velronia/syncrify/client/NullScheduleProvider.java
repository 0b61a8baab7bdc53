/*
 * ScheduleHandler that does nothing: validateSchedule and the two status checks return false,
 * getSchedule returns null, getScheduleTime returns -1, and setSchedule and removeSchedule have no
 * effect.
 */
package com.velronia.syncrify.client;

public final class NullScheduleProvider implements ScheduleHandler {

	public final boolean validateSchedule(String schedule) {
		return false;
	}

	public final void setSchedule(String profile) {
	}

	public final String getSchedule(String profile) {
		return null;
	}

    public final boolean isScheduleEnabled() {
        return false;
    }

	public final void removeSchedule(String profile){
		
	}

    public final boolean isScheduleRunning(String profile) {
        return false;
    }

	public final long getScheduleTime(String profile) {
		return -1;
	}

}
