/*
 * Builds its whole layout in code: a backspace button aligned right on top, and below it a grid of
 * the strings from Emoji.getData() that takes the remaining height. Taps on either are forwarded
 * to the single Listener set by setListener. With no listener set, taps do nothing.
 */
package com.melvolin.esiatalk.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvolin.esiatalk.utils.Emoji;

/**
 * The emoji panel of the chat and SMS screens: a grid of emoji and a backspace key.
 */
public class EmojiView extends LinearLayout {

	/**
	 * The host decides what backspace does and where the chosen emoji string goes.
	 */
	public interface Listener {
		void onBackspace();

		void onEmojiSelected(String emoji);
	}

	private Listener listener;

	public EmojiView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);

		ImageButton backspace = new ImageButton(context);
		backspace.setImageResource(android.R.drawable.ic_input_delete);
		backspace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBackspace();
				}
			}
		});
		LayoutParams backspaceParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		backspaceParams.gravity = Gravity.RIGHT;
		addView(backspace, backspaceParams);

		final String[] emoji = Emoji.getData();
		GridView grid = new GridView(context);
		// With AUTO_FIT, the number of columns follows the available width divided by this scaled
		// column width.
		grid.setColumnWidth(Emoji.scale(45));
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emoji) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the platform list-item TextView, centering each emoji and enlarging it to
				// 26 sp.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setGravity(Gravity.CENTER);
				view.setTextSize(26);
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// Grid positions map one-to-one onto the emoji array that the adapter was
					// built from.
					listener.onEmojiSelected(emoji[position]);
				}
			}
		});
		// Height 0 with weight 1 makes the grid fill whatever height the button leaves.
		addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
