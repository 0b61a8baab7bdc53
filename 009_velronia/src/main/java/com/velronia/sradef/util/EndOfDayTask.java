package com.velronia.sradef.util;

/**
 * A task that EndOfDayTasks runs once at the end of each day.
 */
public interface EndOfDayTask {

	void execute();
}
