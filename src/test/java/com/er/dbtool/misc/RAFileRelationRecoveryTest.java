/*
 * Seeds two dimension tags, a KB object, a value, three dimension values and a physical file under
 * RAT ids, writes a GBK rafiledata.txt, runs menus 4 and 6 of Entrance and then
 * RAFileRelationRecovery directly, and checks bindings, status and flags. cleanUp runs explicitly
 * before the seeding and again after the test through @After.
 */
package com.er.dbtool.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.er.dbtool.ProgramRun;
import com.er.dbtool.TestDb;

public class RAFileRelationRecoveryTest {

	private JdbcTemplate db;

	@After
	public void cleanUp() {
		// db is set only once schema() has returned, so a failure before that skips the deletes.
		if (db != null) {
			db.update("delete from RA_FILE__OBJECT where FILE_ID='RATFILE'");
			db.update("delete from RA_PHYSICAL_FILE where ID='RATPF'");
			db.update("delete from KB_DIM_VAL_TAG where DIM_VALUE_ID like 'RATDV%'");
			db.update("delete from KB_DIM_VAL where ID like 'RATDV%'");
			db.update("delete from KB_VAL where VALUE_ID='RATV'");
			db.update("delete from KB_OBJECT where OBJECT_ID='RATO'");
			db.update("delete from PUB_KB_DIM_TAG where ID like 'RATT%'");
		}
	}

	/**
	 * A line binds the dimension value whose tags equal its own (all is no tag), found by qid or
	 * else by question (also for a later line with the same old qid); unknown tags and questions
	 * are logged and skipped; a second run (main) adds nothing.
	 */
	@Test
	public void menuBindsMatchingDimValuesToFilesAndSetsBits() throws Exception {
		db = TestDb.schema();
		cleanUp();
		db.update("insert into PUB_KB_DIM_TAG(ID,TAG) values('RATT1','rat-gz'),('RATT2','rat-gotone')");
		db.update("insert into KB_OBJECT(OBJECT_ID,STATUS) values('RATO',5)");
		db.update("insert into KB_VAL(VALUE_ID,QUESTION,OBJECT_ID) values('RATV','怎么查话费RAT','RATO')");
		// RATDV1 has tags rat-gz and rat-gotone with flag 2, RATDV2 has rat-gz alone with flag 0,
		// and RATDV3 has no tag with flag 0.
		db.update("insert into KB_DIM_VAL(ID,VALUE_ID,FLAG) values('RATDV1','RATV',2),('RATDV2','RATV',0),"
				+ "('RATDV3','RATV',0)");
		db.update("insert into KB_DIM_VAL_TAG values('RATDV1','RATT1'),('RATDV1','RATT2'),('RATDV2','RATT1')");
		db.update("insert into RA_PHYSICAL_FILE(ID,FILE_ID) values('RATPF','RATFILE')");
		File dir = Files.createTempDirectory("rafile").toFile();
		String tail = "---对象---a/b---RATPF---f.doc---/x/f.doc\n";
		// Traced: RATOLD is unknown, so its question finds RATV; rat-gz plus all binds RATDV2, and
		// the second RATOLD line, all only, binds RATDV3. RAT-GZ with rat-gotone binds RATDV1, so
		// case is ignored. rat-sh and the unknown question are logged, totalling 3.
		Files.write(new File(dir, "rafiledata.txt").toPath(), ("RATOLD---d1=rat-gz,d2=all---怎么查话费RAT" + tail
				+ "RATOLD---d2=all---怎么查话费RAT" + tail
				+ "RATV---d1=RAT-GZ,d2=rat-gotone---怎么查话费RAT" + tail
				+ "RATV---d1=rat-sh---怎么查话费RAT" + tail
				+ "RATNO---d1=all---没有这个问题RAT" + tail).getBytes(Charset.forName("GBK")));

		// Menu 4, then 6 within it, then Q.
		String out = ProgramRun.run(dir, "4\n6\nQ\n", "com.er.dbtool.Entrance");
		assertTrue(out, out.contains("[dimtag not found,dt=rat-sh]RATV"));
		assertTrue(out, out.contains("[q not found]RATNO"));
		assertTrue(out, out.contains("[total recovered]3"));
		// Each bound value is stored as type 1, named by the path's first part and the question.
		assertEquals("RATDV1,RATDV2,RATDV3", db.queryForObject("select group_concat(OBJECT_ID order by OBJECT_ID)"
				+ " from RA_FILE__OBJECT where FILE_ID='RATFILE' and TYPE=1 and OBJECT_NAME='对象/怎么查话费RAT'",
				String.class));
		// Status 5 with bit 128 added gives 133.
		assertEquals(133, db.queryForObject("select STATUS from KB_OBJECT where OBJECT_ID='RATO'", Integer.class)
				.intValue());
		// Each bound value gains bit 1: 2 becomes 3, and 0 becomes 1 twice.
		assertEquals("3,1,1", db.queryForObject("select group_concat(FLAG order by ID) from KB_DIM_VAL"
				+ " where ID like 'RATDV%'", String.class));

		// The second run, with no input, finds every relation present, adds none and leaves three
		// rows.
		out = ProgramRun.run(dir, "", "com.er.dbtool.misc.RAFileRelationRecovery");
		assertTrue(out, out.contains("[total recovered]0"));
		assertEquals(3, db.queryForObject("select count(*) from RA_FILE__OBJECT where FILE_ID='RATFILE'",
				Integer.class).intValue());
	}
}
