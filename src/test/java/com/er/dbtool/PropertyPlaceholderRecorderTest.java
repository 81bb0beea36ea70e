/*
 * Checks the settings ciphers in two ways. Menu 0 prints AES and DES ciphertexts of the real url,
 * user and password; these are written to jdbc.properties and must let a menu 2 run with
 * propertiesEncrypted reach the database. PropertyPlaceholderRecorder is also fed cipher values
 * directly, with system property flags, to see which keys come back decrypted.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.er.dbtool.common.PropertyPlaceholderRecorder;
import com.fenverio.robotface.util.AESUtil;
import com.fenverio.robotface.util.DESUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class PropertyPlaceholderRecorderTest {

	@Test
	public void menu0CiphersLetTheEncryptedStartReachTheDatabase() throws Exception {
		TestDb.schema();
		Properties p = TestDb.settings();
		String plain = p.getProperty("jdbc.url") + "\n" + p.getProperty("jdbc.username") + "\n"
				+ p.getProperty("jdbc.password") + "\n";
		File dir = Files.createTempDirectory("encrypt").toFile();
		// Input: menu 0, the choice "abc", mode 1 with the three plain lines, mode 2 with the same
		// lines, then Q.
		String out = ProgramRun.run(dir, "0\nabc\n1\n" + plain + "2\n" + plain + "Q\n", "com.er.dbtool.Entrance");
		// Three parts means the text prompt appeared twice: the part before it plus one part per
		// mode, each starting with that mode's three cipher lines.
		String[] parts = out.split("请输入需要加密的文本：\\R");
		assertEquals(out, 3, parts.length);
		assertTrue(out, parts[0].endsWith("请先选择加密方式：1-AES加密，2-DES加密\n"));
		// The AES run needs -DenableAESEncrypt=true; the DES run passes no extra flag.
		String[][] modes = { { "-DenableAESEncrypt=true" }, {} };
		for (int m = 0; m < 2; m++) {
			String[] c = parts[m + 1].split("\\R");
			// ISO-8859-1 is the encoding Properties.load(InputStream) reads.
			Files.write(new File(dir, "jdbc.properties").toPath(), ("jdbc.driver=" + p.getProperty("jdbc.driver")
					+ "\njdbc.url=" + c[0] + "\njdbc.username=" + c[1] + "\njdbc.password=" + c[2] + "\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			String[] args = new String[modes[m].length + 1];
			args[0] = "-DpropertiesEncrypted=true";
			System.arraycopy(modes[m], 0, args, 1, modes[m].length);
			String run = ProgramRun.run(dir, "2\nQ\n", "com.er.dbtool.Entrance", args);
			// "Validation done" shows the decrypted settings reached the database.
			assertTrue(run, run.contains("Validation done"));
		}
	}

	@Test
	public void aesAndDesCiphersRoundTripThroughTheSettings() throws Exception {
		String secret = "口令 Päss:wörd=1";
		// DES values are decoded with propertiesEncrypted alone. The secret mixes Chinese,
		// umlauts, a colon and an equals sign.
		assertEquals(secret, load(DESUtil.encode(secret), "propertiesEncrypted").getProperty("jdbc.password"));
		PropertyPlaceholderRecorder aes = load(AESUtil.encrypt(secret), "propertiesEncrypted", "enableAESEncrypt");
		assertEquals(secret, aes.getProperty("jdbc.password"));
		assertEquals(secret, aes.getProperty("target.jdbc.url"));
		// jdbc.driver is not decrypted and keeps the AES ciphertext, while target.jdbc.url is
		// decrypted.
		assertEquals(AESUtil.encrypt(secret), aes.getProperty("jdbc.driver"));
		// Without flags nothing is decoded.
		assertEquals(DESUtil.encode(secret), load(DESUtil.encode(secret)).getProperty("jdbc.username"));
	}

	private static PropertyPlaceholderRecorder load(String value, String... flags) {
		Properties p = new Properties();
		for (String key : new String[] { "jdbc.password", "jdbc.username", "target.jdbc.url", "jdbc.driver" }) {
			p.setProperty(key, value);
		}
		PropertyPlaceholderRecorder recorder = new PropertyPlaceholderRecorder();
		recorder.setProperties(p);
		try {
			for (String flag : flags) {
				// Flags are set only around postProcessBeanFactory and cleared in finally, so they
				// do not leak into later code in this JVM.
				System.setProperty(flag, "true");
			}
			recorder.postProcessBeanFactory(new DefaultListableBeanFactory());
		} finally {
			for (String flag : flags) {
				System.clearProperty(flag);
			}
		}
		return recorder;
	}
}
