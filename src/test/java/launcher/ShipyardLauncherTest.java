/*
 * These tests drive the Swing launcher through its own components and check the files it leaves
 * behind. Before any test runs, a stub update site is started as a child process, and it is set as
 * this JVM's HTTP proxy. Requests for the site host are then answered from the files under
 * site/shipyard. Each test starts with an empty shipyard folder and release 1.1 published. The
 * helpers find buttons by action command, poll conditions with a time limit, and wait for the log
 * to show "Update Finished!". Some tests open one-shot raw sockets to send HTTP responses the stub
 * cannot send.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs in target/run (see pom.xml), against stubs/UpdateSite.java serving site/.
class ShipyardLauncherTest {

	static Process site;
	/**
	 * Both paths are relative to the working folder. UpdateSite is given "site" as its root, so a
	 * request for /shipyard/x is served from site/shipyard/x.
	 */
	static Path shipyard = Path.of("shipyard"), siteDir = Path.of("site/shipyard");
	ShipyardLauncher launcher;

	@BeforeAll
	static void startSite() throws Exception {
		Files.createDirectories(siteDir);
		Files.writeString(siteDir.resolve("changelog.html"), "<html><body><h2>Version History</h2><p>1.1: cranes</p></body></html>");
		int port;
		// Binding port 0 gets a free port from the OS; the socket is closed at once so that the
		// stub can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Runs UpdateSite as a single-file source program with this JDK's java. The basedir
		// property is expected from the build, and the stub's output goes to site.log.
		site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", System.getProperty("basedir") + "/stubs/UpdateSite.java",
				String.valueOf(port), "site").redirectErrorStream(true).redirectOutput(new File("site.log")).start();
		// Every plain-http connection in this JVM now goes to the stub, whatever host its URL
		// names. The stub serves files by the request path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// Blocks until the stub accepts connections, for at most about 10 s.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterAll
	static void stopSite() {
		site.destroy();
	}

	@BeforeEach
	void clean() throws IOException {
		// Clears any install left by an earlier test. Release 1.1 is published again because some
		// tests publish 1.2.
		ShipyardLauncher.recursiveDelete("shipyard/");
		Files.createDirectories(shipyard);
		release("1.1", "game 1.1".getBytes());
	}

	@Test
	void versionHistoryShowsTheChangelogAsHtml() throws Exception {
		launcher = new ShipyardLauncher();
		JEditorPane doc = find(JEditorPane.class);
		// The changelog loads in the background, so the test waits for the text to appear before
		// checking the type.
		waitFor(() -> doc.getText().contains("cranes"));
		assertEquals("text/html", doc.getContentType());
		// The document model holds the rendered text, so the literal "<h2>" is absent only when
		// the pane parsed the HTML.
		String text = doc.getDocument().getText(0, doc.getDocument().getLength());
		assertTrue(text.contains("Version History") && text.contains("1.1: cranes") && !text.contains("<h2>"), text);
	}

	@Test
	void versionStatusFollowsInstalledAndLatest() throws Exception {
		launcher = new ShipyardLauncher();
		assertEquals(ShipyardLauncher.NOT_INSTALLED, launcher.current);
		assertEquals("1.1", launcher.latest);
		assertButton("update", "Download Latest", true);
		assertFalse(button("start").isEnabled());

		// A version.txt with no jar beside it is enough for refresh to report 1.1 as installed.
		Files.writeString(shipyard.resolve("version.txt"), "1.1\n");
		button("refresh").doClick();
		assertEquals("1.1", launcher.current);
		assertButton("update", "Latest Version Installed", false);
		assertTrue(button("start").isEnabled());

		release("1.2", "game 1.2".getBytes());
		button("refresh").doClick();
		assertEquals("1.2", launcher.latest);
		assertButton("update", "Download Latest", true);
	}

	@Test
	void downloadLatestReplacesTheOlderInstall() throws Exception {
		Files.writeString(shipyard.resolve("version.txt"), "1.0\n");
		// old.dat exists only in the 1.0 install, so its absence afterwards shows the folder was
		// replaced, not merged into.
		Files.writeString(shipyard.resolve("old.dat"), "1.0 only");
		launcher = new ShipyardLauncher();
		update();
		assertFalse(Files.exists(shipyard.resolve("old.dat")));
		assertArrayEquals("game 1.1".getBytes(), Files.readAllBytes(shipyard.resolve("shipyard.jar")));
		assertEquals("1.1", launcher.current);
		assertButton("update", "Latest Version Installed", false);
		assertTrue(button("start").isEnabled() && button("refresh").isEnabled());
		assertFalse(Files.exists(Path.of("temp.zip")));

		// a server that sends no length
		String url = serve("HTTP/1.0 200 OK", Files.readAllBytes(release("1.2", "game 1.2".getBytes())));
		// The default http.nonProxyHosts covers 127.*, so this URL goes past the proxy to serve's
		// socket.
		update(() -> new DownloadTask(url, "temp.zip").execute());
		assertEquals("1.2", launcher.current);
	}

	@Test
	void corruptedReleaseCanBeRetried() throws Exception {
		// Seed 1 gives the same bytes on every run. Random bytes barely compress, so cutting the
		// zip in half cuts inside the jar entry.
		byte[] jar = new byte[20000];
		new Random(1).nextBytes(jar);
		Path zip = release("1.1", jar);
		byte[] good = Files.readAllBytes(zip);
		ByteArrayOutputStream outside = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(outside)) {
			out.putNextEntry(new ZipEntry("../outside.txt"));
		}
		Files.writeString(shipyard.resolve("version.txt"), "1.0\n");
		launcher = new ShipyardLauncher();
		// cut, empty, missing, with a file outside shipyard/, or cut short by the server: each keeps 1.0
		for (byte[] bad : Arrays.asList(Arrays.copyOf(good, good.length / 2), new byte[0], null, outside.toByteArray())) {
			Files.deleteIfExists(zip);
			if (bad != null) {
				Files.write(zip, bad);
			}
			// Each failure still ends with "Update Finished!", which is what update() waits for.
			assertTrue(update().contains("Corrupted Files!"));
			assertEquals("1.0", launcher.current);
		}
		assertFalse(Files.exists(Path.of("outside.txt")));
		// The header claims one more byte than is sent, and the socket then closes, so the
		// download ends short.
		String url = serve("HTTP/1.1 200 OK\r\nContent-Length: " + (good.length + 1), good);
		assertTrue(update(() -> new DownloadTask(url, "temp.zip").execute()).contains("Corrupted Files!"));
		assertEquals("1.0", launcher.current);

		// The retry uses the same launcher instance, so a failed update must leave it able to
		// update again.
		Files.write(zip, good);
		update();
		assertArrayEquals(jar, Files.readAllBytes(shipyard.resolve("shipyard.jar")));
		assertButton("update", "Latest Version Installed", false);
	}

	@Test
	void outputLogShowsWhatTheLauncherPrints() throws Exception {
		launcher = new ShipyardLauncher();
		update();
		String log = find(JTextArea.class).getText();
		assertTrue(log.startsWith("Downloading http://www.shipyard.example/shipyard/shipyard-1.1.zip\n"), log);
		// launcher.txt must match the log area exactly.
		assertEquals(log, Files.readString(Path.of("launcher.txt")));
	}

	@Test
	void startGameRunsJavawInShipyardAndExits() throws Exception {
		// a game that marks its working folder, then waits, so that the test can see it running
		Files.writeString(Path.of("Game.java"), "public class Game { public static void main(String[] a) throws Exception {"
				+ " new java.io.File(\"started\").createNewFile(); Thread.sleep(60000); } }");
		// Needs a JDK compiler; 0 means it compiled. Game.class is written to the working folder.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "Game.java"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Game");
		// The Main-Class manifest entry lets java -jar start Game.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(shipyard.resolve("shipyard.jar")), manifest)) {
			out.putNextEntry(new ZipEntry("Game.class"));
			out.write(Files.readAllBytes(Path.of("Game.class")));
		}
		Files.writeString(shipyard.resolve("version.txt"), "1.1\n");
		launcher = new ShipyardLauncher();

		int[] status = { -1 };
		// Allows every permission but exit. An exit is recorded and turned into an exception, so
		// the JVM survives and the click throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			assertThrows(SecurityException.class, () -> button("start").doClick());
		} finally {
			// Removed in finally so that later code runs with no security manager.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// Picks the child whose command line ends with "-jar shipyard.jar"; get() throws if there
		// is none.
		ProcessHandle game = ProcessHandle.current().children()
				.filter(p -> p.info().commandLine().orElse("").endsWith("-jar shipyard.jar")).findFirst().get();
		try {
			// The marker file appears under shipyard/ only if the game ran there as its working
			// folder.
			waitFor(() -> Files.exists(shipyard.resolve("started")));
		} finally {
			// Destroyed in finally so the 60-second sleeper does not outlive a failed wait.
			game.destroy();
		}
	}

	// Puts a release on the site: latest.txt and the zip it names, with shipyard.jar and version.txt.
	static Path release(String version, byte[] jar) throws IOException {
		// latest.txt has two lines: the version, then the zip's base name.
		Files.writeString(siteDir.resolve("latest.txt"), version + "\nshipyard-" + version + "\n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("shipyard.jar"));
			zip.write(jar);
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write((version + "\n").getBytes());
		}
		return Files.write(siteDir.resolve("shipyard-" + version + ".zip"), bytes.toByteArray());
	}

	// Presses Download Latest, or starts another update, and waits until it is finished; returns what it logged.
	String update() throws Exception {
		return update(() -> button("update").doClick());
	}

	String update(Runnable start) throws Exception {
		JTextArea log = find(JTextArea.class);
		// Only text logged after this point is searched, since an earlier "Update Finished!" would
		// end the wait at once.
		int from = log.getText().length();
		start.run();
		waitFor(() -> log.getText().substring(from).contains("Update Finished!"));
		return log.getText().substring(from);
	}

	// A server for one request: it sends the head, then the body, and closes. Returns its URL.
	static String serve(String head, byte[] body) throws IOException {
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Listing server as a resource closes it after one connection.
			try (server; Socket s = server.accept()) {
				// One read, assumed to take the whole request; the request is ignored.
				s.getInputStream().read(new byte[4096]);
				// The blank line after the head ends the header section.
				s.getOutputStream().write((head + "\r\n\r\n").getBytes());
				s.getOutputStream().write(body);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 200 polls 50 ms apart, about 10 s, before the final assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
		// An empty invokeAndWait lets events already queued on the Swing thread run before the
		// caller's assertions.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	void assertButton(String command, String text, boolean enabled) {
		assertEquals(text, button(command).getText());
		assertEquals(enabled, button(command).isEnabled());
	}

	JButton button(String command) {
		// Buttons are matched by action command, which stays fixed while their text changes.
		return all(launcher).stream().filter(c -> c instanceof JButton && command.equals(((JButton) c).getActionCommand()))
				.map(JButton.class::cast).findFirst().get();
	}

	<T> T find(Class<T> type) {
		return all(launcher).stream().filter(type::isInstance).map(type::cast).findFirst().get();
	}

	/**
	 * Collects components depth-first, each before its children, at any depth.
	 */
	static List<Component> all(Container container) {
		List<Component> list = new ArrayList<>();
		for (Component c : container.getComponents()) {
			list.add(c);
			if (c instanceof Container) {
				list.addAll(all((Container) c));
			}
		}
		return list;
	}
}
