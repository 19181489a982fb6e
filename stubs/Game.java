// Stand-in for the Shipyard game (shipyard.jar): a window titled "Shipyard <version>",
// the version read from version.txt in its working folder.
import java.io.File;
import java.util.Scanner;

import javax.swing.JFrame;

public class Game {

	public static void main(String[] args) throws Exception {
		Scanner s = new Scanner(new File("version.txt"));
		JFrame frame = new JFrame("Shipyard " + s.nextLine());
		s.close();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}
}
