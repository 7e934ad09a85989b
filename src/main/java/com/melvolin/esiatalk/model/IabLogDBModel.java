/*
 * Maps rows of the iab_logs table through ActiveAndroid: a data string, a delivered flag, and an
 * integer code with a message.
 */
package com.melvolin.esiatalk.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = IabLogDBModel.TABLE_NAME)
public class IabLogDBModel extends Model {
	
	public final static String TABLE_NAME = "iab_logs";

	@Column(name = "data")
	public String data;

	@Column(name = "delivered")
	public boolean delivered;
	
	@Column(name = "ecode")
	public int ecode;
	
	@Column(name = "emsg")
	public String emsg;

	/**
	 * ActiveAndroid needs this no-argument constructor to create instances when loading rows.
	 */
	public IabLogDBModel() {
	}

	public IabLogDBModel(String data, boolean delivered, int ecode, String emsg) {
		this.data = data;
		this.delivered = delivered;
		this.ecode = ecode;
		this.emsg = emsg;
	}
}
