/*
 * Mutable holder for one session record with a getter and setter per column. Start and end times
 * are stored independently, so nothing here ensures the end follows the start or that either is
 * set.
 */
package com.er.dbtool.common;

import java.util.Date;

/**
 * A row of OM_LOG_SESSION_yyyyMM.
 */
public class LogSession {

	private String sessionId;
	private String userId;
	private String platform;
	private String ipAddress;
	/**
	 * Both Date fields keep the caller's object, not a copy.
	 */
	private Date startTime;
	private Date endTime;
	private String city;
	private String brand;
	/**
	 * Primitive, so a new session's type is 0 until set.
	 */
	private int type;
	/**
	 * Free-form text columns passed through as given.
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

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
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
	 * Boxes the stored int; never returns null.
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * Unboxing a null argument throws NullPointerException and leaves the field unchanged.
	 */
	public void setType(Integer type) {
		this.type = type;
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
