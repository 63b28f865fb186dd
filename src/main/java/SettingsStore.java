/*
 * Keeps named byte values in a Hashtable. The constructor loads them from the record store and
 * only commit writes them back; get and put touch memory alone. commit rewrites the whole store,
 * so afterwards it holds exactly what the table holds.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// named byte entries kept in a record store, one record each: the name, a 0 byte, the value
public final class SettingsStore {
	public String name;
	public Hashtable entries = new Hashtable();

	public SettingsStore(String name) {
		this.name = name;
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				byte[] rec = records.nextRecord();
				String key = Codec.toText(rec);
				// A record "lastsync", then 0, then eight bytes gives the key lastsync with those
				// eight bytes; so a key may not contain a 0 byte, while a value may.
				entries.put(key, Codec.skip(rec, key.getBytes().length + 1));
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// Entries read before the failure are kept.
			System.out.println("CANNOT READ SETTINGS: " + e);
		}
	}

	public final byte[] get(String key) {
		return (byte[]) entries.get(key);
	}

	public final void put(String key, byte[] value) {
		// Hashtable rejects null keys and null values with a NullPointerException.
		entries.put(key, value);
	}

	public final void putText(String key, String value) {
		entries.put(key, value.getBytes());
	}

	public final int size() {
		return entries.size();
	}

	// writes all entries in place of what the record store held
	public final void commit() {
		try {
			RecordStore.deleteRecordStore(name);
			RecordStore rs = RecordStore.openRecordStore(name, true);
			Enumeration keys = entries.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				byte[] value = get(key);
				byte[] rec = Codec.append(Codec.encode("s", new Object[] { key }), value, value.length);
				rs.addRecord(rec, 0, rec.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("CANNOT SAVE SETTINGS: " + e);
		}
	}
}
