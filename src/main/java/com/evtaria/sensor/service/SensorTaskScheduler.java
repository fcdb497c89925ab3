package com.evtaria.sensor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the sensors' periodic tasks on one thread.
 */
public enum SensorTaskScheduler {
	INSTANCE;

	private ScheduledExecutorService executor;
	private final List<ScheduledFuture<?>> tasks = new ArrayList<ScheduledFuture<?>>();

	/**
	 * Runs task now and then every periodMillis, until it is cancelled or stopTasks runs.
	 */
	public synchronized ScheduledFuture<?> schedule(Runnable task, long periodMillis) {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
		ScheduledFuture<?> future = executor.scheduleAtFixedRate(task, 0, periodMillis, TimeUnit.MILLISECONDS);
		tasks.add(future);
		return future;
	}

	public synchronized void stopTasks() {
		for (ScheduledFuture<?> task : tasks) {
			task.cancel(false);
		}
		tasks.clear();
	}

	/**
	 * Shuts the thread down; a later task gets a new one.
	 */
	public synchronized void release() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}
}
