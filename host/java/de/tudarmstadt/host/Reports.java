/*
 * Starts stubs/ReportServer.java in a separate JVM on a free port, writing to a fresh temp file,
 * and reads the port from the line the server prints. It exposes the base url that tests set as
 * the app's path. first() polls the file and close() stops the process, so use it in
 * try-with-resources.
 */
package de.tudarmstadt.host;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** The report server of stubs/ on a free port of this machine, in a process of its own. */
public class Reports implements Closeable {

	final Path file;
	final Process server;
	public final String url;

	public Reports() throws Exception {
		file = Files.createTempFile("reports", ".jsonl");
		// "../stubs" resolves from the module folder that the test runs in; port 0 lets the server
		// pick a free port.
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"../stubs/ReportServer.java", "0", file.toString()).start();
		// Blocks until the server prints its start line, which ends with the port after the last
		// space.
		String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		url = "http://127.0.0.1:" + started.substring(started.lastIndexOf(' ') + 1) + "/";
	}

	/** The first report that arrives within 10 s. */
	public String first() throws Exception {
		// 100 polls of 100 ms make up the 10 s limit; each line of the file is one report.
		for (int i = 0; i < 100; i++) {
			List<String> reports = Files.readAllLines(file);
			if (!reports.isEmpty()) return reports.get(0);
			Thread.sleep(100);
		}
		throw new AssertionError("no report arrived");
	}

	@Override
	public void close() {
		server.destroy();
	}
}
