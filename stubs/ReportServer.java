/*
 * Stand-in for the server that both apps report their results to, which can't be had here.
 * Start: java stubs/ReportServer.java PORT [FILE]   (PORT 0 takes a free port; FILE is reports.jsonl)
 * It takes POST /report with a JSON object as its body, prints the report as one line, appends
 * that line to FILE and answers 200 with the number of reports that FILE holds.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class ReportServer {

	public static void main(String[] args) throws IOException {
		Path file = Paths.get(args.length > 1 ? args[1] : "reports.jsonl");
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/report", exchange -> {
			String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					.replaceAll("\\s*\\n\\s*", " ").trim();
			if (!exchange.getRequestMethod().equals("POST")) {
				answer(exchange, 405, "POST a report");
			} else if (!report.startsWith("{") || !report.endsWith("}")) {
				answer(exchange, 400, "the report is no JSON object");
			} else {
				synchronized (ReportServer.class) {
					System.out.println(report);
					Files.writeString(file, report + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					answer(exchange, 200, String.valueOf(Files.readAllLines(file).size()));
				}
			}
		});
		server.start();
		System.out.println("Report server on port " + server.getAddress().getPort());
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
