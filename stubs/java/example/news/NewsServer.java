package example.news;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the news server behind DGKitActivity.NEWS_URL (news.example), which can't be had:
 * a small file server on this machine that answers each request's path from a folder, and 404 for
 * what the folder doesn't hold. The game reaches it through Java's standard proxy settings
 * (http.proxyHost, http.proxyPort), so no code changes its address.
 * Run: java -cp target/classes example.news.NewsServer FOLDER PORT
 */
public class NewsServer
{
	private final HttpServer server;

	public NewsServer(Path folder, int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file))
			{
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			else exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		NewsServer server = new NewsServer(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("News served from " + args[0] + " on 127.0.0.1:" + server.port());
	}
}
