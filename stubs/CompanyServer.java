// Stand-in for the company server, which can't be had: a small working replacement that speaks
// register (6), sync (1) and email (2) on one HTTP endpoint and keeps everything in memory.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CompanyServer {

	static final class Account {
		byte[] userId;
		byte[] password;
		byte[] sessionId;
		byte[] profile = new byte[0];
	}

	final Map<String, Account> accounts = new LinkedHashMap<>(); // by phone number
	final List<Object[]> outbox = new ArrayList<>(); // user id, to, subject, message, product id
	final SecureRandom random = new SecureRandom();
	HttpServer http;

	public static void main(String[] args) throws IOException {
		start(8080);
		System.out.println("Company server replacement on http://localhost:8080");
	}

	// starts on the port, 0 for any free one
	public static CompanyServer start(int port) throws IOException {
		CompanyServer server = new CompanyServer();
		server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	void handle(HttpExchange exchange) throws IOException {
		byte[] request = exchange.getRequestBody().readAllBytes();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.contains("JSESSIONID="))
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + Long.toHexString(random.nextLong()) + "; Path=/");
		byte[] answer = (request.length == 0) ? new byte[0] : answer(request);
		exchange.sendResponseHeaders(200, (answer.length == 0) ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	byte[] answer(byte[] request) {
		switch (request[0]) {
		case 6:
			return register(Codec.toText((byte[]) Codec.decode("b*16*3", request)[1]));
		case 1:
			return sync(Codec.decode("b*4*8*8bd", request), Codec.skip(request, 26));
		case 2:
			return email(Codec.decode("b*4*8*8sss*8", request));
		default:
			return new byte[0];
		}
	}

	byte[] register(String phone) {
		if (!phone.matches("[2-9][0-9]{9}")) // ten digits, and no area code starts with 0 or 1
			return Codec.encode("b*4*8*8", new Object[] { 1, new byte[0], new byte[0], new byte[0] });
		Account account = accounts.get(phone);
		if (account == null) {
			account = new Account();
			account.userId = Codec.encode("d", new Object[] { (long) accounts.size() + 1 });
			accounts.put(phone, account);
		}
		account.password = bytes(8);
		account.sessionId = bytes(8);
		return Codec.encode("b*4*8*8", new Object[] { 0, account.userId, account.password, account.sessionId });
	}

	byte[] sync(Object[] header, byte[] body) {
		Account account = find((byte[]) header[1], (byte[]) header[2]);
		if (account == null)
			return new byte[0];
		long length = (Long) header[5];
		if (length > 0)
			account.profile = Arrays.copyOf(body, (int) length);
		account.sessionId = bytes(8);
		byte[] head = Codec.encode("*4*8*8d", new Object[] { account.userId, account.password, account.sessionId, (long) account.profile.length });
		return Codec.append(head, account.profile, account.profile.length);
	}

	byte[] email(Object[] mail) {
		Account account = find((byte[]) mail[1], (byte[]) mail[2]);
		if (account == null || ((String) mail[4]).isEmpty())
			return new byte[] { 1 };
		outbox.add(new Object[] { account.userId, mail[4], mail[5], mail[6], mail[7] });
		System.out.println("MAIL to " + mail[4] + ": " + mail[5] + " / " + mail[6] + " (product " + HexFormat.of().formatHex((byte[]) mail[7]) + ")");
		return new byte[] { 0 };
	}

	Account find(byte[] userId, byte[] password) {
		for (Account account : accounts.values())
			if (Arrays.equals(account.userId, userId) && Arrays.equals(account.password, password))
				return account;
		return null;
	}

	byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}
}
