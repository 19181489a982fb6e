// Stand-in for the Shipyard update site (ShipyardLauncher.site): serves the files under FOLDER by the request's path.
// Start it as: java stubs/UpdateSite.java PORT FOLDER
// The launcher reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class UpdateSite {

	public static void main(String[] args) throws Exception {
		File root = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			File f = new File(root, exchange.getRequestURI().getPath());
			if (f.isFile()) {
				String type = URLConnection.guessContentTypeFromName(f.getName());
				exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
				exchange.sendResponseHeaders(200, f.length());
				Files.copy(f.toPath(), exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Update site on 127.0.0.1:" + args[0] + ", serving " + root);
	}
}
