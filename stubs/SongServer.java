// Stand-in for the app's song server, which can't be had here: serves the song feed kept beside it
// (stubs/songs.xml) for any GET, on 127.0.0.1. The app reaches it as its HTTP proxy:
//   java stubs/SongServer.java 8080   then run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SongServer {

	public static void main(String[] args) throws Exception {
		Path feed = Path.of(System.getProperty("feed", Path.of("stubs", "songs.xml").toString()));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", scambio -> {
			byte[] corpo = Files.readAllBytes(feed);
			scambio.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
			scambio.sendResponseHeaders(200, corpo.length);
			try (OutputStream out = scambio.getResponseBody()) {
				out.write(corpo);
			}
			System.out.println(scambio.getRequestMethod() + " " + scambio.getRequestURI());
		});
		server.start();
		System.out.println("song feed " + feed + " on 127.0.0.1:" + args[0]);
	}
}
