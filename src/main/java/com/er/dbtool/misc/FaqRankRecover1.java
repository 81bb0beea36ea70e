/*
 * Replaces old FAQ ids in the daily and monthly ranking tables with KB_VAL value ids, matched
 * through the question text. init must run first to set jdbcTemplate. recover builds an old id to
 * name map from one fixed ask-detail log table and then rewrites both ranking tables for each id
 * whose name is found in KB_VAL.
 */
package com.er.dbtool.misc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 替换faqid旧值为value_id
 * 
 */
public class FaqRankRecover1 {

	private JdbcTemplate jdbcTemplate;

	private static final Logger logger = LoggerFactory.getLogger("recoverlog");

	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		this.jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
	}

	private void recover() {
		//1、取旧版faqid-question对
		Map<String, String> oldFaqIdNames = new HashMap<>();
		List<Map<String, Object>> rows = this.jdbcTemplate
				.queryForList("select distinct FAQ_ID,FAQ_NAME from OM_LOG_ASK_DETAIL_201411 "
						+ "where STAT_KEY <= '20141120'");
		// When one old id appears with several names, the last row read wins, because each put
		// replaces the earlier one.
		for (Map<String, Object> row : rows) {
			String faqId = (String) row.get("FAQ_ID"), faqName = (String) row
					.get("FAQ_NAME");
			// Blank names are dropped, since the KB_VAL lookup matches on question text.
			if (StringUtils.isNotBlank(faqName)) {
				oldFaqIdNames.put(faqId, faqName);
			}
		}
		//2、替换新版value_id
		for (String oldFaqId : oldFaqIdNames.keySet()) {
			String oldFaqName = oldFaqIdNames.get(oldFaqId);

			// 根据 question 在 KB_VAL 中 找 value_id
			rows = this.jdbcTemplate.queryForList(
					"select * from KB_VAL where QUESTION = ?", oldFaqName);
			// Only the first KB_VAL row is used when several values share a question. Old ids with
			// no match stay unchanged.
			if (rows.size() > 0) {
				String newFaqId = (String) rows.get(0).get("VALUE_ID");
				// 替换 faqid
				this.jdbcTemplate
						.update("update REP_FAQ_RANKING_DAY set FAQID = ? where FAQID = ?",
								newFaqId, oldFaqId);
				// When newFaqId already appears in a table, the rewritten rows sit beside its
				// existing rows under the same FAQID.
				this.jdbcTemplate
						.update("update REP_FAQ_RANKING_MONTH set FAQID = ? where FAQID = ?",
								newFaqId, oldFaqId);
			}
		}
	}

	public static void main(String[] args) {
		logger.info("begin to recover faq rank to new ids ...");
		FaqRankRecover1 recover = new FaqRankRecover1();
		recover.init();
		recover.recover();
		logger.info("recover faq rank to new ids over !");
	}
}
