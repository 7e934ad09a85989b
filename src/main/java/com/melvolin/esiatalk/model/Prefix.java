/*
 * Maps the prefixs table through ActiveAndroid: a prefix with minimum and maximum lengths, tied to
 * one PrefixHash row; every column carries an index.
 */
package com.melvolin.esiatalk.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = Prefix.TABLE_NAME)
public class Prefix extends Model {
	public final static String TABLE_NAME = "prefixs";
	
	@Column(name = "prefix", index = true)
	public String prefix;

	@Column(name = "min_length", index = true)
	public int min_length;

	@Column(name = "max_length", index = true)
	public int max_length;

	/**
	 * Stored as a reference to a PrefixHash row; PrefixHash.prefixs queries this column.
	 */
	@Column(name = "hash", index = true)
	public PrefixHash hash;

	public Prefix() {
	}

	public Prefix(String prefix, int minlength, int maxlength, PrefixHash hash) {
		this.prefix = prefix;
		this.min_length = minlength;
		this.max_length = maxlength;
		this.hash = hash;
	}
}
