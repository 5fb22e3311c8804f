package com.BelvoBex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The web server that the playlists' remote entries name (http://127.0.0.1:18089/): serves the files of
 * src/test/resources/www for runs and tests. Tests may add contexts of their own to {@link #start()}'s server.
 */
public final class TestServer {
	public static final String BASE_URL = "http://127.0.0.1:18089/";
	private static HttpServer server;

	private TestServer() {
	}

	/**
	 * One server per JVM: later calls return the first, since port 18089 can be bound only once.
	 */
	public static synchronized HttpServer start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
			server.createContext("/", exchange -> {
				String name = exchange.getRequestURI().getPath().substring(1);
				// A request for "/" gives an empty name, which is answered with 404.
				try (InputStream in = name.isEmpty() ? null : TestServer.class.getResourceAsStream("/www/" + name)) {
					byte[] body = in == null ? new byte[0] : in.readAllBytes();
					// A length of -1 tells HttpServer there is no body, while 0 would mean a
					// chunked body.
					exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
			});
			server.start();
		}
		return server;
	}
}
