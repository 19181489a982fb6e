/*
 * Checks and unpacks the downloaded archive on a worker thread. A first pass rejects an empty
 * archive or any entry that would resolve outside the target directory, and only then is the old
 * installation removed and each non-directory entry written under the target. An IOException in
 * either pass shows an error dialog, the archive file is deleted in the finally block, and done
 * hands control back to finalizeUpdate.
 */
package launcher;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class ZipExtractTask extends SwingWorker<Void, Void> {

	private String zipName, output;

	/**
	 * @param zipName
	 *            The zip file to extract.
	 * @param output
	 *            The directory to extract the files into.
	 */
	public ZipExtractTask(String zipName, String output) {
		this.zipName = zipName;
		this.output = output;
	}

	@Override
	protected Void doInBackground() throws Exception {
		// EXTRACT GAME FILES
		File dir = new File(output);
		byte[] buffer = new byte[1024];
		File temp = new File(zipName);

		try {
			// read the whole archive first: an empty or corrupted one, or one with a file outside the
			// game folder, keeps the old version
			try (ZipInputStream check = new ZipInputStream(new FileInputStream(temp))) {
				ZipEntry ze = check.getNextEntry();
				if (ze == null) {
					throw new EOFException("No files in " + zipName);
				}
				// The trailing separator keeps a sibling folder from passing the prefix test: with
				// root /home/u/shipyard/, an entry ../x resolves to /home/u/x and is rejected, as
				// is a folder named shipyard2.
				String root = dir.getCanonicalPath() + File.separator;
				while (ze != null) {
					if (!new File(dir, ze.getName()).getCanonicalPath().startsWith(root)) {
						throw new ZipException("Outside of " + output + ": " + ze.getName());
					}
					ze = check.getNextEntry();
				}
			}
			System.out.println("Removing Old Version...");
			// Reached only after the whole check passed, so a rejected archive leaves the
			// installed game in place.
			ShipyardLauncher.recursiveDelete("shipyard/");
			System.out.println("Extracting Game Files...");
			dir.mkdirs();

			ZipInputStream zis = new ZipInputStream(new FileInputStream(temp));

			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {

				if (!ze.isDirectory()) {
					File file = new File(dir, ze.getName());
					// Parent folders are created here because an archive may list a file before,
					// or without, its directory entry.
					file.getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(file);
					int len;
					while ((len = zis.read(buffer, 0, buffer.length)) > 0) {
						fout.write(buffer, 0, len);
					}
					fout.close();
				}
				ze = zis.getNextEntry();
			}
			zis.close();
		} catch (IOException e) {
			System.out.println("Corrupted Files!");
			JOptionPane.showMessageDialog(ShipyardLauncher.instance, ShipyardLauncher.retryMessage, "Corrupted Files",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// Deleting the archive even on success means every update downloads it again.
			temp.delete();
		}
		return null;
	}

	@Override
	public void done() {
		ShipyardLauncher.instance.finalizeUpdate();
	}

}
