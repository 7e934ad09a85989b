/*
 * Data holder for the account profile. Its field names are the JSON keys, so renaming a field
 * breaks that mapping. mdn, identity_type, mdn_state_expiry and mdn_state_id have getters only, so
 * only deserialisation sets them.
 */
package com.melvolin.esiatalk.model;

/**
 * The account profile as the account/profile request returns it in "data"; Gson fills the fields
 * by their JSON key names.
 */
public class Profile {

	private String mdn;
	private String fullname;
	private String email;
	private String address;
	private String alternate_number;
	private String gender;
	private String identity_type;
	private String id_number;
	/**
	 * Boxed, so a missing or null balance in the JSON stays null instead of 0; a caller that
	 * unboxes it must check for null first.
	 */
	private Double balance;
	/**
	 * The expiry date, as date4j reads it (e.g. "2025-12-31 23:59:59"), or null.
	 */
	private String mdn_state_expiry;
	/**
	 * Primitive, so it reads 0 when the key is absent from the JSON.
	 */
	private int mdn_state_id;

	public String getMdn() {
		return mdn;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAlternate_number() {
		return alternate_number;
	}

	public void setAlternate_number(String alternate_number) {
		this.alternate_number = alternate_number;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getIdentity_type() {
		return identity_type;
	}

	public String getId_number() {
		return id_number;
	}

	public void setId_number(String id_number) {
		this.id_number = id_number;
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public String getMdn_state_expiry() {
		return mdn_state_expiry;
	}

	public int getMdn_state_id() {
		return mdn_state_id;
	}
}
