/*
 * Exercises a chat plugin's line protocol over real loopback sockets. Class setup writes a
 * properties file naming a free port, registers session 100 and activates the plugin once for all
 * tests. Each test then opens clients that send "connect:invitor;room;session;name" and checks the
 * member lists, room messages, invitations and disconnect replies they read back. Every client is
 * kept in a shared vector so the after-hook can disconnect and close it, skipping the ones marked
 * gone. Pings can arrive between any other lines, so reads skip them, except where the liveness
 * test counts them.
 */
package com.galvavo.alphaserver.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.galvavo.alphaserver.PluginDataset;
import com.galvavo.alphaserver.SessionDataset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the jobs of the chat plugin through real client sockets, with the
 * plugin joined as the host does. Session 100 is the only registered one.
 */
public class ChatServerPluginTest {
	private static ChatServerPlugin plugin;

	private static int port;

	/** Clients of the running test, disconnected after it. */
	private Vector clients = new Vector();

	@BeforeClass
	public static void activate() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed again so the plugin can
		// bind that port itself.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		File dir = Files.createTempDirectory("chatplugin").toFile();
		FileWriter properties = new FileWriter(new File(dir, "chatplugin.properties"));
		properties.write("server.port=" + port + "\n");
		properties.close();

		plugin = new ChatServerPlugin();
		plugin.pds = new PluginDataset(dir.getPath() + File.separator);
		SessionDataset sds = new SessionDataset();
		sds.lSessionId = 100;
		// Only session 100 is registered, so clients invited by 100 are let in and the one invited
		// by 999 is refused.
		plugin.getSessionList().addElement(sds);
		plugin.activate(null, "");
	}

	@After
	public void disconnectAll() throws Exception {
		for (int i = 0; i < clients.size(); i++) {
			Client client = (Client) clients.elementAt(i);
			// A gone client's connection was already ended by the server, so waiting for a
			// disconnect reply on it would fail.
			if (!client.gone) {
				client.send("disconnect");
				while (!client.in.readLine().equals("disconnect accepted"));
			}
			client.socket.close();
		}
	}

	/** A client connected to a room by the given invitor. */
	private class Client {
		Socket socket;

		BufferedReader in;

		PrintStream out;

		boolean gone = false;

		Client( long invitor, int room, long sessionId, String name ) throws Exception {
			// Retries cover the time until the plugin listens: attempts with tries 0 to 51, 100 ms
			// apart, about 5 seconds, then the ConnectException is rethrown.
			for (int tries = 0; socket == null; tries++) {
				try {
					socket = new Socket("127.0.0.1", port);
				} catch (ConnectException e) {
					if (tries > 50) throw e;
					Thread.sleep(100);
				}
			}
			// A missing reply then fails the test with a timeout instead of hanging it.
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintStream(socket.getOutputStream(), true);
			// Registered before connecting, so the after-hook still cleans up if a later assertion
			// fails.
			clients.addElement(this);
			send("connect:" + invitor + ";" + room + ";" + sessionId + ";" + name);
		}

		void send( String line ) {
			out.println(line);
		}

		/** The next line that is not a ping. */
		String read() throws Exception {
			String line;
			while ((line = in.readLine()).equals("ping"));
			return line;
		}

		/** Reads a member list of the room: entries as "sessionId#name". */
		void list( int room, String... entries ) throws Exception {
			// The reading client sees its own entry with ">" before the name, e.g. ben in room 0
			// with anna reads "addChatter:0#11#anna" then "addChatter:0#12#>ben".
			assertEquals("beginNewList:" + room, read());
			for (int i = 0; i < entries.length; i++) {
				assertEquals("addChatter:" + room + "#" + entries[i], read());
			}
			assertEquals("endNewList:" + room, read());
		}
	}

	/** A client alone in its room. */
	private Client alone( int room, long sessionId, String name ) throws Exception {
		Client client = new Client(100, room, sessionId, name);
		client.list(room, sessionId + "#>" + name);
		return client;
	}

	@Test
	public void joinRoom() throws Exception {
		Client a = alone(0, 11, "anna");
		Client b = new Client(100, 0, 12, "ben");
		a.list(0, "11#>anna", "12#ben");
		b.list(0, "11#anna", "12#>ben");
		Client c = new Client(100, 0, 13, "carl");
		a.list(0, "11#>anna", "12#ben", "13#carl");
		// The same session joining again takes the place of its older entry.
		Client again = new Client(100, 0, 12, "ben");
		a.list(0, "11#>anna", "12#ben", "13#carl");
		again.list(0, "11#anna", "12#>ben", "13#carl");
		again.send("disconnect");
		assertEquals("disconnect accepted", again.read());
		again.gone = true;
		// b's session now belongs to the newer client, so cleanup only closes b's socket.
		b.gone = true;
	}

	@Test
	public void unknownInvitorIsRefusedAndDropped() throws Exception {
		Client refused = new Client(999, 0, 13, "eve");
		assertEquals("Connection refused", refused.read());
		assertNull(refused.in.readLine());
		refused.gone = true;
		alone(0, 14, "anna");
	}

	@Test
	public void talkReachesOnlyTheRoom() throws Exception {
		Client a = alone(0, 21, "anna");
		Client b = new Client(100, 0, 22, "ben");
		a.list(0, "21#>anna", "22#ben");
		b.list(0, "21#anna", "22#>ben");
		Client outside = alone(80, 23, "carl");
		a.send("#0#hello");
		assertEquals("#0#hello", a.read());
		assertEquals("#0#hello", b.read());
		outside.send("#80#own");
		assertEquals("#80#own", outside.read());
	}

	@Test
	public void createRoom() throws Exception {
		Client a = alone(0, 31, "anna");
		a.send("createNewRoom:");
		String first = a.read();
		a.send("createNewRoom:");
		String second = a.read();
		// Clients start in room 0, and the first created room is expected to be 1.
		assertEquals("newRoom:1", first);
		assertNotEquals(first, second);
	}

	@Test
	public void invite() throws Exception {
		Client a = alone(0, 41, "anna");
		Client b = alone(81, 42, "ben");
		a.send("invite:7;Lounge;42");
		// "invite:7;Lounge;42" from anna, who is in room 0, reaches session 42 as
		// "invite:0;Lounge;7;42".
		assertEquals("invite:0;Lounge;7;42", b.read());
	}

	@Test
	public void acceptInvitation() throws Exception {
		Client a = alone(82, 51, "anna");
		Client b = alone(83, 52, "ben");
		// Accepting moves ben into anna's room 82, and both receive the new list.
		b.send("accept:82");
		a.list(82, "51#>anna", "52#ben");
		b.list(82, "51#anna", "52#>ben");
	}

	@Test
	public void closeRoomFreesEmptyRoom() throws Exception {
		Client a = alone(0, 61, "anna");
		// Closing a room the client is not in is expected to send nothing that read would see
		// before "newRoom:".
		a.send("closeRoom:84");
		a.send("createNewRoom:");
		int room = Integer.parseInt(a.read().substring("newRoom:".length()));
		a.send("accept:" + room);
		a.list(room, "61#>anna");
		Client b = new Client(100, room, 62, "ben");
		a.list(room, "61#>anna", "62#ben");
		b.list(room, "61#anna", "62#>ben");
		// After ben leaves, anna closes the room too; the emptied room's number is expected to be
		// reused by the next createNewRoom.
		b.send("closeRoom:" + room);
		a.list(room, "61#>anna");
		a.send("closeRoom:" + room);
		a.send("createNewRoom:");
		assertEquals("newRoom:" + room, a.read());
	}

	@Test
	public void disconnect() throws Exception {
		Client a = alone(0, 71, "anna");
		Client b = new Client(100, 0, 72, "ben");
		a.list(0, "71#>anna", "72#ben");
		b.list(0, "71#anna", "72#>ben");
		b.send("disconnect");
		assertEquals("disconnect accepted", b.read());
		assertNull(b.in.readLine());
		b.gone = true;
		a.list(0, "71#>anna");
	}

	@Test
	public void emptyLineOrClosedConnectionRemovesClient() throws Exception {
		Client a = alone(0, 73, "anna");
		Client b = new Client(100, 0, 74, "ben");
		a.list(0, "73#>anna", "74#ben");
		Client c = new Client(100, 0, 75, "carl");
		a.list(0, "73#>anna", "74#ben", "75#carl");
		// An empty line is expected to remove the client just as the closed socket below does.
		b.send("");
		b.gone = true;
		a.list(0, "73#>anna", "75#carl");
		c.socket.close();
		c.gone = true;
		a.list(0, "73#>anna");
	}

	@Test
	public void livenessRemovesSilentClient() throws Exception {
		Client a = alone(0, 91, "anna");
		Client silent = new Client(100, 0, 92, "ben");
		a.list(0, "91#>anna", "92#ben");
		// Ticks are driven directly through the timer listener instead of waiting for the timer.
		for (int i = 0; i < 3; i++) plugin.handleTimeElapsed(plugin.timer);
		a.send("alive");
		// The echoed sync line shows the server has read "alive" before the next ticks.
		a.send("#0#sync");
		assertEquals("#0#sync", a.read());
		// After these ticks the silent client is expected to be gone while anna, who answered,
		// stays.
		for (int i = 0; i < 4; i++) plugin.handleTimeElapsed(plugin.timer);
		a.list(0, "91#>anna");
		// The silent client received pings before being dropped; six are read before it is marked
		// gone.
		for (int pings = 0; pings < 6;) {
			if (silent.in.readLine().equals("ping")) pings++;
		}
		silent.gone = true;
	}
}
