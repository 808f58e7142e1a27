package com.galvavo.libsi.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the utility library's timer: calls its listener every
 * interval on a daemon thread.
 */
public class SimpleTimer {
	private String name;

	private SimpleTimeListener listener;

	private long interval;

	public SimpleTimer( String name, SimpleTimeListener listener, long interval ) {
		this.name = name;
		this.listener = listener;
		this.interval = interval;
	}

	public void start() {
		new Timer(name, true).schedule(new TimerTask() {
			public void run() {
				listener.handleTimeElapsed(SimpleTimer.this);
			}
		}, interval, interval);
	}
}
