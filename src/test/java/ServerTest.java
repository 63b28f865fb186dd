/*
 * Runs the program against a CompanyServer that is started on a free port for each test and
 * stopped after it. startProgram gives the phone a profile and a two-item list but no
 * registration. register types a number and presses Register, and alert dismisses the Alert that
 * ends sync and email attempts. The tests check what reaches the server's accounts and outbox,
 * what the phone saves, and which messages appear when the server refuses a request or cannot be
 * reached.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// what the phone does with the server, against the replacement in stubs/
public class ServerTest {
	CompanyServer server;
	Navigator nav;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from http.
		server = CompanyServer.start(0);
		startProgram(server.http.getAddress().getPort());
	}

	@After
	public void stop() {
		server.http.stop(0);
	}

	// starts the program, not registered, with a profile and a shopping list
	void startProgram(int port) throws Exception {
		// The cookie is static and outlives a program start in this JVM, so each start clears it.
		NetworkConnection.jsessionId = null;
		nav = Emulator.start("http://localhost:" + port);
		nav.sync.setFirstName("Ann");
		nav.sync.setEmail("ann@example.com");
		nav.sync.saveShoppingList(new ShoppingItem[] { PhoneTest.item("milk", 1), PhoneTest.item("bread", 3) });
		Emulator.await(nav, RegisterScreen.class, null);
	}

	// types the number, presses Register and returns the screen that follows
	Displayable register(String digits) throws Exception {
		RegisterScreen screen = (RegisterScreen) Emulator.await(nav, RegisterScreen.class, null);
		for (char c : digits.toCharArray())
			screen.keyPressed(Canvas.KEY_NUM0 + c - '0');
		Emulator.press(screen, "Register");
		// The screen that follows is a different object, such as the new RegisterScreen that
		// showScreenFor puts up while the exchange runs.
		return Emulator.awaitChange(nav, screen);
	}

	// the text of the Alert, which leads to the shopping list
	String alert() throws Exception {
		Alert alert = (Alert) Emulator.await(nav, Alert.class, null);
		Emulator.press(alert, "OK");
		Emulator.await(nav, List.class, "Shopping List");
		return alert.getString();
	}

	@Test
	public void registerAndSync() throws Exception {
		register("5551234567");
		List list = (List) Emulator.await(nav, List.class, "Shopping List");
		assertEquals("bread", list.getString(1)); // went up and came back
		CompanyServer.Account account = server.accounts.get("5551234567");
		// Slot 4 is the first text, after *6, two single bytes and *16; it holds the first name
		// that the sync sent.
		assertEquals("Ann", Codec.decode("*6bb*16sss", account.profile)[4]);
		ServerSync saved = new ServerSync();
		assertEquals("true 5551234567 Ann " + NetworkConnection.jsessionId, saved.registered + " " + saved.phoneNumber + " " + saved.firstName + " " + new String(saved.store.get("jsessionid")));
		assertArrayEquals(account.userId, saved.userId);
		assertArrayEquals(account.password, saved.password);
		assertArrayEquals(account.sessionId, saved.sessionId); // the one the sync handed out

		byte[] before = account.sessionId;
		String cookie = NetworkConnection.jsessionId;
		// A profile with a different first name, set on the server without the phone's knowledge.
		account.profile = Codec.encode("*6bb*16sss*1", new Object[] { new byte[0], 100, 0, new byte[0], "Bo", "", "", new byte[1] });
		// Calling startApp again builds a new ServerSync from the store, which is now registered,
		// so the program syncs.
		nav.startApp(); // registered: synchronises at start
		assertTrue(Emulator.awaitChange(nav, list) instanceof List);
		assertEquals("Bo", nav.sync.firstName); // unchanged since the last sync: not sent over the server's newer profile
		assertFalse(Arrays.equals(before, account.sessionId));
		assertArrayEquals(account.sessionId, nav.sync.sessionId);
		assertTrue(nav.sync.isSessionValid());
		assertEquals(cookie, NetworkConnection.jsessionId); // sent back, so the server set no other
	}

	@Test
	public void registrationErrors() throws Exception {
		// CompanyServer refuses a number that starts with 0.
		RegisterScreen screen = (RegisterScreen) register("0551234567");
		assertTrue(Emulator.awaitText(screen, "Could not register").startsWith("Could not register"));
		Emulator.press(screen, "Skip");
		Emulator.await(nav, List.class, "Shopping List");

		ServerSocket silent = new ServerSocket(0); // takes the connection, never answers, then goes away
		startProgram(silent.getLocalPort());
		screen = (RegisterScreen) register("5551234567");
		// Still registering: the silent socket never answers, so send blocks.
		assertTrue(Emulator.paint(screen).startsWith("Registering...\n"));
		int frame = screen.loadingFrame;
		Thread.sleep(500);
		// The timer keeps the loading animation moving while the exchange thread waits.
		assertNotEquals(frame, screen.loadingFrame);
		// Closing the socket makes the exchange fail, and its lastError appears on screen in
		// parentheses.
		silent.close();
		String text = Emulator.awaitText(screen, "Registration Error");
		assertTrue(text.replace('\n', ' ').contains("(" + NetworkConnection.lastError + ")"));
		Emulator.press(screen, "Skip");
		Emulator.await(nav, List.class, "Shopping List");
	}

	@Test
	public void syncErrors() throws Exception {
		nav.sync.registered = true; // with an account the server doesn't know
		nav.sync.persist();
		nav.startApp();
		// CompanyServer answers an unknown account with an empty body.
		assertTrue(alert().startsWith("Server rejected our connection."));
		server.http.stop(0);
		nav.startApp();
		assertTrue(alert().startsWith("Cannot establish network connection to server."));
	}

	// emails the first item of the shopping list to that address, looking at the preview and back once
	String email(String to) throws Exception {
		Emulator.press(Emulator.await(nav, List.class, "Shopping List"), "Email");
		Form form = (Form) Emulator.await(nav, Form.class, "Email: milk");
		// Fields 1, 2 and 3 hold the address, the subject and the message; the address starts out
		// as the profile's email.
		assertEquals("ann@example.com Re: milk", ((TextField) form.get(1)).getString() + " " + ((TextField) form.get(2)).getString());
		((TextField) form.get(1)).setString(to);
		((TextField) form.get(3)).setString("Look at this");
		Emulator.press(form, "Preview");
		Emulator.press(Emulator.await(nav, Form.class, "Preview: milk"), "Back");
		form = (Form) Emulator.await(nav, Form.class, "Email: milk");
		assertEquals(to + " Look at this", ((TextField) form.get(1)).getString() + " " + ((TextField) form.get(3)).getString());
		Emulator.press(form, "Preview");
		Emulator.press(Emulator.await(nav, Form.class, "Preview: milk"), "Send");
		return alert();
	}

	@Test
	public void sendEmail() throws Exception {
		register("5551234567");
		Emulator.press(Emulator.await(nav, List.class, "Shopping List"), "Email");
		Emulator.press(Emulator.await(nav, Form.class, "Email: milk"), "Back");
		// An empty address is refused, and nothing reaches the outbox, as the count below shows.
		assertEquals("Your email could not be sent.", email(""));
		assertEquals("Your email was sent.", email("bob@example.com"));
		assertEquals(1, server.outbox.size());
		Object[] mail = server.outbox.get(0);
		assertArrayEquals(server.accounts.get("5551234567").userId, (byte[]) mail[0]);
		// The product id is the first item's uuid zero-padded to 8 bytes, hence toText.
		assertEquals("bob@example.com Re: milk Look at this #milk", mail[1] + " " + mail[2] + " " + mail[3] + " " + Codec.toText((byte[]) mail[4]));

		startProgram(server.http.getAddress().getPort()); // a phone that skipped registration
		Emulator.press(Emulator.await(nav, RegisterScreen.class, null), "Skip");
		// Without registration, no account matches the phone's userId and password.
		assertEquals("Your email could not be sent.", email("bob@example.com"));
	}
}
