/*
 * Accepts TCP connections without end, hands each socket to a ClientThread run on a thread of its
 * own, and keeps the clients in a list. The server observes every client it starts, and a client
 * that notifies with Boolean.FALSE is dropped from that list. The port comes from the first
 * argument, else 4000.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

public class Server implements Observer {

    private static final Logger logger = Logger.getLogger(Server.class.getName());
    private static final int DEFAULT_PORT = 4000;
    private final List<ClientThread> clients = Collections.synchronizedList(new ArrayList<ClientThread>());

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new Server().listen(new ServerSocket(port));
	}

	public void listen(final ServerSocket serverSocket) throws IOException {
		logger.info("Listening on port " + serverSocket.getLocalPort());
		while (true) {
			Socket sock = serverSocket.accept();
			logger.info("Accepted client " + sock.getRemoteSocketAddress());
			ClientThread client = new ClientThread(sock);
			client.addObserver(this);
			this.clients.add(client);
			new Thread(client).start();
		}
	}

	@Override
	public void update(Observable o, Object running) {
		// Only an argument equal to Boolean.FALSE removes the client; any other notification, null
		// included, leaves the list as it is.
		if (Boolean.FALSE.equals(running)) {
			this.clients.remove(o);
			logger.info("Dropped a client, " + this.clients.size() + " still connected");
		}
	}
}
