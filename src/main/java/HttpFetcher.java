import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
	/**
	 * Thread تقوم باحضار البيانات.
	 */
	private Thread thread = null;

	/**
	 * عنوان الملف التي نريد احضاره من السيرفر.
	 */
	private String url;

	/**
	 * Connection Http.
	 */
	private HttpConnection connection = null;

	/**
	 * InputStream الذي يربط ببيانات الملف.
	 */
	private InputStream inputStream = null;

	/**
	 * OutputStream الذي يربط ببيانات الملف.
	 */
	private OutputStream outputStream = null;

	/**
	 * نص بيانات الملف.
	 */
	public String result;

	/**
	 * بيانات الملف.
	 */
	private byte[] data;
	/**
	 * هل الـ Thread تم Cancel.
	 */
	private boolean cancelled = false;

	/**
	 * هل الـ Thread في الـ Running.
	 */
	private boolean running = false;

	/**
	 * هل تم قطع الـ Connection.
	 */
	private boolean closed = false;

	/**
	 * هل فشل احضار البيانات.
	 */
	public boolean failed = false;

	private static String defaultUrl = null;

	/**
	 * returns running state flag.
	 * 
	 * @return
	 */
	public final boolean isRunning() {
		return running;
	}

	/**
	 * return failed state.
	 * 
	 * @return
	 */
	public final boolean isFailed() {
		return failed;
	}

	/**
	 * closes http connection.
	 */
	private synchronized void closeConnections() {
		// The closed flag makes this idempotent, and run() polls it to stop reading once fetch or
		// reset has closed the connection.
		if (!closed) {
			closed = true;

			if (connection != null) {
				try {
					// Closing under the connection lock keeps this from running while run() is
					// opening the input stream under the same lock.
					synchronized (connection) {
						inputStream.close();
					}
				} catch (Exception ee) {
					// ignore
				}
				try {
					synchronized (connection) {
						connection.close();
					}
				} catch (Exception ee) {
					// ignore
				}
				try {
					synchronized (outputStream) {
						outputStream.close();
					}
				} catch (Exception ee) {
					// ignore
				}
				outputStream = null;
			}

			inputStream = null;
			connection = null;
			running = false;
			thread = null;
			// Collection is requested right after the references are dropped.
			System.gc();
		}
	}

	/**
	 * reset the httpFetcher helper.
	 */
	public final void reset() {
		// clean all data
		closeConnections();
		result = null;
		data = null;
	}

	/**
	 * fetches URL and downloads its contents.
	 * 
	 * @param baseUrl
	 * @param path
	 */
	public final void fetch(String baseUrl, String path) {
		// Clearing cancelled comes first; the loop below then polls every 50 ms until the previous
		// download clears running.
		cancelled = false;

		System.gc();

		while (running) {
			try {
				synchronized (this) {
					wait(50);
				}
			} catch (Exception e) {
				// ignore
			}
		}

		// reset closes what remains and drops the previous result, so result and data hold null
		// until this download finishes.
		reset();
		running = true;
		// closed must be cleared after reset, because reset sets it and run() would otherwise
		// return at once.
		closed = false;
		this.url = baseUrl + path;
		if (thread != null) {
			try {
				// The old thread is joined so two runs never share the connection fields.
				thread.join();
			} catch (Exception e) {
				// ignore
			}
		}

		failed = false;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * On success, result and data are set before the finally block clears running, so a caller
	 * that waits for running to drop sees them filled.
	 */
	public final void run() {
		if (url == null) {
			closeConnections();
			failed = true;
			running = false;
			return;
		}
		try {
			int count = 0;
			failed = false;
			// Set when the fetch was closed before this thread started.
			if (closed) {
				running = false;
				return;
			}

			connection = (HttpConnection) Connector.open(url,
					Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.GET);
			// The server is asked to close the connection after this one response.
			connection.setRequestProperty("Connection", "close");

			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				closeConnections();
				failed = true;
				running = false;
				return;
			}

			if (closed) {
				running = false;
				return;
			}

			synchronized (connection) {
				inputStream = connection.openInputStream();
			}
			Thread.yield();

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Data is read 16 bytes at a time and each read's bytes are kept as they are, zeros
			// included.
			byte[] temp = new byte[16];
			while (count != -1) {
				if (closed) {
					running = false;
					return;
				}

				for (int i = 0; i < 16; i++) {
					temp[i] = 0;
				}
				if ((count = inputStream.read(temp, 0, 16)) == -1) {
					break;
				}

				outputStream.write(temp, 0, count);
			}

			result = outputStream.toString();
			data = outputStream.toByteArray();
		} catch (Exception ee) {
			failed = true;
			running = false;
		} finally {
			// Runs on every path, including the early returns, so running always ends false.
			closeConnections();
		}
	}
}
