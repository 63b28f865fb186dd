/*
 * Serialises values to bytes and back under one pattern string, so decode must get the same
 * pattern that encode used. encode appends to a growing stream, while decode moves a read position
 * through the array; both call digitsEnd to read the count after '*'. The other helpers join and
 * split raw arrays for callers that build records by hand.
 */
import java.io.ByteArrayOutputStream;

// packs values into bytes and back by a pattern: b byte, d four-byte number, s text ending in 0, *N N bytes
public final class Codec {

	public static byte[] encode(String pattern, Object[] values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int v = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// One value is taken per pattern letter, in order; a "*N" takes one value in all, and
			// a letter not listed still takes one.
			Object o = values[v++];
			if (c == 'b') {
				out.write(((Integer) o).intValue());
			} else if (c == 'd') {
				// Takes the low 32 bits of a Long, high byte first, so 0xfedcba98 gives fe dc ba
				// 98.
				long l = ((Long) o).longValue();
				for (int shift = 24; shift >= 0; shift -= 8)
					out.write((int) (l >> shift));
			} else if (c == 's') {
				byte[] b = ((String) o).getBytes();
				out.write(b, 0, b.length);
				out.write(0);
			} else if (c == '*') {
				int end = digitsEnd(pattern, i + 1);
				byte[] b = new byte[Integer.parseInt(pattern.substring(i + 1, end))];
				byte[] src = (byte[]) o;
				// The field always takes exactly N bytes: shorter input is zero-padded and longer
				// input cut, so "abc" under *12 gives abc followed by nine zero bytes.
				System.arraycopy(src, 0, b, 0, Math.min(b.length, src.length));
				out.write(b, 0, b.length);
				// The loop's own increment then lands just past the digits.
				i = end - 1;
			}
		}
		return out.toByteArray();
	}

	public static Object[] decode(String pattern, byte[] data) {
		// There is one slot per pattern character, filled from the front, so "*12" yields three
		// slots with only the first filled and the rest left null.
		Object[] ret = new Object[pattern.length()];
		int v = 0;
		int pos = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == 'b') {
				ret[v++] = new Integer(data[pos++] & 0xff);
			} else if (c == 'd') {
				long l = 0;
				for (int j = 0; j < 4; j++)
					l = (l << 8) | (data[pos++] & 0xff);
				ret[v++] = new Long(l);
			} else if (c == 's') {
				int end = textEnd(data, pos);
				ret[v++] = new String(data, pos, end - pos);
				// Steps over the terminating 0.
				pos = end + 1;
			} else if (c == '*') {
				int end = digitsEnd(pattern, i + 1);
				byte[] b = new byte[Integer.parseInt(pattern.substring(i + 1, end))];
				System.arraycopy(data, pos, b, 0, b.length);
				ret[v++] = b;
				pos += b.length;
				i = end - 1;
			}
		}
		return ret;
	}

	// index after the digits that start at i
	private static int digitsEnd(String pattern, int i) {
		// A '*' with no digits after it returns i unchanged, which leaves parseInt nothing to
		// read, so it throws NumberFormatException.
		while (i < pattern.length() && Character.isDigit(pattern.charAt(i)))
			i++;
		return i;
	}

	// a followed by the first amt bytes of b
	public static byte[] append(byte[] a, byte[] b, int amt) {
		byte[] ret = new byte[a.length + amt];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, amt);
		return ret;
	}

	// a without its first n bytes
	public static byte[] skip(byte[] a, int n) {
		byte[] ret = new byte[a.length - n];
		System.arraycopy(a, n, ret, 0, ret.length);
		return ret;
	}

	// index of the 0 byte that ends the text starting at from, or the length
	private static int textEnd(byte[] b, int from) {
		while (from < b.length && b[from] != 0)
			from++;
		return from;
	}

	// the text before the first 0 byte
	public static String toText(byte[] b) {
		return new String(b, 0, textEnd(b, 0));
	}

	public static byte[] fromLong(long l) {
		byte[] ret = new byte[8];
		for (int i = 7; i >= 0; i--) {
			// The value is stored big-endian, so -2 gives seven 0xff bytes and then 0xfe.
			ret[i] = (byte) l;
			l >>= 8;
		}
		return ret;
	}

	public static long toLong(byte[] b) {
		long l = 0;
		for (int i = 0; i < 8; i++)
			l = (l << 8) | (b[i] & 0xff);
		return l;
	}
}
