/*
 * Serves one chat client socket on its own thread, reading newline-terminated commands until the
 * stream ends or the client is removed. Lines starting with '#' are relayed to a room's members
 * through ChatServerPlugin.broadcastToRoom. Other lines are parsed as connect, room creation,
 * close, invite, accept, disconnect or alive commands. The plugin reads each thread's public
 * sessionId, roomIds, missedPings and output fields to route messages and time clients out, so
 * those fields are state shared by the two classes.
 */
package ahc;

import com.galvavo.alphaserver.SessionDataset;
import com.galvavo.alphaserver.chat.ChatServerPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

public final class ChatClientThread extends Thread {
	public String userName = "";

	public long sessionId;

	/**
	 * Room IDs this client has joined, held as Integer objects; connect and accept can both add
	 * the same ID, so an ID may appear more than once.
	 */
	public Vector roomIds = new Vector();

	/**
	 * Reset to 0 by an alive line and raised by the plugin's timer each time it sends a ping.
	 */
	public int missedPings = 0;

	public ChatServerPlugin m_Plugin;

	public BufferedReader reader;

	public PrintStream output;

	public ChatClientThread( ChatServerPlugin plugin, Socket socket ) {
		m_Plugin = plugin;
		try {
			this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			this.output = new PrintStream(socket.getOutputStream());
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ee) {
				//ignore
			}
			e.printStackTrace();
		}
	}

	public final void run() {
		try {
			String line;
			while (true) {
				line = reader.readLine();
				// End of stream and an empty line both count as a hang-up, so the client is
				// removed without a confirmation reply.
				if (line == null || line.length() <= 0) {
					m_Plugin.removeClient(this.sessionId, false);
					return;
				}
				if (line.charAt(0) == '#') {
					// The room ID sits between the first two '#'. For "#12#hi", substring(1) is
					// "12#hi", whose '#' is at index 2, so substring(1, 3) yields "12"; the whole
					// line is then relayed unchanged.
					int roomId = Integer.parseInt(line.substring(1, line.substring(1).indexOf("#") + 1));
					ChatServerPlugin.broadcastToRoom(roomId, line);
				} else {
					handleMessage(line);
				}
				sleep(60L);
				// Too many unanswered pings: stop reading without removing the client
				if (missedPings > 9) return;
			}
		} catch (Exception e) {
			m_Plugin.removeClient(this.sessionId, false);
		}
	}

	private void handleMessage( String line ) {
		String lowerCaseLine = line.toLowerCase();
		if (lowerCaseLine.startsWith("connect:")) {
			// The expected form is connect:invitor;room;session;name, split on ':' and ';'. The
			// room is recorded before the invitor check, and a refused client is taken off the
			// plugin's list.
			StringTokenizer tok = new StringTokenizer(line, ":;");
			tok.nextElement();
			long invitorSessionId = Long.parseLong((String) tok.nextElement());
			int roomId = Integer.parseInt((String) tok.nextElement());
			roomIds.addElement(new Integer(roomId));

			sessionId = Long
					.parseLong((String) tok.nextElement());
			userName = (String) tok.nextElement();

			if (!hasSession(invitorSessionId)) {
				//disconnect
				ChatServerPlugin.refuseClient(sessionId);
			} else {
				m_Plugin.sendRoomList(roomId);
			}
		} else if (lowerCaseLine.startsWith("createnewroom:")) {

			int roomId = m_Plugin.allocateRoomId();

			output.println("newRoom:" + roomId);
			output.flush();
		} else if (lowerCaseLine.startsWith("closeroom:")) {
			int colonPos = line.indexOf(':') + 1;
			int toClose = Integer.parseInt(line.substring(colonPos));
			removeRoom(toClose);

			m_Plugin.sendRoomList(toClose);
		} else if (lowerCaseLine.startsWith("invite:")) {
			StringTokenizer tok = new StringTokenizer(line, ":;");
			tok.nextElement(); // "invite"
			String roomId = (String) tok.nextElement();
			String roomName = (String) tok.nextElement();
			while (tok.hasMoreElements()) {
				// Every token after the room name is an invited session ID, and each one gets an
				// invite line carrying 0, the room name, the room ID and its own ID.
				long invitedSessionId = Integer.parseInt((String) tok.nextElement());
				ChatServerPlugin.sendToSession(invitedSessionId, "invite:0;"
						+ roomName + ";" + roomId + ";" + invitedSessionId);
			}
		} else if (lowerCaseLine.startsWith("accept")) {
			StringTokenizer tok = new StringTokenizer(line, ":;");
			tok.nextElement(); // "accept"

			int roomId = Integer.parseInt((String) tok.nextElement());

			roomIds.add(new Integer(roomId));
			m_Plugin.sendRoomList(roomId);
		} else if (lowerCaseLine.startsWith("disconnect")) {
			this.m_Plugin.removeClient(sessionId, true);
		}
		//Liveness detection
		else if (lowerCaseLine.startsWith("alive")) {
			missedPings = 0;
		}
	}

	/**
	 * Whether the given session ID belongs to a registered session.
	 *
	 * @param id
	 *            Session ID
	 * @return Whether the given session ID belongs to a registered session
	 */
	private boolean hasSession( long id ) {
		Vector sessions = m_Plugin.getSessionList();
		for (int i = 0; i < sessions.size(); i++) {
			SessionDataset sds = (SessionDataset) sessions.get(i);
			if (sds.lSessionId == id) return true;
		}
		return false;
	}

	public final void incrementMissedPings() {
		missedPings++;
	}

	public final boolean isInRoom( int roomId ) {
		for (int i = 0; i < roomIds.size(); i++) {
			if (((Integer) roomIds.elementAt(i)).intValue() == roomId) return true;
		}
		return false;
	}

	private void removeRoom( int toClose ) {
		int i;
		// Only the first matching entry is removed, so an ID that was joined twice stays listed
		// once.
		for (i = 0; i < roomIds.size(); i++) {
			if (((Integer) roomIds.elementAt(i)).intValue() == toClose) break;
		}
		if (i < roomIds.size()) roomIds.removeElementAt(i);
	}
}
