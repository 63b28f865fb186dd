/*
 * Exercises the phone on its own. Each test starts a fresh program in the emulator, unregistered,
 * and waits for the registering screen. The tests cover key entry and soft keys on that screen,
 * the saving and reloading of profile and session through ServerSync, and the order in which a
 * saved shopping list comes back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

// what the phone does without a server
public class PhoneTest {
	Navigator nav;
	RegisterScreen screen;

	@Before
	public void start() throws Exception {
		nav = Emulator.start("http://localhost:1");
		screen = (RegisterScreen) Emulator.await(nav, RegisterScreen.class, null);
	}

	@Test
	public void startAndPhoneEntry() throws Exception {
		assertTrue(Emulator.paint(screen).startsWith("Register Your Phone\nEnter your 10-digit phone"));
		assertNotNull(Emulator.command(screen, "Skip"));
		// KEY_NUM0 to KEY_NUM9 are consecutive codes, so this types the ten digits 0 through 9.
		for (int key = Canvas.KEY_NUM0; key <= Canvas.KEY_NUM9; key++)
			screen.keyPressed(key);
		screen.keyPressed(Canvas.KEY_NUM5); // an eleventh digit is not taken
		assertTrue(Emulator.paint(screen).endsWith("\n012-345-6789\n"));
		assertNotNull(Emulator.command(screen, "Register"));
		assertNull(Emulator.command(screen, "Skip"));
		Emulator.press(screen, "Del");
		assertTrue(Emulator.paint(screen).endsWith("\n012-345-678\n"));
		assertNull(Emulator.command(screen, "Register"));
		for (int i = 0; i < 9; i++)
			Emulator.press(screen, "Del");
		Emulator.paint(screen);
		assertNull(Emulator.command(screen, "Del"));
		Emulator.press(screen, "Skip");
		Emulator.await(nav, List.class, "Shopping List");
	}

	static String profile(ServerSync s) {
		// Joins every saved field and the static cookie into one string, so a single assertEquals
		// compares a whole profile.
		return s.firstName + s.lastName + s.zipCode + s.distance + s.email + s.phoneNumber + s.registered + new String(s.userId) + new String(s.password)
				+ new String(s.sessionId) + s.sessionCreated + s.lastModified + NetworkConnection.jsessionId;
	}

	@Test
	public void profileSettingsPersist() throws Exception {
		ServerSync sync = nav.sync;
		assertFalse(sync.isSessionValid()); // before a sync
		sync.setFirstName("Ann");
		assertEquals("Ann", sync.setFirstName("")); // "" keeps the old value
		sync.setLastName("Lee");
		sync.setZipCode("12345");
		sync.setDistance("25");
		sync.setEmail("ann@example.com");
		sync.phoneNumber = "5551234567";
		sync.registered = true;
		sync.userId = "user".getBytes();
		sync.password = "password".getBytes();
		sync.sessionId = "session!".getBytes();
		// With sessionValid set, a session 17 minutes old counts as valid and one 19 minutes old
		// does not, as the lines below check.
		sync.sessionCreated = System.currentTimeMillis() - 17 * 60 * 1000;
		NetworkConnection.jsessionId = "abc";
		sync.saveSettings();
		String saved = profile(sync);
		// Cleared so that the equality below shows that constructing a ServerSync restores the
		// cookie from the store.
		NetworkConnection.jsessionId = null;
		ServerSync back = new ServerSync();
		assertEquals(saved, profile(back));

		back.sessionValid = true;
		assertTrue(back.isSessionValid());
		back.sessionCreated -= 2 * 60 * 1000; // 19 minutes old
		assertFalse(back.isSessionValid());
	}

	static ShoppingItem item(String name, int type) {
		ShoppingItem si = new ShoppingItem();
		// uuid and storeId are shorter than 8 bytes and come back zero-padded, hence the toText
		// comparisons below.
		si.uuid = ("#" + name).getBytes();
		si.name = name;
		si.searchTerm = "find " + name;
		si.storeId = ("@" + name).getBytes();
		si.cachedAt = 1000 + type;
		si.type = type;
		si.info = "info " + name;
		si.purchased = type % 2 == 1;
		// Every byte of the stamp is nonzero, so a lost or swapped byte shows up.
		si.stamp = 0x0102030405060708L + type;
		return si;
	}

	@Test
	public void shoppingListPersistsSorted() throws Exception {
		ShoppingItem[] items = { item("soap", 12), item("milk", 1), item("anchor", 99), item("bread", 3), item("eggs", 2) };
		nav.sync.saveShoppingList(items);
		// persist puts the list into the record store, where the new ServerSync below reads it.
		nav.sync.persist();

		ShoppingItem[] back = new ServerSync().loadShoppingList();
		// soap (type 12 counts as 2) moves after milk; the anchor at type 99 stays; eggs move before bread
		int[] order = { 1, 0, 2, 4, 3 };
		assertEquals(order.length, back.length);
		for (int i = 0; i < order.length; i++) {
			ShoppingItem a = items[order[i]], b = back[i];
			assertEquals(Codec.toText(a.uuid) + a.name + a.searchTerm + Codec.toText(a.storeId) + a.cachedAt + a.type + a.info + a.purchased + a.stamp,
					Codec.toText(b.uuid) + b.name + b.searchTerm + Codec.toText(b.storeId) + b.cachedAt + b.type + b.info + b.purchased + b.stamp);
		}
	}
}
