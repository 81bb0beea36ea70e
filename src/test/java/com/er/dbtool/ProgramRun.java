package com.er.dbtool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a class of the tool in its own JVM the way the README does: the working directory first
 * on the classpath, the typed input on standard input.
 */
public final class ProgramRun {

	private ProgramRun() {
	}

	/**
	 * Returns what the program printed, standard error included.
	 */
	public static String run(File workDir, String input, String mainClass, String... jvmArgs) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.add("-cp");
		cmd.add(workDir.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"));
		cmd.add(mainClass);
		Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream is = p.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		}
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
