/*
 * Fills the IVR process audit table from the process table with a single SQL statement run through
 * the shared JdbcTemplate.
 */
package com.er.dbtool.record;

import com.er.dbtool.DatabaseValidatorConfiger;
import com.er.dbtool.StandaloneDatabaseValidatorConfiger;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 功 能: 初始化IVR流程审计数据<br>
 *
 */
public class IvrProcessAuditInit {

	/**
	 * Static and not final, so code in the package or a subclass can swap it before copyData runs.
	 */
	protected static DatabaseValidatorConfiger databaseValidatorConfiger = new StandaloneDatabaseValidatorConfiger();

	/**
	 * Adds an audit row for each IVR process that has none yet.
	 */
	public static void copyData() {
		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		// The not-exists filter makes reruns add nothing for processes already audited; each new
		// row reuses the process ID as its ID and starts at status 0.
		int added = jdbcTemplate.update("insert into IVR_PROCESS_AUDIT (ID, PROCESS_ID, NAME, STATUS, CREATE_TIME)"
				+ " select p.ID, p.ID, p.NAME, 0, p.CREATE_TIME from IVR_PROCESS p"
				+ " where not exists (select 1 from IVR_PROCESS_AUDIT a where a.PROCESS_ID = p.ID)");
		System.out.println(added + " IVR process audit rows were added");
	}
}
