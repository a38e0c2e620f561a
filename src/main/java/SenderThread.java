import java.io.PrintWriter;
import java.util.List;

public class SenderThread implements Runnable {

    // Pause between two words: shorter than the 100 ms ClientThread waits after stop().
    private static final long PAUSE_MILLIS = 50L;
    private final PrintWriter out;
    private final List<String> words;
    private volatile boolean running = true;

	public SenderThread(final PrintWriter out, final List<String> words) {
		this.out = out;
		this.words = words;
	}

	@Override
	public void run() {
		try {
			for (String word : this.words) {
				// Checked before each word, so stop() takes effect at the next word; a word
				// already printed is not taken back.
				if (!this.running)
					return;
				this.out.println(word);
				// Flushing sends each word before the pause rather than when the buffer fills.
				this.out.flush();
				Thread.sleep(PAUSE_MILLIS);
			}
		} catch (InterruptedException ex) {
			// ClientThread shut the executor down: the transmission ends here.
		}
	}

	public void stop() {
		this.running = false;
	}
}
