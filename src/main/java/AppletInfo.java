import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * System services for the applet: the event queue, the cache and uid files, URL requests and
 * threads completed in the background, and the sound device.
 */
final class AppletInfo implements Runnable {
	static int clientVersion = 1;
	static int buildVersion = 1;
	Applet applet;
	EventQueue eventQueue;
	RandomFileStream dataHandle;
	RandomFileStream indexHandle;
	RandomFileStream uidHandle;
	private SoundDevice soundDevice;
	/**
	 * The request queue, oldest first. Each node links to the next newer node through prev.
	 */
	private LinkNode first;
	private LinkNode last;

	/**
	 * Opens the cache files in the folder that the setting "client.cache" names, by default
	 * .gamecache under the user's home. A file that cannot be opened stays null.
	 */
	AppletInfo(Applet applet) {
		this.applet = applet;
		try {
			// When the system event queue cannot be had, eventQueue stays null, so users must
			// check it.
			eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		} catch (Throwable t) {
			eventQueue = null;
		}
		File folder = new File(System.getProperty("client.cache",
				System.getProperty("user.home") + File.separator + ".gamecache"));
		folder.mkdirs();
		try {
			// Both files open in one try, so if either fails, both handles end up null.
			dataHandle = new RandomFileStream(new File(folder, "main_file_cache.dat"), "rw", 52428800L);
			indexHandle = new RandomFileStream(new File(folder, "main_file_cache.idx"), "rw", 1048576L);
		} catch (IOException e) {
			dataHandle = null;
			indexHandle = null;
		}
		try {
			uidHandle = new RandomFileStream(new File(folder, "uid.dat"), "rw", 25L);
		} catch (IOException e) {
			uidHandle = null;
		}
		// A daemon thread, so this queue never keeps the JVM alive on its own.
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Queues a request for the URL. The returned node gets tag 1 and a DataInputStream in next
	 * once the URL is open, or tag 2 when it fails.
	 */
	final LinkNode openRequest(URL url, int type) {
		LinkNode node = new LinkNode();
		node.index = type;
		node.attachment = url;
		enqueue(node);
		return node;
	}

	/**
	 * Runs the runnable on a new daemon thread with the given priority.
	 */
	final LinkNode attach(Runnable runnable, int priority) {
		LinkNode node = new LinkNode();
		node.index = 1;
		node.attachment = runnable;
		node.sortKey = priority;
		enqueue(node);
		return node;
	}

	final SoundDevice getSoundDevice(int check) {
		if (soundDevice == null)
			soundDevice = new SoundDevice();
		return soundDevice;
	}

	/**
	 * Appends at the tail. notify wakes the thread waiting in run.
	 */
	private synchronized void enqueue(LinkNode node) {
		if (last == null)
			first = node;
		else
			last.prev = node;
		last = node;
		notify();
	}

	/**
	 * One thread serves every node in order, so a slow URL open delays all later requests.
	 */
	public final void run() {
		for (;;) {
			LinkNode node;
			synchronized (this) {
				while (first == null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				node = first;
				first = node.prev;
				if (first == null)
					last = null;
			}
			try {
				// Index 0 is a URL request; any other index starts the attached runnable as a
				// thread.
				if (node.index == 0) {
					node.next = new DataInputStream(((URL) node.attachment).openStream());
				} else {
					Thread started = new Thread((Runnable) node.attachment);
					started.setDaemon(true);
					started.setPriority(node.sortKey);
					started.start();
					node.next = started;
				}
				// Tag 1 means next holds the stream or the thread; tag 2 means the open or start
				// threw.
				node.tag = 1;
			} catch (Exception e) {
				node.tag = 2;
			}
		}
	}
}
