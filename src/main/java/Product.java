// a product that can be emailed
public final class Product {
	public String name = "";
	/**
	 * Eight bytes, the width of the *8 product id in the email request.
	 */
	public byte[] id = new byte[8];
}
