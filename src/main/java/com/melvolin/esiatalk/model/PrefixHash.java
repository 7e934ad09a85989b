/*
 * Maps the prefix_hash table: a hash string and a timestamp that Prefix rows point to.
 */
package com.melvolin.esiatalk.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = PrefixHash.TABLE_NAME)
public class PrefixHash extends Model {
	public final static String TABLE_NAME = "prefix_hash";

	@Column(name = "hash")
	public String hash;

	@Column(name = "timestamp")
	public Long timestamp;

	public PrefixHash() {
	}

	public PrefixHash(String hash, Long timestamp) {
		this.hash = hash;
		this.timestamp = timestamp;
	}

	/**
	 * Queries Prefix rows whose hash column holds this row's id, so the row must be saved first to
	 * have one.
	 */
	public List<Prefix> prefixs() {
		return getMany(Prefix.class, "hash");
	}
}
