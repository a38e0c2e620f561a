/*
 * Serves one client connection. The constructor loads a word list from a classpath resource; run()
 * then reads lines from the socket and answers "get:<text>" by passing the matching words to a
 * SenderThread on a single-thread executor. STOP cancels the current sender but keeps reading,
 * while DISCONNECT or any malformed line ends the loop. On exit, stop() shuts the executor and
 * socket, and observers are notified with the running flag.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Observable;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientThread extends Observable implements Runnable {

    private static final Logger logger = Logger.getLogger(ClientThread.class.getName());
    private final Socket sock;
    private final ExecutorService executor;
    /**
     * Holds only the most recently started sender, which is the one STOP can cancel.
     */
    private SenderThread st;
    private boolean running;
    private ArrayList < String > dictionary; //dizionario di parole lette da parole.txt


	public ClientThread( final Socket socket) throws FileNotFoundException {
        this.sock = Objects.requireNonNull(socket, "Client socket must not be null");
        this.executor = Executors.newSingleThreadExecutor();
        this.dictionary=new ArrayList< String>();

        
        //riempio dizionario
        Scanner dataReader = new Scanner(this.getClass().getResourceAsStream("parole.txt"));
        while(dataReader.hasNext()) {
        	this.dictionary.add(dataReader.next());
        }
        dataReader.close();
        //fine riempimento
        
	}

	@Override
    public void run() {
    	
    	this.running = true;
    	
		try (Scanner inFromClient = new Scanner(this.sock.getInputStream());
			 PrintWriter outToClient = new PrintWriter(this.sock.getOutputStream());) 
		{
			
			while (running) {
				
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedException();
				
				// nextLine throws NoSuchElementException once the client closes its stream, which
				// the catch below logs as a reset connection.
				String line = inFromClient.nextLine();
				
				String ln;
				
				
				// Only the logged copy is cut to 100 characters; parsing below still uses the full
				// line.
				if (line.length()<=100) {
					ln=line;
					
				}else {
					ln=line.substring(0, 100);
				}
				
				logger.info("Received: " + ln);

				//Controllo che non ci sia più di un parametro
				if (line.chars().filter(ch -> ch == ':').count() > 1) {
					
						// More than one colon means more than one argument, so the reply is ERROR
						// and the break closes the connection.
						outToClient.println("ERROR");
						outToClient.flush();
						logger.warning("Client misbehaved, force connection close.");
						break;
					
				}
				
				// mi arriva un comando , parse del comando
				String cmd=line.split(":")[0];
				
				if(cmd.equalsIgnoreCase("get")) {//controllo cmd==get
					
					// split drops trailing empty strings, so "get:" gives one token and ends in
					// the final ERROR branch, while "get:cat" gives two.
					String[] cmdtok=line.split(":");
					
					if (cmdtok.length<1) {//cmd va fatto partire con not found (vuoto)
						st=new SenderThread(outToClient,Collections.singletonList("Not Found"));
						executor.execute(st);
					}else if(cmdtok.length==2){//un solo argomento

						if (!cmdtok[1].equals("")) { //se è vuoto ERROR

							// The argument must be letters followed by exactly one character
							// outside the listed set. For example, "cat" matches as "ca" plus "t",
							// but "ca7" fails because '7' is in the set.
							if (cmdtok[1].matches("[A-Za-z]*[^!@#$%Â£$\"&*()_+=|\\/\\\\\\[\\]<>?{}~,.:;0-9-]")) {//check che l'argomento di get sia senza caratteri speciali
								st = new SenderThread(outToClient, findWord(cmdtok[1])); //executo threadsender facendo ricerca sull'elemento dato dal client dopo i due punti
								executor.execute(st);
							}else {
								outToClient.print("ERROR");
								outToClient.flush();
								logger.warning("Client misbehaved, force connection close.");
								break;
							}

						}else {
							outToClient.println("ERROR");
							outToClient.flush();
							logger.warning("Client misbehaved, force connection close.");
							break;
						}
					}else {
						outToClient.print("ERROR");
						outToClient.flush();
						logger.warning("Client misbehaved, force connection close.");
						break;
					}
						
					
					
					
				}else if(line.equalsIgnoreCase("STOP")||line.equalsIgnoreCase("DISCONNECT")) {//controllo comando STOP o DISCONNECT
					
					// Cancels the running sender and waits up to 100 ms on the executor before
					// reading the next line.
					if (st!=null) {
						st.stop();
						executor.awaitTermination(100L, TimeUnit.MILLISECONDS);
					}
					if (line.equalsIgnoreCase("STOP")) {//STOP continua, DISCONNECT chiude la connessione
						continue;
					}else {
						break;
					}
					
				}else {//ERROR
					
					outToClient.println("ERROR");
					outToClient.flush();
					logger.warning("Client misbehaved, force connection close.");
					break;
				}
				
				
			}

			this.sock.close();

		}catch (NoSuchElementException ex) {
			logger.info("Connection reset by peer " + this.sock.getRemoteSocketAddress());
		} catch (IOException | InterruptedException ex) {
			logger.log(Level.WARNING, String.format("Error handling client %s: ", 
					this.sock.getRemoteSocketAddress()), ex);
		} finally {
			// stop() sets running to false, or returns early when it is already false, so
			// observers always receive false here.
			this.stop();
			setChanged();
	        notifyObservers(running);
		}
		
	}
	
	/**
	 * Guarded by running so repeated calls do nothing. shutdownNow interrupts the sender, and
	 * closing the socket unblocks a pending read in run().
	 */
	public void stop() {
		
		if (!this.running) return; 
		
		try {
			logger.info("Closing connection to " + this.sock.getRemoteSocketAddress());
			this.executor.shutdownNow();
			this.sock.close();
		} catch (IOException ex) {
			logger.log(Level.WARNING, "I/O Error closing client socket", ex);
		}
		this.running = false;
	}

	/**
	 * Case-sensitive substring match over the dictionary. The result is shuffled so the order
	 * differs per request, and it is empty when nothing matches.
	 */
	private List<String> findWord(String text) {

		List<String> wordlist = new ArrayList<String>();

		for(String s :this.dictionary) 
			if(s.contains(text))
				wordlist.add(s);
		
		Collections.shuffle(wordlist);
		return wordlist;
	}


	
}
