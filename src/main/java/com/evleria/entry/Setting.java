/*
 * Plain holder of user settings: four on/off flags, a user name, an e-mail, an int AddrDescribe
 * and a registration flag. Nothing here loads or saves values; each field is read and written only
 * through its getter and setter. Booleans start false, strings null and the int 0, and isRegisted
 * is also set to false explicitly.
 */
package com.evleria.entry;

public class Setting {
	
	private boolean bg_music;					// 背景音乐
	private boolean disclaimer;					// 免责声明
	private boolean auto_play;					// 自动播放
	private boolean always;						// 一直开启
	private String userName;
	private String eMail;
	private int AddrDescribe;
	private boolean isRegisted = false;
	
	public boolean isBg_music() {
		return bg_music;
	}
	
	public void setBg_music(boolean bg_music) {
		this.bg_music = bg_music;
	}
	
	public boolean isDisclaimer() {
		return disclaimer;
	}
	
	public void setDisclaimer(boolean disclaimer) {
		this.disclaimer = disclaimer;
	}

	public boolean isAuto_play() {
		return auto_play;
	}

	public void setAuto_play(boolean auto_play) {
		this.auto_play = auto_play;
	}

	public boolean isAlways() {
		return always;
	}

	public void setAlways(boolean always) {
		this.always = always;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String geteMail() {
		return eMail;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	public int getAddrDescribe() {
		return AddrDescribe;
	}

	public void setAddrDescribe(int addrDescribe) {
		AddrDescribe = addrDescribe;
	}

	public void setRegisted(boolean isRegisted) {
		this.isRegisted = isRegisted;
	}

	public boolean isRegisted() {
		return isRegisted;
	}
		
}
