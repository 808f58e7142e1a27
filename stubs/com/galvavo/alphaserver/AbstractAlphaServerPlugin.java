package com.galvavo.alphaserver;

import java.net.Socket;
import java.util.Vector;

/**
 * Stand-in for the host server's plugin base class: holds the plugin data
 * and the list of the host's registered sessions.
 */
public abstract class AbstractAlphaServerPlugin {

	/**
	 * Plugin data, set by the host.
	 */
	public PluginDataset pds;

	/**
	 * Registered sessions ({@link SessionDataset}).
	 */
	private Vector sessionList = new Vector();

	public Vector getSessionList() {
		return sessionList;
	}

	public abstract String getVersion();

	public abstract String getPluginName();

	public abstract String activate( Socket s, String firstPackage );
}
