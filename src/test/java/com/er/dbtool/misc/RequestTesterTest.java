/*
 * Starts a local HttpServer on a free port that records every request, writes a requests folder
 * with defaults in header.data and two request files, and runs RequestTester as a separate JVM in
 * that folder with a 100 ms sleep property. It waits until four requests arrive or 60 seconds
 * pass, kills the process and checks the recorded requests and its output. TestDb.schema() runs
 * first because the output must report a successful db select.
 */
package com.er.dbtool.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.er.dbtool.TestDb;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class RequestTesterTest {

	@Test
	public void requestsOfTheDataFilesGoOutInRoundsUntilTheProcessIsStopped() throws Exception {
		TestDb.schema();
		final List<String> seen = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the method, URI, X-t values (Headers looks names up case-insensitively), whether
		// a Url header came in, and the body, then answers 200 with no body (-1).
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().get("X-t")
					+ exchange.getRequestHeaders().containsKey("Url") + " "
					+ IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		File dir = Files.createTempDirectory("requests").toFile();
		File requests = new File(dir, "requests");
		requests.mkdir();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Lines with a leading dash override header.data: a.data sets its own X-T, b.data changes
		// method and URL. Plain lines become form fields, so q:a b is sent as q=a+b&, and URL
		// never goes out as a header.
		Files.write(new File(requests, "header.data").toPath(), ("URL:" + url + "/ask\nMethod:post\nX-T:default\n").getBytes());
		Files.write(new File(requests, "a.data").toPath(), "q:a b\n-X-T:own\n".getBytes());
		Files.write(new File(requests, "b.data").toPath(), ("-Method:get\n-URL:" + url + "/get?x=1\n").getBytes());
		// The child JVM runs with the temporary directory ahead of the test classpath, and its
		// output and errors go to out.txt.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drequest_tester.sleep=100", "-cp",
				dir + File.pathSeparator + System.getProperty("java.class.path"), "com.er.dbtool.misc.RequestTester")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		try {
			long end = System.currentTimeMillis() + 60000;
			// Four requests from two data files mean at least two rounds have gone out.
			while (seen.size() < 4 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// Still running after the rounds, so the tester loops instead of exiting.
			assertTrue(p.isAlive());
		} finally {
			// destroyForcibly is needed because the process does not stop on its own; waitFor
			// keeps out.txt from being read while it is still being written.
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			server.stop(0);
		}
		assertTrue(seen.toString(), seen.contains("POST /ask [own]false q=a+b&"));
		assertTrue(seen.toString(), seen.contains("GET /get?x=1 [default]false "));
		String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("::a.data::ok,duration="));
		assertTrue(out, out.contains("::db select::ok,duration="));
		// No request or select may end with an error.
		assertEquals(out, -1, out.indexOf("err,duration"));
	}
}
