/*
 * Mutable holder for one FAQ vote record: each column has a getter and setter that pass the
 * reference straight through. Apart from the vote time, every value is a String, so the vote
 * action is free text and no set of allowed values is enforced here.
 */
package com.er.dbtool.common;

import java.util.Date;

/**
 * A row of OM_LOG_FAQ_VOTE.
 */
public class LogFaqVote {

	private String sessionId;
	private String userId;
	private String faqId;
	private String platform;
	/**
	 * Stored by reference; changing the passed Date later also changes this record's time.
	 */
	private Date voteTime;
	/**
	 * Any string is accepted, including null or empty.
	 */
	private String action;
	private String city;
	/**
	 * Separate from question; nothing here links or compares the two fields.
	 */
	private String userQuestion;
	private String question;
	private String answer;
	/**
	 * Optional free text; null is kept as null.
	 */
	private String reason;
	private String brand;
	/**
	 * Three free-form text columns carried through unchanged.
	 */
	private String custom1;
	private String custom2;
	private String custom3;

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

	public String getFaqId() {
		return faqId;
	}

	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * Returns the same Date instance held in the field, not a copy.
	 */
	public Date getVoteTime() {
		return voteTime;
	}

	public void setVoteTime(Date voteTime) {
		this.voteTime = voteTime;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getUserQuestion() {
		return userQuestion;
	}

	public void setUserQuestion(String userQuestion) {
		this.userQuestion = userQuestion;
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

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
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
}
