// status synchronization with server 
public final class ServerSync implements Runnable {
	public Thread worker = null;

	public boolean registered = false;
	public boolean active = true;
	public String phoneNumber = "";
	public boolean sessionValid = false;

	/**
	 * The three credential fields are sent as 4, 8 and 8 byte fields in every sync request and are
	 * replaced by the server's reply.
	 */
	public byte[] userId = null; // sys
	public byte[] password = null; // sys
	public byte[] sessionId = null; // sys
	public String firstName = ""; // user
	public String lastName = ""; // user
	public String zipCode = ""; // user
	public String distance = "100"; // user
	public String email = ""; // user

	public SettingsStore store = null;
	/**
	 * Milliseconds when the last session was created; -1 means none, which isSessionValid treats
	 * as expired.
	 */
	public long sessionCreated = -1;
	/**
	 * Set to the current time by saveSettings; run sends the profile whenever lastSync is -1 or
	 * older than this.
	 */
	public long lastModified = -1;
	public long lastSync = -1;

	public Navigator listener = null;
	public Object callbackArg = null;

	public final boolean isSessionValid() {
		if (!sessionValid)
			return false;
		// Sessions expire 18 minutes (1,080,000 ms) after creation: created at time 0, a session
		// fails this check once the clock passes 1,080,000.
		if (sessionCreated < System.currentTimeMillis() - (1000 * 60 * 18))
			return false;
		return true;
	}

	public final String setFirstName(String fn) {
		// An empty string leaves the stored value unchanged; each setter returns whatever value is
		// now held.
		if (!fn.equals(""))
			firstName = fn;
		return firstName;
	}

	public final String setLastName(String ln) {
		if (!ln.equals(""))
			lastName = ln;
		return lastName;
	}

	public final String setZipCode(String zip) {
		if (!zip.equals(""))
			zipCode = zip;
		return zipCode;
	}

	public final String setDistance(String s) {
		if (!s.equals(""))
			distance = s;
		return distance;
	}

	public final String setEmail(String em) {
		if (!em.equals(""))
			email = em;
		return email;
	}

	public final ShoppingItem[] loadShoppingList() {
		ShoppingItem[] ret = null;
		byte[] listData = store.get("shoppinglist");
		if (listData == null || listData.length == 0) {
			ret = new ShoppingItem[0];
			return ret;
		}
		// Stored layout: one count byte, then for each item the encoded fields followed by an
		// 8-byte stamp; the loop skips by encodedLength and then by 8 to reach the next item.
		Object[] summary = Codec.decode("b", listData);
		byte[] remaining = Codec.skip(listData, 1);
		int amt = ((Integer) summary[0]).intValue();
		ret = new ShoppingItem[amt];
		Object[] data;
		for (int i = 0; i < amt; i++) {
			data = Codec.decode("*8ss*8dbsb", remaining);
			ShoppingItem si = new ShoppingItem();
			si.uuid = (byte[]) data[0];
			si.name = (String) data[1];
			si.searchTerm = (String) data[2];
			si.storeId = (byte[]) data[3];
			si.cachedAt = (int) ((Long) data[4]).longValue();
			si.type = ((Integer) data[5]).intValue();
			si.info = (String) data[6];
			si.purchased = ((Integer) data[7]).intValue() == 1;
			// skip past the encoded item
			remaining = Codec.skip(remaining, si.encodedLength());
			si.stamp = Codec.toLong(remaining);
			remaining = Codec.skip(remaining, 8);
			ret[i] = si;
		}
		// sort ret
		boolean swapped = false;
		ShoppingItem next, current;
		do {
			swapped = false;
			for (int i = 0; i < ret.length - 1; i++) {
				if (ret[i].type == 99 || ret[i + 1].type == 99)
					continue; // stationary items do not move, they are anchors.
				int aType = ret[i].type;
				int bType = ret[i + 1].type;
				if (ret[i].type > 10)
					aType -= 10;
				if (ret[i + 1].type > 10)
					bType -= 10;

				if (aType > bType) {
					next = ret[i + 1];
					current = ret[i];
					ret[i + 1] = current;
					ret[i] = next;
					swapped = true;
				}
			}
		} while (swapped);

		return ret;
	}

	public final void saveShoppingList(ShoppingItem[] items) {
		int amt = items.length;
		Object[] data;
		ShoppingItem si;
		// Writes the same layout loadShoppingList reads: count byte, then an encoded item and an
		// 8-byte stamp, repeated.
		byte[] rs = Codec.encode("b", new Object[] { new Integer(amt) }); // num items
		byte[] detail;
		byte[] stamp;
		for (int i = 0; i < amt; i++) {
			si = items[i];
			data = new Object[8];
			data[0] = si.uuid;
			data[1] = si.name;
			data[2] = si.searchTerm;
			data[3] = si.storeId;
			data[4] = new Long(si.cachedAt);
			data[5] = new Integer(si.type);
			data[6] = si.info;
			data[7] = new Integer((si.purchased) ? 1 : 0);

			detail = Codec.encode("*8ss*8dbsb", data);
			rs = Codec.append(rs, detail, detail.length);
			stamp = Codec.fromLong(items[i].stamp);
			rs = Codec.append(rs, stamp, 8);
		}
		store.put("shoppinglist", rs);
	}

	public ServerSync() {
		// Settings live in the store named sl and are loaded immediately.
		store = new SettingsStore("sl");
		loadSettings();
	}

	public final synchronized void loadSettings() {
		byte[] dat;
		if (store.size() > 0) {
			userId = store.get("UserID");
			password = store.get("Password");
			sessionId = store.get("SessionID");
			dat = store.get("lastzip");
			if (dat != null)
				zipCode = new String(dat);
			dat = store.get("lastdist");
			if (dat != null)
				distance = new String(dat);
			else
				distance = "100";
			dat = store.get("registered");
			if (dat != null && dat[0] != 0)
				registered = true;
			dat = store.get("mynumber");
			if (dat != null)
				phoneNumber = new String(dat);
			dat = store.get("myemail");
			if (dat != null)
				email = new String(dat);
			dat = store.get("session_created");
			if (dat != null)
				sessionCreated = Codec.toLong(dat);
			dat = store.get("jsessionid");
			if (dat != null) {
				NetworkConnection.jsessionId = new String(dat);
			}
			dat = store.get("fname");
			if (dat != null)
				firstName = new String(dat);
			dat = store.get("lname");
			if (dat != null)
				lastName = new String(dat);
			dat = store.get("lastsync");
			if (dat != null)
				lastSync = Codec.toLong(dat);
			// A lastModified already set in memory by saveSettings is kept rather than overwritten
			// by the stored one.
			if (lastModified == -1) {
				dat = store.get("lastmodified");
				if (dat != null)
					lastModified = Codec.toLong(dat);
			}
		} else {
			// new
			userId = new byte[4];
			password = new byte[8];
			sessionId = new byte[8];
		}

	}

	public final synchronized void saveSettings() {
		byte[] dat;
		store.put("UserID", userId);
		store.put("Password", password);
		store.put("SessionID", sessionId);
		store.put("session_created", Codec.fromLong(sessionCreated));
		if (NetworkConnection.jsessionId != null)
			store.putText("jsessionid", NetworkConnection.jsessionId);
		dat = new byte[1];
		if (registered)
			dat[0] = 1;
		store.put("registered", dat);
		store.putText("fname", firstName);
		store.putText("lname", lastName);
		store.putText("lastzip", zipCode);
		store.putText("lastdist", distance);
		store.putText("mynumber", phoneNumber);
		store.putText("myemail", email);
		// Bumping lastModified makes the next run upload the profile; commit comes last, after
		// every key is put.
		lastModified = System.currentTimeMillis();
		store.put("lastmodified", Codec.fromLong(lastModified));
		store.commit();
	}

	// this executes this thread. Do not call directly
	public final void run() {
		NetworkConnection netLink = new NetworkConnection();
		// command b, user id *4, password *8, session id *8, client type b, data length d
		Object[] args = new Object[6];
		// Command 1 with the stored credentials and client type 2; the body length follows them as
		// a long.
		args[0] = new Integer(1);
		args[1] = userId;
		args[2] = password;
		args[3] = sessionId;
		System.out.println("client-type-id: 2");
		args[4] = new Integer(2); // client type
		byte[] dat = new byte[0];
		// The profile body is built only when there is no record of a sync or settings changed
		// since; otherwise the body is empty and its length is 0.
		if (lastSync == -1 || lastSync < lastModified) {
			Object[] profile = new Object[8];
			byte[] b = new byte[6];
			byte[] tmp = zipCode.getBytes();
			// Zip is padded or cut to 6 bytes and the phone number to 16, so the fixed part of the
			// profile is 6 + 1 + 1 + 16 = 24 bytes.
			for (int i = 0; i < tmp.length && i < 6; i++)
				b[i] = tmp[i];
			profile[0] = b;
			profile[1] = new Integer(Integer.parseInt(distance));
			profile[2] = new Integer(0);
			b = new byte[16];
			tmp = phoneNumber.getBytes();
			for (int i = 0; i < tmp.length && i < 16; i++)
				b[i] = tmp[i];
			profile[3] = b;
			profile[4] = firstName;
			profile[5] = lastName;
			profile[6] = email;
			dat = store.get("shoppinglist");
			// A missing list is sent as a single zero byte; the last pattern field takes its width
			// from the list length.
			if (dat == null || dat.length == 0)
				dat = new byte[1];
			profile[7] = dat;
			String pat = "*6bb*16sss*" + dat.length;
			dat = Codec.encode(pat, profile);
		}
		args[5] = new Long(dat.length);
		byte[] data = Codec.encode("b*4*8*8bd", args);
		data = Codec.append(data, dat, dat.length);
		int rc = netLink.send(data);
		if (rc != 0) {
			listener.reportError("Cannot establish network connection to server. Please try again in a few moments. Error: " + NetworkConnection.lastError);
			return;
		}
		// read *4 user id, *8 password, *8 session id, d data length
		byte[] buf = new byte[24];
		int offset = 0;
		int len = buf.length;
		int amt = 0;
		// Reads until the 24-byte header is full or the stream ends; fewer than 2 bytes counts as
		// a rejection, and any other shortfall leaves zeros in the rest.
		while (offset < buf.length && (amt = netLink.read(buf, offset, len)) != -1) {
			offset += amt;
			len -= amt;
		}
		if (offset < 2) {
			listener.reportError("Server rejected our connection.  Try again soon or contact us at www.support-site.example. Error: " + NetworkConnection.lastError);
			return;
		}
		try {
			// buf has user and securitykey
			Object[] fields = Codec.decode("*4*8*8d", buf);
			userId = (byte[]) fields[0];
			password = (byte[]) fields[1];
			sessionId = (byte[]) fields[2];
			long dlen = ((Long) fields[3]).longValue();
			// If the server sent us data, update settings. If the server
			// sent nothing, we continue.
			sessionCreated = System.currentTimeMillis();
			store.put("session_created", Codec.fromLong(sessionCreated));
			if (dlen > 0) { // real message!
				// read the body as it arrives instead of sizing it up front
				java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				long pending = dlen;
				// Reads the body in chunks of at most 1024 bytes until dlen bytes arrive or the
				// stream ends: dlen 2500 reads 1024, 1024, then 452.
				len = (pending < chunk.length) ? (int) pending : chunk.length;
				while (pending > 0 && (amt = netLink.read(chunk, 0, len)) != -1) {
					received.write(chunk, 0, amt);
					pending -= amt;
					len = (pending < chunk.length) ? (int) pending : chunk.length;
				}
				byte[] body = received.toByteArray();
				Object[] profile = Codec.decode("*6bb*16sss", body);
				zipCode = Codec.toText((byte[]) profile[0]);
				distance = ((Integer) profile[1]).toString();
				firstName = (String) profile[4];
				offset = 24 + (firstName.length() + 1);
				lastName = (String) profile[5];
				offset += (lastName.length() + 1);
				email = (String) profile[6];
				offset += (email.length() + 1);
				byte[] listData = Codec.skip(body, offset);
				// now we're pointing to the shopping list data
				store.put("shoppinglist", listData);

			}
			sessionValid = true;
			listener.syncComplete(callbackArg);
		} catch (Exception e) {
			listener.reportError("Garbled response from ExampleCo. There may be a network problem. Try again in a few moments or visit help-site.example for more info.");
		}
	}

	public final void startSync(Navigator nav, Object callbackArg) {
		listener = nav;
		// listener and callbackArg are set before the thread starts because run reports through
		// them; each call starts a new thread.
		this.callbackArg = callbackArg;
		worker = new Thread(this);
		worker.start();

	}

	public final void persist() {
		saveSettings();
	}

}
