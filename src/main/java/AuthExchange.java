//gets a session from the server
public final class AuthExchange extends Decoder {

	public ResourceEntry credentials = null;
	public byte[] buffer = null;

	public boolean complete = false;
	public int status = -1;

	public byte[] sessionId = null;
	public byte[] token = null;
	public byte[] serverKey = null;

	public AuthExchange(ResourceEntry credentials) {
		this.credentials = credentials;
		enabled = credentials.enabled;
	}

	/**
	 * Request layout: one byte holding 6, the 16-byte phone number, then the 3-byte extra field;
	 * RegisterScreen supplies a zero-padded number and a zeroed extra.
	 */
	public final byte[] buildRequest() {
		Object[] o = new Object[3];
		o[0] = new Integer(6);
		o[1] = credentials.phoneNumber;
		o[2] = credentials.extra;
		return Codec.encode("b*16*3", o);
	}

	public final void onData(byte[] buf, int amt) {
		if (buffer == null) {
			buffer = new byte[amt];
			System.arraycopy(buf, 0, buffer, 0, amt);
		} else {
			buffer = Codec.append(buffer, buf, amt);
		}
		// The reply is one status byte plus 4, 8 and 8 byte fields, 21 bytes in all, so decoding
		// waits until that many have arrived across calls.
		if (buffer.length < 21) { // not enough data yet
			return;
		}
		Object[] o = Codec.decode("b*4*8*8", buffer);
		status = ((Integer) o[0]).intValue();
		// A nonzero status still marks the exchange complete, leaving sessionId, token and
		// serverKey null.
		if (status != 0) {
			complete = true;
			System.out.println("SERVED REJECTED AUTHENTICATION! : " + status);
			return;
		}
		sessionId = (byte[]) o[1];
		token = (byte[]) o[2];
		serverKey = (byte[]) o[3];
		complete = true;
	}

	// resets for another network contact
	public final void reset() {
		// Clearing the buffer lets a new contact build a fresh reply; complete and status are left
		// as they are.
		buffer = null;
	}

}
