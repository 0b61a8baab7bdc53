package com.velronia.core.jobs;

import com.velronia.archive.Job;

/**
 * Runs one job handed over by a Threader, on the Threader's worker thread.
 */
public interface JobRunner {
	void execute(Job job);
}
