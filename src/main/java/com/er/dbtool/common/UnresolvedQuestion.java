/*
 * Mutable holder for one unresolved-question record: getters and setters pass each value through,
 * and all numeric properties are boxed, so unset ones read as null.
 */
package com.er.dbtool.common;

import java.util.Date;

/**
 * A row of OM_UNRESOLVED_QUES_DAY or OM_UNRESOLVED_QUES_MONTH.
 */
public class UnresolvedQuestion {

	private String id;
	private String question;
	/**
	 * Set independently of question; nothing in this class derives it from the raw text, so the
	 * two can disagree.
	 */
	private String normQuestion;
	/**
	 * Boxed count; null when never set, and no lower bound is enforced.
	 */
	private Integer times;
	/**
	 * Any Integer code is accepted.
	 */
	private Integer type;
	private Date createTime;
	private Date updateTime;
	private Integer status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getNormQuestion() {
		return normQuestion;
	}

	public void setNormQuestion(String normQuestion) {
		this.normQuestion = normQuestion;
	}

	public Integer getTimes() {
		return times;
	}

	public void setTimes(Integer times) {
		this.times = times;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
