// an exchange with the server: builds the request and takes the answer as it arrives
public abstract class Decoder {
	public boolean enabled = true;
	public boolean failed = false;
	public String path = null;

	public abstract byte[] buildRequest();

	/**
	 * Only the first amt bytes of buf hold data for this call.
	 */
	public abstract void onData(byte[] buf, int amt);

	public abstract void reset();
}
