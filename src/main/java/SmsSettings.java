/**
 * Settings record: an SMS path, an enabled flag, three cached byte arrays and a title.
 */
public final class SmsSettings extends ByteRecord {
	public String smsPath = "/m/x/sms.m";
	public boolean enabled = true;
	public byte[] cachedBytes = null;
	public byte[] cachedKey = null;
	public byte[] cachedToken = null;
	public String title;
}
