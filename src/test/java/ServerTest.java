/*
 * Runs one Server in the background for the whole class and talks to it over real sockets. Each
 * test's replies are checked against the words that the bundled dictionary resource holds for a
 * fragment. Each test opens its own connection through connect(), which must run before in or out
 * is used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {

    private static int port;
    private BufferedReader in;
    private PrintWriter out;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which connect() reads back.
		ServerSocket serverSocket = new ServerSocket(0);
		port = serverSocket.getLocalPort();
		Thread server = new Thread(() -> {
			try {
				new Server().listen(serverSocket);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		});
		// The accept loop never returns, so a daemon thread keeps it from holding the JVM open
		// after the tests.
		server.setDaemon(true);
		server.start();
	}

	private void connect() throws IOException {
		Socket sock = new Socket("localhost", port);
		// A line that never arrives fails the read with a timeout after five seconds instead of
		// hanging the test.
		sock.setSoTimeout(5000);
		this.in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		this.out = new PrintWriter(sock.getOutputStream(), true);
	}

	/** The shipped dictionary's words that hold the fragment. */
	private static Set<String> matches(String fragment) {
		Set<String> words = new HashSet<String>();
		Scanner dictionary = new Scanner(ServerTest.class.getResourceAsStream("/parole.txt"));
		while (dictionary.hasNext()) {
			String word = dictionary.next();
			if (word.contains(fragment))
				words.add(word);
		}
		return words;
	}

	private Set<String> readLines(int count) throws IOException {
		Set<String> lines = new HashSet<String>();
		for (int i = 0; i < count; i++)
			lines.add(this.in.readLine());
		return lines;
	}

	@Test
	public void getAnswersEveryMatchingWord() throws IOException {
		connect();
		for (String fragment : new String[] {"ca", "re"}) {
			Set<String> expected = matches(fragment);
			this.out.println("get:" + fragment);
			// Replies are gathered into a set, so their order does not matter; exactly
			// expected.size() lines are read.
			assertEquals(expected, readLines(expected.size()));
		}
	}

	@Test
	public void getWithoutMatchSendsNothing() throws IOException {
		connect();
		assertTrue(matches("xyz").isEmpty());
		this.out.println("get:xyz");
		this.out.println("get:zebra");
		// zebra serves as a marker: a first reply of zebra shows that nothing was sent for xyz.
		assertEquals("zebra", this.in.readLine());
	}

	@Test
	public void stopCutsTheAnswerShortAndKeepsTheConnection() throws IOException {
		connect();
		int all = matches("o").size();
		this.out.println("get:o");
		this.in.readLine();
		this.out.println("STOP");
		this.out.println("get:zebra");
		// Starts at one to count the reply read before STOP, then counts each further reply up to
		// the zebra marker.
		int before = 1;
		while (!"zebra".equals(this.in.readLine()))
			before++;
		assertTrue(before + " of " + all + " sent", before < all);
	}

	@Test
	public void disconnectClosesTheConnection() throws IOException {
		connect();
		this.out.println("DISCONNECT");
		assertNull(this.in.readLine());
	}

	@Test
	public void rejectedLinesAnswerErrorAndClose() throws IOException {
		// A fresh connection is opened for each line, since each rejected line is expected to end
		// its connection after ERROR.
		for (String line : new String[] {"get:a:b", "get:ca1", "get:", "hello"}) {
			connect();
			this.out.println(line);
			assertEquals(line, "ERROR", this.in.readLine());
			assertNull(line, this.in.readLine());
		}
	}
}
