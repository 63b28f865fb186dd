/*
 * Round-trips one pattern that covers every field kind, and checks the raw-array helpers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// the byte patterns that the wire and the record store rest on
public class CodecTest {

	@Test
	public void roundTrip() {
		byte[] data = Codec.encode("bds*12s*2", new Object[] { 200, 0xfedcba98L, "milk", "abc".getBytes(), "", new byte[] { 1, 2, 3 } });
		// The length is 1 byte, 4 for the number, milk and its 0, 12, one 0 for the empty text,
		// then 2.
		assertEquals(1 + 4 + 5 + 12 + 1 + 2, data.length);
		data = Codec.append(data, new byte[] { 7, 7, 7 }, 2);
		Object[] o = Codec.decode("bds*12s*2", data); // bytes after the pattern are ignored
		assertEquals(200, o[0]);
		assertEquals(0xfedcba98L, o[1]);
		assertEquals("milk", o[2]);
		assertArrayEquals("abc\0\0\0\0\0\0\0\0\0".getBytes(), (byte[]) o[3]); // zero-filled
		assertEquals("", o[4]);
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) o[5]); // cut to two
		assertArrayEquals(new byte[] { 7, 7 }, Codec.skip(data, data.length - 2));
		assertEquals("abc", Codec.toText((byte[]) o[3]));
		// -2 passes through all eight bytes, sign included.
		assertEquals(-2L, Codec.toLong(Codec.fromLong(-2L)));
		// Nine bytes are given, and toLong reads only the first eight.
		assertEquals(0x0102030405060708L, Codec.toLong(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }));
	}
}
