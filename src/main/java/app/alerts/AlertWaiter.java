/*
 * Runs a worker thread that sleeps on lock until a fetch or stop is flagged, then POSTs a
 * welcome-message request over HTTPS and parses the JSON reply into an Alert for the manager. Both
 * flags are read and cleared together under lock, so several fetch requests made before one
 * wake-up lead to a single fetch. After each fetch, welcomeData is replaced (null on failure) and
 * the config, if set, is notified on this thread.
 */
package app.alerts;

import android.util.Log;

import tasks.TaskFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public final class AlertWaiter extends Thread {
	public final Object lock = new Object();
	public boolean stopRequested = false;
	/**
	 * When true at wake-up, run performs one fetch and clears the flag.
	 */
	public boolean fetchRequested = false;
	public final AlertManager manager;
	/**
	 * True from taking a fetch request until welcomeData is stored; set and cleared under lock.
	 */
	public boolean fetching = false;

	public AlertWaiter(AlertManager manager) {
		super();
		this.manager = manager;
		setName(AlertWaiter.class.getName());
		setPriority(Thread.NORM_PRIORITY);
	}

	@Override
	public final void run() {
		while(true) {
			boolean stop;
			boolean fetch;
			synchronized (this.lock) {
				// Waits only when nothing is pending, so a flag set before the thread gets here is
				// not lost; a wake with no flag set just loops back.
				if (!this.fetchRequested && !this.stopRequested) {
					try {
						this.lock.wait();
					} catch (InterruptedException e) {
					}
				}
				stop = this.stopRequested;
				fetch = this.fetchRequested;
				if (fetch) {
					this.fetching = true;
				}
				this.stopRequested = false;
				this.fetchRequested = false;
			}

			// Stop wins over fetch when both were flagged.
			if (stop) {
				return;
			}

			if (fetch) {
				Alert alert = new Alert();
				boolean success = false;
				InputStream inputStream = null;
				URI uri = null;
				try {
					uri = new URI("https", null, "alerts.example", -1, "/api/index.php", null, null);
				} catch (URISyntaxException e2) {
				}

				// If the URI cannot be built, success stays false and welcomeData becomes null.
				if (uri != null) {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					Log.d("AlertService", "Downloading alerts with URI [" + uri.toASCIIString() + "] and parameters [functionCall=get_welcome_msg]");
					HttpURLConnection httpURLConnection = null;
					boolean downloaded = false;
					try {
						httpURLConnection = (HttpURLConnection) uri.toURL().openConnection();
						// The body is 28 ASCII bytes, so Content-Length is 28.
						byte[] bytes = "functionCall=get_welcome_msg".getBytes("UTF-8");
						httpURLConnection.setRequestMethod("POST");
						httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
						httpURLConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
						httpURLConnection.setDoInput(true);
						httpURLConnection.setDoOutput(true);
						OutputStream outputStream = httpURLConnection.getOutputStream();
						outputStream.write(bytes);
						outputStream.close();
						int responseCode = httpURLConnection.getResponseCode();
						String responseMessage = httpURLConnection.getResponseMessage();
						// A non-200 reply is logged, but its error body is still read and handled
						// like a normal reply.
						if (responseCode != HttpURLConnection.HTTP_OK) {
							if (responseMessage == null) {
								Log.w("AlertService", "http response: " + responseCode);
							} else {
								Log.w("AlertService", "http response: " + responseCode + " - " + responseMessage);
							}
							inputStream = httpURLConnection.getErrorStream();
						} else {
							inputStream = httpURLConnection.getInputStream();
						}
						byte[] buffer = new byte[1024];
						while (true) {
							int read = inputStream.read(buffer, 0, 1024);
							if (read == -1) {
								break;
							}
							byteArrayOutputStream.write(buffer, 0, read);
						}
						byteArrayOutputStream.flush();
						downloaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (Exception e) {
							}
						}
						if (httpURLConnection != null) {
							httpURLConnection.disconnect();
						}
					}

					if (downloaded) {
						String response = null;
						try {
							response = new String(byteArrayOutputStream.toByteArray(), "utf-8");
						} catch (Exception e) {
						}
						if (response != null) {
							// a reply that cannot be parsed still yields an (empty) alert
							success = true;
							try {
								JSONObject json = new JSONObject(response);
								// A missing or JSON-null welcome_msg leaves welcomeMessage empty;
								// footerText is never read from the reply.
								alert.welcomeMessage = "";
								alert.footerText = "";
								if (!json.isNull("welcome_msg")) {
									alert.welcomeMessage = json.getString("welcome_msg");
								}
							} catch (Exception e) {
							}
						}
					}
				}

				// welcomeData is written under the manager's monitor, so readers should lock the
				// manager too.
				synchronized (this.manager) {
					if (success) {
						this.manager.welcomeData = alert;
					} else {
						this.manager.welcomeData = null;
					}
				}
				AlertConfig config;
				synchronized (this.lock) {
					config = this.manager.config;
					this.fetching = false;
				}
				// The callback runs on this worker thread, and config must be a TaskFragment
				// because it is cast to one.
				if (config != null) {
					((TaskFragment) config).onAlertsLoaded();
				}
			}
		}
	}

}
