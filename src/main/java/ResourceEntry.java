// what a request to the server is made of
public final class ResourceEntry extends ByteRecord {
	public boolean enabled = true;
	public String path = null; // null: the connection's own address
	public byte[] phoneNumber = null;
	public byte[] extra = null;
}
