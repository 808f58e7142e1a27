package com.galvavo.alphaserver;

/**
 * Stand-in for the host server's plugin data: the plugin's base path.
 */
public class PluginDataset {
	private String basePath;

	public PluginDataset( String basePath ) {
		this.basePath = basePath;
	}

	/**
	 * @return the folder of the plugin's files, ending with a separator
	 */
	public String getBasePath() {
		return basePath;
	}
}
