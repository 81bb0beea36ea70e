/*
 * Mutable holder for one question-and-answer log record, with a getter and setter per column and
 * no logic between them. Every numeric property is boxed (Integer or Float), so a value never set,
 * or set to null, reads back as null rather than zero. Text values, including id, are stored
 * exactly as passed; nothing here generates ids, trims text or checks ranges.
 */
package com.er.dbtool.common;

import java.util.Date;

/**
 * A row of OM_LOG_ASK_DETAIL_yyyyMM.
 */
public class LogAskDetail {

	/**
	 * Free text; this class neither creates nor validates it, so uniqueness is up to whoever fills
	 * it.
	 */
	private String id;
	private String sessionId;
	private String userId;
	private String platform;
	private String question;
	private String answer;
	private String faqId;
	private String faqName;
	/**
	 * Stored by reference, so later changes to the passed Date object show through getVisitTime.
	 */
	private Date visitTime;
	/**
	 * Boxed, so setAnswerType(null) is allowed and nothing restricts the range of codes.
	 */
	private Integer answerType;
	private String keyword;
	private String city;
	private String brand;
	/**
	 * Float keeps only about seven significant decimal digits, so a value such as 0.75 round-trips
	 * exactly but longer fractions may not.
	 */
	private Float similarity;
	private String moduleId;
	private String ipAddress;
	private String ex;
	/**
	 * Boxed like the other counters, so a missing value stays null here instead of becoming 0.
	 */
	private Integer processCost;
	private String categoryId;
	private Integer inputType;
	/**
	 * Three free-form text columns with no meaning imposed by this class.
	 */
	private String custom1;
	private String custom2;
	private String custom3;
	/**
	 * Kept as a single string; any list format inside it is not parsed here.
	 */
	private String tags;
	private String matchedQuestion;
	/**
	 * The same Float precision limits as similarity apply to this value.
	 */
	private Float recogConfidence;
	private String recogDataId;
	private String recogEngine;
	private String recogGrammar;
	/**
	 * Unlike the primitive counters in some sibling record classes, null is accepted and returned
	 * as is.
	 */
	private Integer recogCost;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getFaqId() {
		return faqId;
	}

	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}

	public String getFaqName() {
		return faqName;
	}

	public void setFaqName(String faqName) {
		this.faqName = faqName;
	}

	public Date getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(Date visitTime) {
		this.visitTime = visitTime;
	}

	public Integer getAnswerType() {
		return answerType;
	}

	public void setAnswerType(Integer answerType) {
		this.answerType = answerType;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	/**
	 * Returns the same Float object last set, or null when none was set.
	 */
	public Float getSimilarity() {
		return similarity;
	}

	public void setSimilarity(Float similarity) {
		this.similarity = similarity;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getEx() {
		return ex;
	}

	public void setEx(String ex) {
		this.ex = ex;
	}

	public Integer getProcessCost() {
		return processCost;
	}

	public void setProcessCost(Integer processCost) {
		this.processCost = processCost;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public Integer getInputType() {
		return inputType;
	}

	public void setInputType(Integer inputType) {
		this.inputType = inputType;
	}

	public String getCustom1() {
		return custom1;
	}

	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}

	public String getCustom2() {
		return custom2;
	}

	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}

	public String getCustom3() {
		return custom3;
	}

	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getMatchedQuestion() {
		return matchedQuestion;
	}

	public void setMatchedQuestion(String matchedQuestion) {
		this.matchedQuestion = matchedQuestion;
	}

	public Float getRecogConfidence() {
		return recogConfidence;
	}

	public void setRecogConfidence(Float recogConfidence) {
		this.recogConfidence = recogConfidence;
	}

	public String getRecogDataId() {
		return recogDataId;
	}

	public void setRecogDataId(String recogDataId) {
		this.recogDataId = recogDataId;
	}

	public String getRecogEngine() {
		return recogEngine;
	}

	public void setRecogEngine(String recogEngine) {
		this.recogEngine = recogEngine;
	}

	public String getRecogGrammar() {
		return recogGrammar;
	}

	public void setRecogGrammar(String recogGrammar) {
		this.recogGrammar = recogGrammar;
	}

	public Integer getRecogCost() {
		return recogCost;
	}

	public void setRecogCost(Integer recogCost) {
		this.recogCost = recogCost;
	}
}
