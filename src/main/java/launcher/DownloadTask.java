package launcher;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingWorker;

/**
 * First step of an update: streams the archive to a local file, then done() starts the extraction.
 */
class DownloadTask extends SwingWorker<Void, Void> {

	private String url, output;

	/**
	 * @param url
	 *            The URL of the file to download.
	 * @param output
	 *            The location to place the downloaded file.
	 */
	public DownloadTask(String url, String output) {
		this.url = url;
		this.output = output;
	}

	@Override
	protected Void doInBackground() throws Exception {
		// DOWNLOAD GAME
		System.out.println("Downloading " + url);
		URL gameURL = new URL(url);

		BufferedInputStream in = null;
		FileOutputStream fout = null;
		try {
			File outFile = new File(output);
			outFile.delete();

			URLConnection conn = gameURL.openConnection();
			long fileSize = conn.getContentLengthLong();
			in = new BufferedInputStream(conn.getInputStream());
			fout = new FileOutputStream(outFile);

			long progress = 0;
			final byte data[] = new byte[1024];
			int count;
			setProgress(0);
			// read to the end of the stream: the size is -1 when the server sends none
			while ((count = in.read(data)) != -1) {
				fout.write(data, 0, count);
				progress += count;
				// The long product keeps large downloads from overflowing int: 500,000 of
				// 2,000,000 bytes gives 25. An unknown size (-1) keeps the bar at 0.
				setProgress(fileSize < 0 ? 0 : Math.min(100, (int) (100L * progress / fileSize)));
				firePropertyChange("progress", 0, getProgress());
				System.out.println(progress + "/" + fileSize + " bytes received");
			}
			// With an unknown size (-1) this test never fails, so only a known length is checked.
			if (progress < fileSize) {
				throw new EOFException("Connection closed before the whole file was received");
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a part of the file is no release: without it, the extraction reports the failure
			if (fout != null) {
				fout.close();
			}
			new File(output).delete();
		} finally {
			if (in != null) {
				in.close();
			}
			if (fout != null) {
				fout.close();
			}
		}
		return null;
	}

	@Override
	public void done() {
		try {
			// Runs after any outcome of doInBackground. "temp.zip" must match the file name set in
			// downloadUpdate.
			ShipyardLauncher.instance.extractUpdate("shipyard/", "temp.zip");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
