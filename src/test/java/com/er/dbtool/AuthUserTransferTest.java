/*
 * Checks that AUTH_USER passwords are replaced by their SHA-1 hex, both through menu 8 run twice
 * and through AuthUserTransfer called directly; cleanUp removes the i5au rows after each test.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class AuthUserTransferTest {

	/**
	 * Set at the start of each test and read by cleanUp.
	 */
	private JdbcTemplate jdbc;

	@After
	public void cleanUp() {
		jdbc.update("delete from AUTH_USER where ID like 'i5au%'");
	}

	@Test
	public void menu8HashesShortPasswordsOnceAcrossTwoRuns() throws Exception {
		jdbc = TestDb.schema();
		jdbc.update("insert into AUTH_USER (ID, PASSWORD) values ('i5au1', 'abc')");
		String out = ProgramRun.run(Files.createTempDirectory("auth").toFile(), "8\n8\nQ\n", "com.er.dbtool.Entrance");
		// split yields one more piece than there are occurrences, so two runs of menu 8 give 2.
		assertEquals(out, 2, out.split("transfer auth user done").length - 1);
		// The SHA-1 hex of abc; this 40-character hash is not shorter than 30 characters, so the
		// second run leaves it as it is.
		assertEquals("a9d6c8324dd7c13bf798e82164c14c0bfe27f39f", password("i5au1"));
	}

	@Test
	public void onlyNonBlankPasswordsShorterThan30CharactersAreHashed() throws Exception {
		jdbc = TestDb.schema();
		// p29 has 29 characters and p30 has 30, the two sides of the length limit.
		String p29 = "12345678901234567890123456789", p30 = p29 + "0";
		jdbc.update("insert into AUTH_USER (ID, PASSWORD) values ('i5au29', ?), ('i5au30', ?), ('i5aub', '  '),"
				+ " ('i5aun', null)", p29, p30);
		AuthUserTransfer transfer = new AuthUserTransfer();
		transfer.init();
		transfer.transfer();
		assertEquals(DigestUtils.sha1Hex(p29), password("i5au29"));
		assertEquals(p30, password("i5au30"));
		assertTrue(password("i5aub").trim().isEmpty());
		assertNull(password("i5aun"));
	}

	private String password(String id) {
		return jdbc.queryForObject("select PASSWORD from AUTH_USER where ID = ?", String.class, id);
	}
}
