package com.melvolin.esiatalk.widgets;

/**
 * Call bar of the keypads; its actions are the Dialpad actions.
 */
public class DialerCallBar {

	public interface OnDialActionListener extends Dialpad.OnDialActionListener {
	}
}
