/*
 * Mutable holder for one ACS log record, filled and read through its getter and setter pairs.
 * Values pass through unchanged; the only conversion is the boxing of the message type between its
 * primitive field and its Integer accessors.
 */
package com.er.dbtool.common;

import java.util.Date;

/**
 * A row of OM_LOG_ACS_DETAIL_yyyyMM.
 */
public class LogAcsDetail {

	private String sessionId;
	/**
	 * Stored by reference: a caller that later changes this Date object changes the record too.
	 */
	private Date visitTime;
	/**
	 * Primitive, so an unset message type reads as 0 and never as null.
	 */
	private int messageType;
	private String messageContent;
	private String userId;
	private String platform;
	private String city;
	private String brand;
	private String repId;
	/**
	 * Opaque text carried as is; nothing here reads or parses it.
	 */
	private String ex;
	private String custom1;
	private String custom2;
	private String custom3;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Date getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(Date visitTime) {
		this.visitTime = visitTime;
	}

	/**
	 * Autoboxes the stored int, so the result is never null.
	 */
	public Integer getMessageType() {
		return messageType;
	}

	/**
	 * Unboxes its argument: passing null throws NullPointerException before the field is assigned,
	 * so the old value stays.
	 */
	public void setMessageType(Integer messageType) {
		this.messageType = messageType;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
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

	public String getRepId() {
		return repId;
	}

	public void setRepId(String repId) {
		this.repId = repId;
	}

	public String getEx() {
		return ex;
	}

	public void setEx(String ex) {
		this.ex = ex;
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
