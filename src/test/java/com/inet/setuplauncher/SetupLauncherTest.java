/*
 * Runs the launcher in a separate JVM with a temporary directory as its working directory, then
 * checks its exit code, stdout, stderr and the URL it handed to xdg-open. Each test writes
 * webconfig.txt, starts loopback servers through start, then calls launch followed by finish.
 * finish must come after launch, because it waits on that process and then reads the output files
 * that launch redirected. Every started server is kept in servers so stopServers can shut it down
 * after each test.
 */
package com.inet.setuplauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Starts the launcher as its own process, as a user does, in a temporary install directory, against servers on
 * 127.0.0.1. A fake xdg-open on the child's PATH records the URL that the launcher opens.
 */
class SetupLauncherTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@TempDir
	Path dir;

	private final List<HttpServer> servers = new ArrayList<>();

	/** What the launcher printed and how it ended. */
	record Result(int exitCode, String out, String err) {
	}

	@AfterEach
	void stopServers() {
		// A delay of 0 stops each server at once, so no server or port outlives its test.
		servers.forEach(server -> server.stop(0));
	}

	@Test
	void opensSetupWhenServerAnswersUnauthorized() throws Exception {
		// A 401 answer is still expected to lead to the setup URL, which is built from ADDRESS,
		// PORT and "/setup/" plus the UUID.
		int port = start(HttpServer.create(), status(401));
		webconfig("ADDRESS 127.0.0.1", "PORT " + port, "UUID abc-123");
		Result result = finish(launch(Map.of()));
		String setupUrl = "http://127.0.0.1:" + port + "/setup/abc-123";
		assertEquals(0, result.exitCode(), result.err());
		assertEquals(setupUrl, opened());
		assertTrue(result.out().contains("#\t" + setupUrl), result.out());
		assertFalse(result.out().contains("Fallback to headless"), result.out());
	}

	@Test
	void waitsForServerThatStartsLate() throws Exception {
		int port;
		// Binding port 0 and closing the socket again yields a port that is free for now, so the
		// launcher starts while nothing listens there and must keep trying until the server
		// appears after the 2 second sleep.
		try (ServerSocket free = new ServerSocket(0, 0, LOOPBACK)) {
			port = free.getLocalPort();
		}
		webconfig("ADDRESS 127.0.0.1", "PORT " + port, "UUID late");
		Process process = launch(Map.of());
		Thread.sleep(2000);
		HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 0);
		start(server, status(200));
		Result result = finish(process);
		assertEquals(0, result.exitCode(), result.err());
		assertEquals("http://127.0.0.1:" + port + "/setup/late", opened());
		assertTrue(result.out().startsWith("."), result.out());
	}

	@Test
	void followsRedirectFromUrlKeyToSelfSignedHttps() throws Exception {
		Path keystore = dir.resolve("keystore.p12");
		// keytool writes a one-day RSA key pair into a PKCS12 store, and its exit code of 0 is
		// checked before the store is loaded.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source mean the defaults are used, since the
		// server only needs its own key.
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create();
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		int httpsPort = start(https, status(200));
		int httpPort = start(HttpServer.create(), exchange -> {
			exchange.getResponseHeaders().set("Location", "https://127.0.0.1:" + httpsPort + "/");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		webconfig("URL http://127.0.0.1:" + httpPort + "/app", "UUID secure");
		Result result = finish(launch(Map.of()));
		assertEquals(0, result.exitCode(), result.err());
		assertEquals("http://127.0.0.1:" + httpPort + "/app/setup/secure", opened());
	}

	@Test
	void namesLogFilesWhenWebconfigIsMissing() throws Exception {
		// Only serverLog.txt and stdoutlog.txt are expected in the message, in that order, while
		// notes.txt must not appear in it.
		for (String name : new String[] { "stdoutlog.txt", "notes.txt", "serverLog.txt" }) {
			Files.writeString(dir.resolve(name), "x");
		}
		Result result = finish(launch(Map.of()));
		assertNotEquals(0, result.exitCode());
		// toRealPath is used so that a temp directory reached through a symbolic link still
		// matches the path the child reports.
		assertTrue(result.err().contains("webconfig.txt missing or empty in: " + dir.toRealPath()
				+ ". Check serverLog.txt, stdoutlog.txt in the same directory"), result.err());
	}

	@Test
	void reportsErrorResponseAfterTimeout() throws Exception {
		int port = start(HttpServer.create(), status(503));
		webconfig("ADDRESS 127.0.0.1", "PORT " + port);
		Result result = finish(launch(Map.of()));
		assertNotEquals(0, result.exitCode());
		assertTrue(result.err().contains("HTTP response: 503"), result.err());
		// Without a UUID line, the printed URL is just the base with a trailing slash, followed
		// directly by a newline.
		assertTrue(result.out().contains("#\thttp://127.0.0.1:" + port + "/\n"), result.out());
	}

	@Test
	void skipsAtOnceAndWarnsOnOldJava() throws Exception {
		Process process = launch(Map.of("SKIP_SETUP_FROM_CLI", "true"));
		// With SKIP_SETUP_FROM_CLI set, the child must end within 10 seconds, far below the 150
		// second limit in finish.
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		Result result = finish(process);
		assertEquals(0, result.exitCode());
		assertEquals("", result.out());
		// The child runs from the same java.home, so the warning is expected exactly when this
		// JVM's feature version is below 21.
		assertEquals(Runtime.version().feature() < 21,
				result.err().contains("is too old. Please try a newer version of Java. The minimum version is 21"),
				result.err());
	}

	private static HttpHandler status(int code) {
		return exchange -> {
			// A length of -1 sends the status line with no response body.
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		};
	}

	private int start(HttpServer server, HttpHandler handler) throws IOException {
		// HttpServer.create() without arguments returns an unbound server, while a test that needs
		// a fixed port passes one that is already bound.
		if (server.getAddress() == null) {
			server.bind(new InetSocketAddress(LOOPBACK, 0), 0);
		}
		server.createContext("/", handler);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	private void webconfig(String... lines) throws IOException {
		Files.write(dir.resolve("webconfig.txt"), List.of(lines));
	}

	private String opened() throws IOException {
		return Files.readString(dir.resolve("opened.txt")).trim();
	}

	private Process launch(Map<String, String> env) throws IOException {
		Path bin = Files.createDirectories(dir.resolve("bin"));
		// The script writes its first argument to opened.txt, which opened() trims and returns.
		Path xdgOpen = Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\necho \"$1\" > '" + dir.resolve("opened.txt") + "'\n");
		xdgOpen.toFile().setExecutable(true);
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", Paths.get("target", "classes").toAbsolutePath().toString(),
				SetupLauncher.class.getName());
		builder.directory(dir.toFile());
		builder.redirectOutput(dir.resolve("stdout.out").toFile()).redirectError(dir.resolve("stderr.out").toFile());
		// SUDO_USER is removed so that a value inherited from the test's own environment cannot
		// reach the child.
		builder.environment().remove("SUDO_USER");
		// bin comes first on PATH so the fake xdg-open is found before any real one.
		builder.environment().put("PATH", bin + ":" + System.getenv("PATH"));
		builder.environment().putAll(env);
		return builder.start();
	}

	private Result finish(Process process) throws Exception {
		// A child still running after 150 seconds is killed, and the second waitFor then returns
		// the killed process's exit code.
		if (!process.waitFor(150, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return new Result(process.waitFor(), Files.readString(dir.resolve("stdout.out")),
				Files.readString(dir.resolve("stderr.out")));
	}
}
