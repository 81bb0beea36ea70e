/*
 * Adds primary keys to a fixed set of tables using the JdbcTemplate from a static
 * StandaloneDatabaseValidatorConfiger. Each failure is logged, printed and skipped, and the
 * success banner appears only when no statement failed.
 */
package com.er.dbtool;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class RepairPrimaryKey {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger("repair");

    /**
     * Created when the class loads and read by the static repair method.
     */
    protected static DatabaseValidatorConfiger databaseValidatorConfiger = new StandaloneDatabaseValidatorConfiger();

	public static void repairPrimaryKey(){
		// Maps each table to its key column list, which is placed verbatim inside the parentheses,
		// e.g. AUTH_USER_ROLE gives ALTER TABLE AUTH_USER_ROLE ADD PRIMARY KEY (USER_ID, ROLE_ID).
		Map<String, String> tableMap = new HashMap<String, String>();
		tableMap.put("AUTH_USER", "ID");
		tableMap.put("AUTH_ROLE", "ID");
		tableMap.put("PUB_KB_BASEWORD", "ID");
		tableMap.put("RM_MESSAGE_RESOURCE", "ID");
		tableMap.put("RM_ROBOT_ACCOUNT", "ID");
		tableMap.put("AUTH_ROLE_PERM", "ID");
		tableMap.put("AUTH_PERM_CATE_TO_PERM", "CATE_ID, PERM_ID");
		tableMap.put("AUTH_USER_ROLE", "USER_ID, ROLE_ID");
		tableMap.put("KB_CATE_CLASS", "CAT_ID, CLASS_ID");
		tableMap.put("KB_DIM_VAL_TAG", "DIM_VALUE_ID, DIM_TAG_ID");
		tableMap.put("KB_OBJ_CLASS", "OBJECT_ID, CLASS_ID");
		tableMap.put("KB_OBJ__OBJ", "OBJ_ID, PARENT_OBJ_ID");
		tableMap.put("PUB_KB_CATE_CLASS", "CAT_ID, CLASS_ID");
		tableMap.put("PUB_KB_CATEGORY_TAG", "CATEGORY_ID, TAG_ID");
		tableMap.put("PUB_KB_DIM_VAL_TAG", "DIM_VALUE_ID, DIM_TAG_ID");
		tableMap.put("PUB_KB_OBJ_CLASS", "OBJECT_ID, CLASS_ID");
		tableMap.put("PUB_KB_OBJ__OBJ", "OBJ_ID, PARENT_OBJ_ID");
		tableMap.put("PUB_KB_IGNORED_DYN_GROUP", "GID, ITEMID");
		tableMap.put("PUB_KB_ATTRIBUTE__ATTRIBUTE", "ATTRIBUTE_ID, PARENT_ATTRIBUTE_ID");
		tableMap.put("RM_MSGRES_DIMTAG", "MSG_ID, DIM_TAG_ID");
		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		System.out.println("begin repair primary key =====================> ");
		// Becomes false on the first failed table and stays false for the rest of the run.
		boolean isSuccess = true;
		// HashMap iteration order is unspecified, so statements do not run in insertion order.
		for(String tableName : tableMap.keySet()){
			try{
				jdbcTemplate.execute("ALTER TABLE " + tableName + " ADD PRIMARY KEY (" + tableMap.get(tableName) + ")");
				System.out.println("table " + tableName + " alter primary key ---------> " + tableMap.get(tableName));
			}catch(DataAccessException e){
				isSuccess = false;
				logger.info("table " + tableName + " alter primary key fail: " + e.getMessage());
				System.out.println("table " + tableName + " alter primary key fail: " + e.getMessage());
				continue;
			}
		}
		System.out.println(" <======================== end repair primary key");

		if(isSuccess) {
			System.out.println("-----------------------------------");
			System.out.println("| All primary key repair success! |");
			System.out.println("-----------------------------------");
		}
	}
	
	public static void main(String[] args){
		RepairPrimaryKey.repairPrimaryKey();
	}
}
