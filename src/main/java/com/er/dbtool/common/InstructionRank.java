/*
 * Plain holder for one ranked instruction record: each property has a getter and a setter that
 * store or return the value as given, with no checks or defaults, so any of them can be null.
 */
package com.er.dbtool.common;

import java.util.Date;

/**
 * A row of OM_INSTRUCTION_RANK_DAY or OM_INSTRUCTION_RANK_MONTH.
 */
public class InstructionRank {

	private String id;
	private String content;
	/**
	 * Boxed, so a count never set reads as null rather than 0.
	 */
	private Integer times;
	private Date createTime;
	private Date updateTime;
	private Integer status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getTimes() {
		return times;
	}

	public void setTimes(Integer times) {
		this.times = times;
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
