/*
 * A stand-in for the Alrano API server (an ad and tracking service, which is not rebuilt here),
 * so that the SDK and its example can be run on this machine: java stubs/ApiServer.java 8080
 * from the project's root. Every request gets 200; a path ending in /rg gets stubs/rg.json and one
 * ending in /appmodule gets stubs/appmodule.json. It prints each request's path and the length
 * of its form field.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ApiServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ApiServer::answer);
		server.start();
		System.out.println("ApiServer on http://localhost:" + port + "/");
	}

	private static void answer(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			String field = form.contains("=") ? URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8") : "";
			System.out.println(exchange.getRequestMethod() + " " + path + " form field length " + field.length());

			byte[] body = new byte[0];
			if (path.endsWith("/rg")) {
				body = Files.readAllBytes(Paths.get("stubs", "rg.json"));
			} else if (path.endsWith("/appmodule")) {
				body = Files.readAllBytes(Paths.get("stubs", "appmodule.json"));
			}
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

}
