package com.galvavo.libsi.util;

/**
 * Stand-in for the utility library's timer listener.
 */
public interface SimpleTimeListener {
	void handleTimeElapsed( SimpleTimer timer );
}
