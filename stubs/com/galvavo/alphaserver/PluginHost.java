package com.galvavo.alphaserver;

import com.galvavo.alphaserver.chat.ChatServerPlugin;

/**
 * Stand-in for the host server: starts the chat plugin.
 * Arguments: base path of chatplugin.properties, then the registered session IDs.
 */
public class PluginHost {
	public static void main( String[] args ) {
		ChatServerPlugin plugin = new ChatServerPlugin();
		plugin.pds = new PluginDataset(args[0]);
		for (int i = 1; i < args.length; i++) {
			SessionDataset sds = new SessionDataset();
			sds.lSessionId = Long.parseLong(args[i]);
			plugin.getSessionList().addElement(sds);
		}
		System.out.println(plugin.getPluginName() + " " + plugin.getVersion());
		plugin.activate(null, "");
	}
}
