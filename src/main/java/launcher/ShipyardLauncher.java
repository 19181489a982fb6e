/*
 * Builds the launcher window: a panel with fixed-position buttons, a progress bar and two tabs (a
 * remote changelog and an output log), and sends every string printed to System.out both to
 * launcher.txt and to the log tab. The installed version comes from the first line of
 * shipyard/version.txt and the latest from the first line of latest.txt on the site, whose second
 * line names the zip to fetch. An update runs as a chain: downloadUpdate starts a DownloadTask
 * that writes temp.zip and reports progress to propertyChange, its done calls extractUpdate, and
 * the ZipExtractTask started there calls finalizeUpdate when it finishes. Both tasks reach the
 * panel through the static instance field.
 */
package launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class ShipyardLauncher extends JPanel implements ActionListener, PropertyChangeListener {

	/**
	 * Base for every remote read; changelog.html, latest.txt and the update zip are all formed by
	 * appending a name to it.
	 */
	public static final String site = "http://www.shipyard.example/shipyard/";
	public static final String NOT_INSTALLED = "NOT INSTALLED";
	public static final String retryMessage = "The files received from the server are corrupted. You may retry the update.";
	public static final String title = "Shipyard Launcher v2.2 (BETA)";

	private JButton startButton = new JButton("Start Game"), updateButton = new JButton("Download Latest"),
			refreshButton = new JButton("Refresh Versions");
	private JProgressBar pb = new JProgressBar();
	private JScrollPane historyScroll = new JScrollPane(), logScroll = new JScrollPane();
	private JEditorPane historyPane = new JEditorPane();
	private JTextArea log = new JTextArea(20, 100);
	private JTabbedPane tabs = new JTabbedPane();

	Font statusFont = new Font("SansSerif", Font.PLAIN, 14);
	/**
	 * Version strings drawn by paint and refreshed on each version check; they stay null if the
	 * first read fails.
	 */
	String current, latest;

	private static final long serialVersionUID = 6203502549637073542L;

	/**
	 * Set by the constructor so the worker tasks can call back into the panel; only the last panel
	 * constructed is reachable.
	 */
	protected static ShipyardLauncher instance;

	public ShipyardLauncher() {
		try {
			// Each print call becomes its own line in the log tab, and moving the caret to the end
			// keeps the newest output in view.
			System.setOut(new PrintStream("launcher.txt") {
				@Override
				public void print(String s) {
					super.print(s);
					log.append(s + "\n");
					log.setCaretPosition(log.getDocument().getLength());
				}
			});
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}
		instance = this;
		// With no layout manager every child is placed by setBounds: tabs fill the top 465 pixels,
		// paint draws the status line at 480, the update, refresh and progress row sits at 495 to
		// 525, and the start button fills the bottom.
		setLayout(null);
		setPreferredSize(new Dimension(800, 600));

		log.setBounds(0, 0, 800, 465);
		log.setEditable(false);

		startButton.setBounds(300, 525, 200, 75);
		startButton.setFont(startButton.getFont().deriveFont(18f));
		startButton.setActionCommand("start");
		startButton.addActionListener(this);
		add(startButton);

		updateButton.setBounds(0, 495, 200, 30);
		updateButton.setActionCommand("update");
		updateButton.addActionListener(this);
		add(updateButton);

		refreshButton.setBounds(200, 495, 200, 30);
		refreshButton.setActionCommand("refresh");
		refreshButton.addActionListener(this);
		add(refreshButton);

		pb.setBounds(400, 495, 400, 30);
		pb.setEnabled(false);
		pb.setMaximum(100);
		add(pb);

		historyScroll.setBounds(0, 0, 800, 465);
		historyScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		historyScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		try {
			historyPane.setEditable(false);
			historyPane.setPage(site + "changelog.html");
			historyScroll.setViewportView(historyPane);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		logScroll.setBounds(0, 0, 800, 465);
		logScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		logScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		logScroll.setViewportView(log);

		tabs.setBounds(0, 0, 800, 465);
		tabs.addTab("Version History", historyScroll);
		tabs.addTab("Output Log", logScroll);
		add(tabs);

		checkVersions();

		try {
			current = getCurrentVersionText();
			latest = getLatestVersionText();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		validate();
		repaint();
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ShipyardLauncher launcher = new ShipyardLauncher();
		frame.setResizable(false);
		frame.add(launcher);
		frame.pack();
		frame.setVisible(true);
	}

	private void startGame() {
		try {
			File f = new File("shipyard/");
			// This local pb shadows the progress bar field; the launcher exits only if the game
			// process started, and stays open on IOException.
			ProcessBuilder pb = new ProcessBuilder("javaw", "-jar", "shipyard.jar");
			pb.directory(f);
			pb.start();
			System.exit(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void downloadUpdate(String url, String outputDir) throws IOException {

		// All three buttons stay disabled until finalizeUpdate and checkVersions restore them, so
		// no second update or game start can overlap the download.
		startButton.setEnabled(false);
		updateButton.setEnabled(false);
		refreshButton.setEnabled(false);
		pb.setEnabled(true);
		pb.setStringPainted(true);
		validate();
		repaint();

		DownloadTask dt = new DownloadTask(url, "temp.zip");
		dt.addPropertyChangeListener(this);
		dt.execute();
	}

	/**
	 * Called from DownloadTask.done even after a failed download; the missing temp.zip then makes
	 * ZipExtractTask show its error dialog.
	 */
	protected void extractUpdate(String outputDir, String zipName) throws IOException {

		pb.setString("Extracting Game Files");
		pb.setIndeterminate(true);
		new ZipExtractTask(zipName, outputDir).execute();
	}

	/**
	 * Reached after extraction whether it succeeded or failed; refresh is re-enabled here, while
	 * update and start depend on the version check.
	 */
	protected void finalizeUpdate() {

		pb.setIndeterminate(false);
		refreshButton.setEnabled(true);
		pb.setEnabled(false);
		pb.setStringPainted(false);
		pb.setValue(0);
		historyScroll.setViewportView(historyPane);
		System.out.println("Update Finished!");
		pb.setIndeterminate(false);
		checkVersions();
		validate();
		repaint();
	}

	/**
	 * Any IOException, such as an unreachable server, yields false, so the update button stays
	 * enabled.
	 */
	private boolean isLatestVersion() {
		try {
			current = getCurrentVersionText();
			latest = getLatestVersionText();
			return latest.equals(current);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void checkVersions() {

		try {
			historyPane.setPage(site + "changelog.html");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (isLatestVersion()) {
			updateButton.setEnabled(false);
			updateButton.setText("Latest Version Installed");
		} else {
			updateButton.setEnabled(true);
			updateButton.setText("Download Latest");
		}

		try {
			current = getCurrentVersionText();
			latest = getLatestVersionText();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// NOT_INSTALLED means version.txt is absent, so there is nothing to start.
		if (current.equals(NOT_INSTALLED)) {
			startButton.setEnabled(false);
		} else {
			startButton.setEnabled(true);
		}

		validate();
		repaint();
	}

	private String getCurrentVersionText() throws FileNotFoundException {
		File f = new File("shipyard/version.txt");
		if (!f.exists())
			return NOT_INSTALLED;
		Scanner s = new Scanner(new FileInputStream(f));
		String str = s.nextLine();
		s.close();
		return str;
	}

	private String getLatestVersionText() throws IOException {
		URL url = new URL(site + "latest.txt");
		Scanner s = new Scanner(url.openStream());
		String str = s.nextLine();
		s.close();
		return str;
	}

	/**
	 * latest.txt holds the version text on line one and the archive base name on line two; a
	 * second line of build7 gives site + "build7.zip".
	 */
	private String getLatestVersionURL() throws IOException {
		URL url = new URL(site + "latest.txt");
		Scanner s = new Scanner(url.openStream());
		s.nextLine(); // Skip 1st line
		String str = s.nextLine(); // Read 2nd line
		s.close();
		return site + str + ".zip";
	}

	/**
	 * Deletes the files found under dir and descends into subdirectories, leaving the directory
	 * entries themselves; a missing dir returns at once.
	 */
	public static void recursiveDelete(String dir) {

		File fdir = new File(dir);
		if (!fdir.exists())
			return;

		for (File f : fdir.listFiles()) {
			if (f.isFile()) {
				f.delete();
			} else {
				recursiveDelete(f.toString());
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		switch (e.getActionCommand()) {
		case "start":
			startGame();
			break;
		case "update":
			try {
				// The zip URL is read again from the server at click time; if that read fails,
				// nothing starts and the buttons keep their state.
				downloadUpdate(getLatestVersionURL(), "shipyard/");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;
		case "refresh":
			checkVersions();
			break;
		}
	}

	@Override
	public void paint(Graphics g) {

		// Drawn after the children so the status line stays visible; it is centred by measuring
		// the string, and null versions appear as "null".
		super.paint(g);
		g.setFont(statusFont);
		g.setColor(Color.BLACK);
		String str = "Installed Version: " + current + ", Latest Version: " + latest;
		g.drawString(str, (getWidth() - g.getFontMetrics().stringWidth(str)) / 2, 480);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only progress events are used, with values 0 to 100 from DownloadTask; SwingWorker state
		// events are ignored.
		if (evt.getPropertyName().equals("progress")) {
			pb.setValue((int) evt.getNewValue());
			pb.setString("Downloading: " + evt.getNewValue() + "%");
		}
	}
}
