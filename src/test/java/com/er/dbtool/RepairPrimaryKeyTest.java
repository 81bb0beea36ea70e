/*
 * Drops the primary key of every table in KEYS and runs menu 12 twice. The first run must add the
 * keys and report success once; the second must report a key that already exists. The finally
 * block re-adds each key and ignores tables whose key is already back.
 */
package com.er.dbtool;

import static com.er.dbtool.DatabaseValidatorTest.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RepairPrimaryKeyTest {

	/** The tables RepairPrimaryKey keys, as mysql.sql makes them. */
	private static final String[][] KEYS = {{"AUTH_USER", "ID"}, {"RM_MESSAGE_RESOURCE", "ID"},
			{"KB_DIM_VAL_TAG", "DIM_VALUE_ID, DIM_TAG_ID"}, {"AUTH_ROLE", "ID"}, {"PUB_KB_BASEWORD", "ID"},
			{"RM_ROBOT_ACCOUNT", "ID"}, {"AUTH_ROLE_PERM", "ID"}, {"AUTH_PERM_CATE_TO_PERM", "CATE_ID, PERM_ID"},
			{"AUTH_USER_ROLE", "USER_ID, ROLE_ID"}, {"KB_CATE_CLASS", "CAT_ID, CLASS_ID"},
			{"KB_OBJ_CLASS", "OBJECT_ID, CLASS_ID"}, {"KB_OBJ__OBJ", "OBJ_ID, PARENT_OBJ_ID"},
			{"PUB_KB_CATE_CLASS", "CAT_ID, CLASS_ID"}, {"PUB_KB_CATEGORY_TAG", "CATEGORY_ID, TAG_ID"},
			{"PUB_KB_DIM_VAL_TAG", "DIM_VALUE_ID, DIM_TAG_ID"}, {"PUB_KB_OBJ_CLASS", "OBJECT_ID, CLASS_ID"},
			{"PUB_KB_OBJ__OBJ", "OBJ_ID, PARENT_OBJ_ID"}, {"PUB_KB_IGNORED_DYN_GROUP", "GID, ITEMID"},
			{"PUB_KB_ATTRIBUTE__ATTRIBUTE", "ATTRIBUTE_ID, PARENT_ATTRIBUTE_ID"}, {"RM_MSGRES_DIMTAG", "MSG_ID, DIM_TAG_ID"}};

	@Test
	public void menu12AddsMissingKeysThenReportsExistingOnes() throws Exception {
		DatabaseValidatorTest.ensureSchema();
		for (String[] key : KEYS) {
			db().execute("ALTER TABLE " + key[0] + " DROP PRIMARY KEY");
		}
		try {
			String out = ProgramRun.run(DatabaseValidatorTest.workDir(""), "12\n12\nQ\n", DatabaseValidatorTest.ENTRANCE);
			// There is exactly one success message; the text after it belongs to the second run.
			assertEquals(out, 1, out.split("All primary key repair success!").length - 1);
			String second = out.substring(out.indexOf("All primary key repair success!"));
			assertTrue(out, second.contains("[repair] table KB_DIM_VAL_TAG alter primary key fail: "));
			// KB_DIM_VAL_TAG has a two-column key, so its one PRIMARY index gives two STATISTICS
			// rows.
			assertEquals(2, (int) db().queryForObject("select count(*) from information_schema.STATISTICS where TABLE_SCHEMA = database()"
					+ " and TABLE_NAME = 'kb_dim_val_tag' and INDEX_NAME = 'PRIMARY'", Integer.class));
		} finally {
			for (String[] key : KEYS) {
				try {
					// key[1] lists the key columns, so the layout from mysql.sql is restored.
					db().execute("ALTER TABLE " + key[0] + " ADD PRIMARY KEY (" + key[1] + ")");
				} catch (Exception keyAlreadyThere) {
				}
			}
		}
	}
}
