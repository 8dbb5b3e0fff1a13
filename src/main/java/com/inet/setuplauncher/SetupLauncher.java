/*
 * Waits for a local web server to answer and then opens its setup page in a browser, falling back
 * to printing the address on the console. main polls repeatedly. Each attempt rereads
 * webconfig.txt to build the base URL and probes it through openConnectionSupportingRedirect. On a
 * 200 or 401 it passes the setup URL to showURL and exits. showURL prefers Desktop.browse and
 * otherwise runs OS-specific commands chosen by getOperatingSystem. If no attempt succeeds, the
 * last failure is shown in a dialog when a display exists, and then rethrown.
 */
package com.inet.setuplauncher;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Launcher that waits for the server to start and then opens the setup in the browser.
 */
public class SetupLauncher {

	/**
	 * The path is resolved against the current working directory. Each line holds a key, a single
	 * space and the value.
	 */
	private static final String WEB_CONFIG = "webconfig.txt";

	private static final String KEY_PROTOCOL = "PROTOCOL";

	private static final String KEY_ADDRESS = "ADDRESS";

	private static final String KEY_PORT = "PORT";

	private static final String KEY_URL = "URL";

	private static final String KEY_UUID = "UUID";

	/**
	 * OS codes returned by getOperatingSystem and switched on in showDocumentOldMethod.
	 */
	private static final int LINUX = 0;

	private static final int WINDOWS = 1;

	private static final int MAC = 2;

	/**
	 * Set in main and forced to true if loading the icon images throws. After that, showURL and
	 * the error dialog make no Swing or Desktop calls.
	 */
	private static boolean isHeadless;

	private static boolean SKIP_SETUP_FROM_CLI = false;

	static {
		try { // The only way to skip this setup is to set the env SKIP_SETUP_FROM_CLI=true
			// Boolean.valueOf ignores case and yields false for null, so an unset variable keeps
			// the setup enabled.
			SKIP_SETUP_FROM_CLI = Boolean.valueOf(System.getenv("SKIP_SETUP_FROM_CLI"));
		} catch (Throwable e) {
			// ignore
		}

		try {
			AccessController.doPrivileged((PrivilegedAction<String>) () -> {
				String javaVersion = System.getProperty("java.vm.specification.version");
				// The specification version is parsed as a number, so "21" gives 21.0. A
				// non-numeric value throws and lands in the outer catch.
				double javaVersionAsNumber = Double.parseDouble(javaVersion);
				String errorMsg = null;
				// A version outside 21 to 27 only produces a message; the class still loads and
				// main still runs.
				if (javaVersionAsNumber < 21) {
					errorMsg = "Your Java version " + javaVersion
							+ " is too old. Please try a newer version of Java. The minimum version is " + 21
							+ "\nCurrent Java installation directory: " + System.getProperty("java.home");
				} else if (javaVersionAsNumber >= 28) {
					errorMsg = "Your Java version " + javaVersion + " is too new and has never been tested with this software. "
							+ "Please update to the latest version of the product or switch to Java version " + 27
							+ "\nCurrent Java installation directory: " + System.getProperty("java.home");
				}
				if (errorMsg != null) {
					if (GraphicsEnvironment.isHeadless()) {
						System.err.println(errorMsg);
					} else {
						JOptionPane.showMessageDialog(null, errorMsg, "Setup Error", JOptionPane.ERROR_MESSAGE);
					}
				}
				return null;
			});
		} catch (Throwable th) { // in case there is security check
			th.printStackTrace(System.err);
		}
	}

	/**
	 * @param args
	 *                 parameter
	 * @throws Exception
	 *                   if failed
	 */
	public static void main(String[] args) throws Exception {
		if (SKIP_SETUP_FROM_CLI) {
			System.exit(0);
		}
		isHeadless = GraphicsEnvironment.isHeadless();
		try {
			if (!isHeadless) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		} catch (Throwable th) {
			// ignore
		}
		Exception ex = null;
		URL url = null;
		JFrame waitFrame = null;
		ArrayList<Image> images = new ArrayList<Image>();
		try {
			// A missing resource makes getResource return null, and ImageIO.read rejects null with
			// an exception. That ends the loop and switches the launcher to headless mode.
			for (int size : new int[] { 16, 24, 32, 48, 64, 96 }) {
				Image img = ImageIO.read(SetupLauncher.class.getResource("images/i-net-logo-" + size + ".png"));
				if (img != null) {
					images.add(img);
				}
			}
		} catch (Throwable th) {
			isHeadless = true;
			System.out.println("Fallback to headless because: " + th);
		}
		// The deadline is 90 seconds from now.
		long time = System.currentTimeMillis() + 90000;
		// At least 10 attempts run even after the deadline has passed, and attempts continue until
		// the deadline. Each attempt costs 100 ms plus up to the connection timeouts.
		for (int i = 0; i < 10 || time > System.currentTimeMillis(); i++) {
			try {
				try {
					// Because of i > 0, the wait window appears only after the first attempt has
					// failed. It is created once and reused.
					if (waitFrame == null && i > 0 && !isHeadless) {
						waitFrame = new JFrame("Setup Waiting");
						waitFrame.setUndecorated(true);
						waitFrame.setIconImages(images);
						Container content = waitFrame.getContentPane();
						JComponent comp = new JPanel();
						comp.setBorder(BorderFactory.createEtchedBorder());
						content.add(comp);
						content = comp;
						comp = new JLabel("Waiting for server to start.");
						comp.setBorder(BorderFactory.createEmptyBorder(50, 100, 50, 100));
						content.add(comp);
						waitFrame.pack();
						waitFrame.setAlwaysOnTop(true);
						waitFrame.setVisible(true);
						waitFrame.setLocationRelativeTo(null);
					}
				} catch (Throwable exWait) {
					// ignore
				}
				Thread.sleep(100);

				// Reset on every attempt, so a URL parsed from an earlier read of the file does
				// not survive.
				url = null;
				String path = "setup/";
				int port = 80;
				String protocol = "http";
				String address = "localhost";
				File configFile = new File(WEB_CONFIG);
				// A missing or empty config throws an IOException that the catch below records, so
				// the loop retries until the file appears. The message names any log files found
				// beside it.
				if (!configFile.exists() || configFile.length() == 0) {
					String installDir = configFile.getAbsoluteFile().getParent();
					String logFiles = collectLogFiles(configFile.getAbsoluteFile().getParentFile());
					String message;
					if (logFiles != null) {
						message = "Unable to start the server - webconfig.txt missing or empty in: "
								+ installDir + ". Check " + logFiles + " in the same directory for details.";
					} else {
						message = "Unable to start the server. See service log and server log for details in the install directory: "
								+ installDir;
					}
					throw new IOException(message);
				}
				List<String> lines = Files.readAllLines(configFile.toPath(), StandardCharsets.ISO_8859_1);
				for (String line : lines) {
					// The line is split at the first space, so "PORT 8080" gives key PORT and
					// value "8080". Lines without a space and unknown keys are ignored. A
					// non-numeric port throws NumberFormatException and the attempt is retried.
					int idx = line.indexOf(' ');
					if (idx < 0) {
						continue;
					}
					String key = line.substring(0, idx);
					String value = line.substring(idx + 1);
					switch (key) {
						case KEY_PROTOCOL:
							protocol = value;
							break;
						case KEY_ADDRESS:
							address = value;
							break;
						case KEY_PORT:
							port = Integer.parseInt(value);
							break;
						case KEY_URL:
							if (!value.endsWith("/")) {
								value += "/";
							}
							url = new URL(value);
							break;
						case KEY_UUID:
							// The UUID is appended directly after "setup/", with no slash after
							// it.
							path = "setup/" + value;
							break;
						default:
							break;
					}
				}

				if (url == null) {
					url = new URL(protocol, address, port, "/");
				}
				HttpURLConnection conn = (HttpURLConnection) openConnectionSupportingRedirect(url, 5000);
				int responseCode = conn.getResponseCode();
				// A 401 still counts as started, since the server answered.
				if (responseCode == 200 || responseCode == 401) {
					url = new URL(url, path);
					if (waitFrame != null) {
						waitFrame.dispose();
					}
					showURL(url.toURI());
					Thread.sleep(100);
					System.exit(0);
				} else {
					// Any other status is recorded as the current failure and the loop tries
					// again.
					ex = new IOException("HTTP response: " + responseCode);
				}
			} catch (Exception e) {
				// Prints one dot per failed attempt as progress.
				System.out.print(".");
				ex = e;
			}
		}
		if (waitFrame != null) {
			waitFrame.dispose();
		}
		if (url != null) {
			// The base URL of the last attempt is used here. It is null when that attempt failed
			// before a URL was built, for example when the config was missing.
			showURL(url.toURI()); //Try to show the failed URL to provide more info.
		}
		if (!isHeadless) {
			try {
				JFrame frame = new JFrame("Setup Error");
				frame.setIconImages(images);
				frame.setUndecorated(true);
				frame.setAlwaysOnTop(true);
				// The invisible, always-on-top frame serves as the parent of the message dialog.
				frame.setVisible(true);
				frame.setLocationRelativeTo(null);
				StringBuilder msg = new StringBuilder();
				if (url != null) {
					msg.append(url).append(" --> ");
				}
				// IOException messages, such as the missing-config text, are shown alone. Other
				// exceptions are shown through toString, which includes the class name.
				if (ex instanceof IOException && ex.getMessage() != null) {
					msg.append(ex.getMessage());
				} else {
					msg.append(ex.toString());
				}
				JOptionPane.showMessageDialog(frame, msg.toString(), "Setup Error", JOptionPane.ERROR_MESSAGE);
				frame.dispose();
			} catch (Throwable cause) {
				// ignore
			}
		}
		System.out.println();
		// ex is never null here, because every attempt either exits or assigns ex, and at least
		// one attempt runs.
		throw ex;
	}

	/**
	 * Redirects are followed by hand, including ones that switch between http and https, which
	 * HttpURLConnection does not follow itself. Each hop gets the same connect and read timeout.
	 */
	private static URLConnection openConnectionSupportingRedirect(URL url, int timeout) throws Exception {
		URLConnection conn = url.openConnection();
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection urlConnection = (HttpURLConnection) conn;
			int redirectCount = 0;

			while (true) {
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
				urlConnection.setInstanceFollowRedirects(true);
				if (urlConnection instanceof HttpsURLConnection) {
					HttpsURLConnection https = (HttpsURLConnection) conn;
					https.setSSLSocketFactory(TrustAllTrustManager.getSSLSocketFactory());
					https.setHostnameVerifier(new HostnameVerifier() {

						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});
				}
				urlConnection.connect();
				int code = urlConnection.getResponseCode();
				// The loop stops on any status outside 301 to 399, on 304, or after 5 redirects,
				// and returns the connection carrying that response. For example, 301 then 302
				// then 200 uses three connections.
				if (code <= 300 || code >= 400 || code == 304 || redirectCount >= 5) {
					break;
				}
				String newlocation = urlConnection.getHeaderField("Location");
				// the location may be relative to the current URL
				conn = urlConnection = (HttpURLConnection) new URL(urlConnection.getURL(), newlocation).openConnection();
				redirectCount++;
			}

		}
		// A non-HTTP URL yields a connection that was neither configured nor connected.
		return conn;
	}

	/**
	 * @param uri
	 *            to show
	 */
	private static void showURL(URI uri) {
		// Try using the standard Desktop.browse() method
		try {
			// When headless, Desktop is skipped entirely. If browse throws, control falls through
			// to the OS commands and the console printout. After a successful browse, nothing is
			// printed.
			if (!isHeadless) {
				Desktop.getDesktop().browse(uri);
				return;
			}
		} catch (Throwable cause) {
			// ignore
		}
		// If this throws its RuntimeException, the console instructions are skipped and the
		// exception reaches main's attempt loop, which records it and retries.
		showDocumentOldMethod(uri);
		// Also print the URL to the console
		printConsoleInstructions(uri);
	}

	/**
	 * @param uri
	 *            URL
	 */
	private static void printConsoleInstructions(Object uri) {
		// 80 NUL characters replaced with '#' give an 80-character rule.
		System.out.println("\n" + new String(new char[80]).replace("\0", "#"));
		System.out.println("#\n#");
		System.out.println("#\tContinue setup using the following URL in a browser: ");
		System.out.println("#\t" + uri);
		System.out.println("#\n#");
		System.out.println(new String(new char[80]).replace("\0", "#"));
		System.out.println("\n");
	}

	/**
	 * Opens the URL with operating system specific commands. On Windows "cmd.exe /C start" is used,
	 * on Mac the "open" command and then com.apple.eio.FileManager's openURL(String) method, on
	 * Linux/Unix several browser commands are tried one after another.
	 * 
	 * @param url
	 *            Object url of the browser entry point
	 * @throws RuntimeException
	 *             if the os specific call failed
	 */
	private static void showDocumentOldMethod(Object url) throws RuntimeException {

		int os = getOperatingSystem();
		String urlStr = url.toString();
		try {
			switch (os) {
				case WINDOWS:
					String cmd = "cmd.exe /C start \"Open file\" \"" + urlStr + "\"";
					// The start command is launched and not waited for.
					Runtime.getRuntime().exec(cmd);
					break;
				case MAC:
					Process processMac = Runtime.getRuntime().exec(new String[] { "open", urlStr });
					// The call waits for "open" to finish. A non-zero exit falls back to the
					// reflective openURL call, and if that class is absent, the resulting
					// exception is wrapped below.
					int exitCode = processMac.waitFor();
					if (exitCode != 0) {
						Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
						Method openURL = fileMgr.getDeclaredMethod("openURL", String.class);
						openURL.invoke(null, urlStr);
					}
					break;
				// Assume Linux or Unix
				default:
					// Try using several browser processes to start
					String su_user = System.getenv("SUDO_USER");
					String errorMessages = "";
					String[] browserprocesses = new String[] { "su " + su_user + " -c xdg-open",
							"su " + su_user + " -c gnome-open", "su " + su_user + " -c kfmclient exec",
							"su " + su_user + " -c sensible-browser", "su " + su_user + " -c x-www-browser",
							"su " + su_user + " -c firefox", "xdg-open", "gnome-open", "kfmclient exec",
							"sensible-browser", "x-www-browser", "firefox", "google-chrome", "opera", "konqueror",
							"epiphany", "netscape", "mozilla" };
					for (int p = 0; p < browserprocesses.length; p++) {
						try {
							Process processLinux;
							if (p > 0) {
								// Later entries are split on whitespace and the URL is added as an
								// extra argument. For su entries, the URL is joined into the word
								// after -c, so su receives a single command string.
								String[] exec = browserprocesses[p].split("\\s+");
								String[] command = new String[exec.length + 1];
								System.arraycopy(exec, 0, command, 0, exec.length);
								if (command[0].equals("su")) {
									command[command.length - 2] = command[command.length - 2] + " " + urlStr;
									command[command.length - 1] = "";
								} else {
									command[command.length - 1] = urlStr;
								}
								processLinux = Runtime.getRuntime().exec(command);
							} else {
								// The first entry is passed as one string, and exec splits it on
								// whitespace itself.
								processLinux = Runtime.getRuntime().exec(browserprocesses[p] + " " + urlStr);
							}
							// give the command some time to complete
							processLinux.waitFor(15, TimeUnit.SECONDS);
							// A process still running after 15 seconds, or one that exited with 0,
							// counts as success. Otherwise, or if launching fails, the next entry
							// is tried. If every entry fails, the method returns normally.
							if (processLinux.isAlive() || processLinux.exitValue() == 0) {
								break;
							}
						} catch (Exception e) {
							// try the next command
						}
					}
			}
		} catch (Exception ex) {
			throw new RuntimeException("The using the os specific fallback failed: ", ex);
		}
	}

	/**
	 * @return int which represent the OS (0 - Linux/Unix, 1 - Windows,
	 *         2 - Mac), no differentiation is made between Linux and Unix
	 */
	private static int getOperatingSystem() {
		int os = LINUX;

		try {
			String osName = System.getProperty("os.name");
			// The checks on os.name are case-sensitive substring tests. Any other name, or a
			// missing property (whose NullPointerException is caught), counts as Linux.
			if (osName.indexOf("Win") != -1) {
				os = WINDOWS;
			} else if (osName.indexOf("Mac") != -1) {
				os = MAC;
			}
		} catch (Exception e) {
			// Default Linux and Unix
		}
		return os;
	}

	/**
	 * Collects the names of all log files in the given directory. Only files ending with
	 * Log.txt or log.txt will be collected.
	 * 
	 * @param directory The directory to search.
	 * @return the comma separated file names or null if none found
	 */
	private static String collectLogFiles (File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			// Matches names like "serverLog.txt" or "service-log.txt". listFiles returns null on
			// an I/O error, which is handled below.
			File[] files = directory.listFiles((dir, name) -> name.endsWith("Log.txt") || name.endsWith("log.txt"));
			if (files == null || files.length == 0) {
				return null;
			}
			// sort by file name
			Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < files.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(files[i].getName());
			}
			return sb.toString();
		}
		return null;
	}
}
