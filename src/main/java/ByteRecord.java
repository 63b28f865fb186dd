/**
 * Base record holding one byte array, left null until a caller assigns data.
 */
public class ByteRecord {

	public byte[] data = null;
	
	public ByteRecord() {
	}
	
}
