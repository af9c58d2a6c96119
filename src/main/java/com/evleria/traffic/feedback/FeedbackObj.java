/*
 * A plain data holder for one feedback entry: each setter stores its value as given and each
 * getter returns it, with no checks, so null strings, a zero age and any point value are kept
 * unchanged.
 */
package com.evleria.traffic.feedback;

import java.util.Date;

/**
 * 反馈意见对象：提交时填写用户信息和评分，历史记录只带内容和时间
 */
public class FeedbackObj {

	private String name;
	private String content;
	private String imsi;
	private String devId;
	private String tel;
	private int age;
	private int sex;
	private float point;
	/**
	 * The Date is held by reference, so a caller that later changes the object it set or got also
	 * changes this entry.
	 */
	private Date time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getDevId() {
		return devId;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public float getPoint() {
		return point;
	}

	public void setPoint(float point) {
		this.point = point;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
