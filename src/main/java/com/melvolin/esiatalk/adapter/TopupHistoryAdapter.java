/*
 * Shows top-up records: addDataFromJSON appends parsed records to the same list the ArrayAdapter
 * was built on, and getView turns each record's timestamp and amount into display text in a reused
 * row holder.
 */
package com.melvolin.esiatalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Rows of account/topup-history: the date, the channel and the amount of each top-up.
 */
public class TopupHistoryAdapter extends ArrayAdapter<TopupHistoryAdapter.TopupHistory> {

	static class ViewHolder {
		public final TextView topupDate;
		public final TextView topupChannel;
		public final TextView topupAmount;

		public ViewHolder(View view) {
			topupDate = (TextView) view.findViewById(R.id.topup_date);
			topupChannel = (TextView) view.findViewById(R.id.topup_channel);
			topupAmount = (TextView) view.findViewById(R.id.topup_amount);
		}
	}

	/**
	 * The list passed to super, so appending here changes the adapter's data without
	 * ArrayAdapter.add; this is why the caller must notify.
	 */
	private final ArrayList<TopupHistory> arrays;

	public static class TopupHistory {
		public String createDate;
		public String channel;
		public Double amount;

		public TopupHistory(String createDate, String channel, Double amount) {
			this.createDate = createDate;
			this.channel = channel;
			this.amount = amount;
		}
	}

	public TopupHistoryAdapter(Context context, ArrayList<TopupHistory> arrays) {
		super(context, R.layout.topup_history_item, R.id.topup_date, arrays);
		this.arrays = arrays;
	}

	/**
	 * Appends one record parsed from JSON; the caller calls notifyDataSetChanged. A record with a
	 * missing key is skipped and logged.
	 */
	public void addDataFromJSON(JSONObject object) {
		try {
			arrays.add(new TopupHistory(
					object.getString("created_datetime"),
					object.getString("channel"),
					Double.valueOf(object.getDouble("amount"))));
		} catch (Exception e) {
			Log.e("TopupHistoryAdapter", e.getMessage());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final ViewHolder holder;
		// A recycled row keeps its holder in the tag, which saves the view lookups.
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.topup_history_item, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		final TopupHistory item = getItem(position);
		// Reads "yyyy-MM-dd HH:mm:ss" in the default time zone and shows the day as "d/M/yyyy"
		// without leading zeros; text that does not parse is shown raw.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse(item.createDate);
			holder.topupDate.setText(new SimpleDateFormat("d/M/yyyy").format(date));
		} catch (ParseException e) {
			holder.topupDate.setText(item.createDate);
		}
		holder.topupChannel.setText(item.channel);
		holder.topupAmount.setText(Utils.formatCurency(getContext(), item.amount));
		return view;
	}
}
