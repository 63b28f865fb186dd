// an item of the user's shopping list
public final class ShoppingItem {
	public byte[] uuid = new byte[8];
	public String name = "";
	public String searchTerm = "";
	public byte[] storeId = new byte[8];
	public int cachedAt = 0;
	public int type = 0;
	public String info = "";
	public boolean purchased = false;
	public long stamp = 0;

	// length of this item in the *8ss*8dbsb encoding of the list
	public final int encodedLength() {
		// For name milk, searchTerm "find milk" and info "info milk" this gives 8+5+10+8+4+1+10+1
		// = 47. Lengths are counted in bytes of the default charset, not in characters.
		return 8 + name.getBytes().length + 1 + searchTerm.getBytes().length + 1 + 8 + 4 + 1 + info.getBytes().length + 1 + 1;
	}
}
