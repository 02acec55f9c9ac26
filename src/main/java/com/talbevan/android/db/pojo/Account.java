/*
 * Plain holder for the device user's account fields, read and written by AccountStore. Every field
 * has a getter and setter except registrationType, which is set only through the constructor and
 * stays 0 with the no-argument one.
 */
package com.talbevan.android.db.pojo;

/**
 * The app user's account. statusAuth 3 is active; registrationType 1 is a Facebook sign-up.
 */
public class Account {

	private long ID;
	private String idDevice;
	private String name;
	private String surname;
	private String email;
	private String phoneNumber;
	private int statusAuth;
	/**
	 * AccountStore stores this as the text "true" or "false" and parses it back with
	 * Boolean.parseBoolean.
	 */
	private boolean privacyAccept;
	private int registrationType;

	public Account() {
	}

	/**
	 * Used by AccountStore when loading a row, since registrationType has no setter.
	 */
	public Account(int registrationType) {
		this.registrationType = registrationType;
	}

	public long getID() {
		return ID;
	}
	public void setID(long ID) {
		this.ID = ID;
	}
	public String getIdDevice() {
		return idDevice;
	}
	public void setIdDevice(String idDevice) {
		this.idDevice = idDevice;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public int getStatusAuth() {
		return statusAuth;
	}
	public void setStatusAuth(int statusAuth) {
		this.statusAuth = statusAuth;
	}
	public boolean getPrivacyAccept() {
		return privacyAccept;
	}
	public void setPrivacyAccept(boolean privacyAccept) {
		this.privacyAccept = privacyAccept;
	}
	public int getRegistrationType() {
		return registrationType;
	}
}
