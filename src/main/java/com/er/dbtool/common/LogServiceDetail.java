/*
 * Mutable holder for one service log record, read and written through getter and setter pairs with
 * no checks. Only the service type is primitive: it is boxed and unboxed at its Integer accessors,
 * so it reads 0 until set and cannot hold null.
 */
package com.er.dbtool.common;

import java.util.Date;

/**
 * A row of OM_LOG_SERVICE_DETAIL_yyyyMM.
 */
public class LogServiceDetail {

	private String sessionId;
	private String userId;
	private String platform;
	private String question;
	private String answer;
	/**
	 * Kept by reference, so a later change to the caller's Date object shows here.
	 */
	private Date createTime;
	private String serviceId;
	/**
	 * Primitive int; defaults to 0 for a new record.
	 */
	private int serviceType;
	private String location;
	private String brand;
	/**
	 * Carried as given; its content is not interpreted by this class.
	 */
	private String bundle;
	/**
	 * Plain String, so any event name is accepted without checking.
	 */
	private String eventType;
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

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Boxes the int on each call, so the result is never null.
	 */
	public Integer getServiceType() {
		return serviceType;
	}

	/**
	 * Auto-unboxing means a null argument throws NullPointerException before the field is
	 * assigned.
	 */
	public void setServiceType(Integer serviceType) {
		this.serviceType = serviceType;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getBundle() {
		return bundle;
	}

	public void setBundle(String bundle) {
		this.bundle = bundle;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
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
