package com.galvavo.alphaserver;

/**
 * Stand-in for the host server's record of a registered session.
 */
public class SessionDataset {
	public long lSessionId;
}
