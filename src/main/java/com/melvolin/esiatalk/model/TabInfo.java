/*
 * Describes one tab: its tag, the Fragment class and arguments for it, and a slot for the created
 * Fragment.
 */
package com.melvolin.esiatalk.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TabInfo {
	public String tag;
	public Class clss;
	public Bundle args;
	public Fragment fragment;

	public TabInfo(String tag, Class clazz, Bundle args) {
		this.tag = tag;
		this.clss = clazz;
		this.args = args;
	}

	/**
	 * Leaves clss and fragment null.
	 */
	public TabInfo(String tag, Bundle args) {
		this.tag = tag;
		this.args = args;
	}
}
