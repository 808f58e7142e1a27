package com.galvavo.alphaserver.chat;

import ahc.ChatClientThread;

import com.galvavo.alphaserver.AbstractAlphaServerPlugin;
import com.galvavo.lib.util.Console;
import com.galvavo.libsi.util.SimpleTimeListener;
import com.galvavo.libsi.util.SimpleTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Server plugin for chat clients.
 */
public class ChatServerPlugin extends AbstractAlphaServerPlugin implements
		Runnable,SimpleTimeListener {

	/**
	 * Connected chat clients.
	 */
	private static Vector clients = new Vector();
	
	/** Logger for this class */
	private static final Logger logger = Logger.getLogger( ChatServerPlugin.class.getName() );
	
	/**
	 * Room ID allocation flags (1 = in use).
	 */
	private int[] roomIdsInUse = new int[100];

	/**
	 * Fires handleTimeElapsed every 10 000 ms (10 s).
	 */
	public SimpleTimer timer = new SimpleTimer("ChatServerPlugin#ChatServerPlugin()",this,
			(1000 * 10));

	

	/**
	 * Configuration
	 */
	private Properties properties = new Properties();

	private Thread serverThread;


	/**
	 * Constructs a ChatServerPlugin.
	 */
	public ChatServerPlugin() {
		timer.start();
		// Id 0 is the main room. It is never freed: cleanupRoomIds starts at 1 and sendRoomList
		// skips 0.
		roomIdsInUse[0] = 1; // Main chat room
	}

	public String getVersion() {
		return "4.0.05.110502";
	}

	public String getPluginName() {
		return "ChatPlugin";
	}

	public String activate(Socket s, String firstPackage) {
		logger.entering( ChatServerPlugin.class.getName(), "activate(..)" );
		
		//get file
		try {
			// The base path is concatenated directly, so it must end with a separator.
			File f = new File(pds.getBasePath() + "chatplugin.properties");
			try (InputStream propIn = new FileInputStream(f)) {
				properties.load(propIn);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			logger.exiting( ChatServerPlugin.class.getName(), "activate(..)", "''" );
			// Without the properties file no server thread starts. The return value is "" either
			// way.
			return "";
		}
		serverThread = new Thread(this);
		serverThread.start();
		
		logger.exiting( ChatServerPlugin.class.getName(), "activate(..)", "''" );
		return "";
	}

	public void run() {
		// A missing or non-numeric server.port throws here, outside the try, and ends this thread
		// before any socket opens.
		int p = Integer.parseInt(properties.getProperty("server.port"));
		try {
			final ServerSocket server = new ServerSocket(p);
			ChatClientThread ct = null;
			Socket s = null;
			// accept() blocks and never returns null, so the loop ends only by exception.
			while ((s = server.accept()) != null) {
				ct = new ChatClientThread(this, s);
				clients.addElement(ct);
				ct.start();
			}
		} catch (Exception e) {
			if (e.getMessage().indexOf("Address already in use") >= 0) {
				System.out.println("Address already in use: " + p);
				return;
			}
			e.printStackTrace();
		}
		
	}

	public void deactivate() {
	}

	/**
	 * Send String to every client with the given session ID.
	 * 
	 * @param invitedSessionId
	 *            session ID of the receiving client.
	 * @param message
	 *            message to send.
	 */
	public static synchronized void sendToSession( long invitedSessionId,
			String message ) {
		// Every client with a matching id receives the message, duplicates included.
		for (int i = 0; i < clients.size(); i++) {
			ChatClientThread clientT = (ChatClientThread) clients
					.elementAt(i);
			if (clientT.sessionId == invitedSessionId) {
				clientT.output.println(message);
				clientT.output.flush();
			}
		}
	}

	/**
	 * Send String to every member of room.
	 * 
	 * @param roomID
	 *            ID of room.
	 * @param message
	 *            message to send.
	 */
	public static synchronized void broadcastToRoom( int roomID, String message ) {
		for (int i = 0; i < clients.size(); i++) {
			ChatClientThread clientT = (ChatClientThread) clients
					.elementAt(i);
			Console.println("ChatServerPlugin.broadcast(..)1 " + clientT.sessionId
					+ "  " + clientT.isInRoom(roomID));
			if (clientT.isInRoom(roomID)) {
				Console.println("ChatServerPlugin.broadcast(..)2 " + roomID + " " + message);
				clientT.output.println(message);
				clientT.output.flush();
			}
		}
	}

	/**
	 * Sends the member-list of the room to every member that belongs to the
	 * room.
	 * 
	 * @param roomID
	 *            the id of the room
	 */
	public final void sendRoomList( int roomID ) {
		// The class lock guards the static client list. removeClient and handleTimeElapsed already
		// hold it and re-enter here.
		synchronized (ChatServerPlugin.class) {
			boolean empty = true;
			for (int i = 0; i < clients.size(); i++) {
				if (((ChatClientThread) clients.elementAt(i))
						.isInRoom(roomID)) {
					empty = false;

					StringBuffer sb = new StringBuffer("beginNewList:" + roomID
							+ "\n");
					ChatClientThread member = null;
					for (int j = 0; j < clients.size(); j++) {
						member = (ChatClientThread) clients.elementAt(j);
						if (member.isInRoom(roomID)) {
							// Later entries with the same sessionId are dropped. The later thread
							// overwrites slot j, so the most recent connection stays.
							for (int k = j + 1; k < clients.size(); k++) {
								if (member.sessionId == ((ChatClientThread) clients
										.elementAt(k)).sessionId) {
									clients.setElementAt(clients.elementAt(k), j);
									clients.removeElementAt(k--);
								}
							}
							sb.append("addChatter:");
							sb.append(roomID + "#");
							sb.append(member.sessionId);
							sb.append('#');
							// Mark the receiving client's own entry.
							if (member.sessionId == ((ChatClientThread) clients
									.elementAt(i)).sessionId) {
								// Marks the receiving client's own line, e.g.
								// "addChatter:3#42#>alice".
								sb.append(">");
							}
							sb.append(member.userName);
							sb.append("\n");
						}
					}

					sb.append("endNewList:" + roomID + "\n");
					String message = sb.toString();
					try {
						((ChatClientThread) clients.elementAt(i))
								.output.print(message);
						((ChatClientThread) clients.elementAt(i))
								.output.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// A room with no members frees its id for allocateRoomId.
			if (empty && roomID != 0) {
				releaseRoomId(roomID);
			}
		}
	}

	/**
	 * Remove the client with the belonging session ID from the client list.
	 * 
	 * @param sessionID
	 *            the ID to get the corresponding client from the vector-array
	 */
	public final void removeClient( long sessionID, boolean confirm ) {
		synchronized (ChatServerPlugin.class) {
			int i = 0;
			while ((i < clients.size())
					&& (((ChatClientThread) clients.elementAt(i)).sessionId != sessionID)) {
				i++;
			}
			if (i == clients.size()) {
				return;
			} else {
				logger.finer("User "+sessionID+" disconnected.");
				if (confirm) {
					((ChatClientThread) clients.elementAt(i)).output
							.println("disconnect accepted");
				}
				((ChatClientThread) clients.elementAt(i)).output.close();
				clients.removeElementAt(i);

				cleanupRoomIds();
				// Refreshes the main room's member list for everyone left.
				sendRoomList(0);
			}
		}
	}

	/**
	 * Free room ids which are not in use anymore.
	 */
	public final void cleanupRoomIds() {
		for (int i = 1; i < roomIdsInUse.length; i++) {
			boolean toRemove = true;
			for (int j = 0; j < clients.size(); j++) {
				if (((ChatClientThread) clients.elementAt(j))
						.isInRoom(i)) toRemove = false;
			}
			if (toRemove) roomIdsInUse[i] = 0;
		}
	}

	/**
	 * Refuse the client with the belonging session ID and remove it from the client list.
	 * 
	 * @param sessionID
	 *            the ID to get the corresponding client from the vector-array.
	 */
	public static synchronized void refuseClient( long sessionID ) {
		int i = 0;
		while ((i < clients.size())
				&& (((ChatClientThread) clients.elementAt(i)).sessionId != sessionID)) {
			i++;
		}
		if (i == clients.size()) {
			return;
		} else {
			logger.finer("User "+sessionID+" refused.");
			((ChatClientThread) clients.elementAt(i)).output
					.println("Connection refused");
			((ChatClientThread) clients.elementAt(i)).output.close();
			clients.removeElementAt(i);
		}
	}

	public void handleTimeElapsed( SimpleTimer timer ) {
		synchronized (ChatServerPlugin.class) {
			for (int i = 0; i < clients.size(); i++) {
				try {
					ChatClientThread currentThread = (ChatClientThread) clients
							.elementAt(i);
					// Each tick sends a ping and counts it. After 6 unanswered ticks (about 60 s)
					// the client is removed.
					if (currentThread.missedPings < 6) {
						currentThread.output.println("ping");
						currentThread.output.flush();
						currentThread.incrementMissedPings();
					} else {
						//Timeout
						logger.finer("Timeout for user: "+currentThread.sessionId);
						removeClient(currentThread.sessionId, false);
						// removeClient shifted the later clients down one slot, so the same index
						// is checked again.
						i--;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns a new Room ID. Every ID is only allowed once.
	 * 
	 * @return a new Room ID
	 */
	public final synchronized int allocateRoomId() {
		// Slot 0 is taken at construction, so the first allocation returns 1. When all 100 slots
		// are in use this returns -1.
		for (int i = 0; i < roomIdsInUse.length; i++) {
			if (roomIdsInUse[i] == 0) {
				roomIdsInUse[i] = 1; // Allocate
				return i;
			}
		}
		return -1;
	}

	public final void releaseRoomId( int roomId ) {
		// roomId must be in 0..99, the array's size.
		roomIdsInUse[roomId] = 0;
	}
}
