/*
 * Turns purchase records into list rows: addDataFromJSON builds one record from each JSON object
 * and appends it to the list passed to the constructor, and getView shows that record's date,
 * package name and formatted amount. The constructor hands the same list object to ArrayAdapter
 * and also keeps it for getCount and getItem, so both read the same data. addDataFromJSON does not
 * call notifyDataSetChanged, so after adding records the caller must call it before the list
 * redraws.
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

public class PurchaseHistoryAdapter extends ArrayAdapter<PurchaseHistoryAdapter.PurchaseHistory> {
	
	/**
	 * Caches the three TextViews of one inflated row, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
        public final TextView applyDate;
        public final TextView purchaseName;
        public final TextView deductedMoney;

        public ViewHolder(View view) {
        	applyDate = (TextView) view.findViewById(R.id.apply_date);
        	purchaseName = (TextView) view.findViewById(R.id.purchase_name);
        	deductedMoney = (TextView) view.findViewById(R.id.deducted_money);
        }
    }
	
	private final ArrayList<PurchaseHistory> arrays;
	/**
	 * getView inflates this layout. The superclass is given the same layout, but its own binding
	 * never runs because getView is overridden.
	 */
	private int layoutItem = R.layout.purchase_history_item;
	
	public static class PurchaseHistory {
		public String id;
		public String packageId;
		public String packageName;
		public String createDate;
		public String resultDesc;
		public Double deductedMoney;
		public String packageExpiryDate;
	    
	    public PurchaseHistory(String id, String packageId, String packageName, String createDate, String resultDesc, Double deductedMoney, String packageExpiryDate) {
	    	this.id = id;
	    	this.packageId = packageId;
	    	this.packageName = packageName;
	    	this.createDate = createDate;
	    	this.resultDesc = resultDesc;
	    	this.deductedMoney = deductedMoney;
	    	this.packageExpiryDate = packageExpiryDate;
	    }
	    
	}
	
	public PurchaseHistoryAdapter(Context context, ArrayList<PurchaseHistory> arrays) {
		super(context, R.layout.purchase_history_item, R.id.spinner_text, arrays);
		this.arrays = arrays;
	}
	
	public int getCount() {
		return arrays.size();
	}
	
	/**
	 * Any missing key, or a deducted_money value that is not numeric, throws inside the try. The
	 * record is then only logged and not added, so a half-filled record never reaches the list.
	 */
	public void addDataFromJSON(JSONObject object) {
     	try {
     		PurchaseHistory data = new PurchaseHistory(
     				object.getString("id"), 
     				object.getString("package_id"), 
     				object.getString("package_name"),
     				object.getString("created_datetime"), 
     				object.getString("result_desc"), 
     				Double.valueOf(object.getDouble("deducted_money")),
     				object.getString("package_expiry_date"));
     		arrays.add(data);
     	} catch (Exception e) {
     		Log.e("PurchaseHistoryAdapter", e.getMessage());
     	}

     }
	
	
	@Override
	public PurchaseHistory getItem(int position) {
		return arrays.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the row index, so it changes when records are inserted before a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
        final ViewHolder holder;

        if (convertView == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(layoutItem, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        
        final PurchaseHistory item = getItem(position);
        // The text must match "yyyy-MM-dd HH:mm:ss". Date.getMonth is zero-based and getYear
        // counts from 1900, hence the +1 and +1900. The result is day/month/year with no zero
        // padding, so the ninth day of the third month shows as 9/3 followed by the year. When the
        // text cannot be parsed, the date is left blank.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(item.createDate);
            String format = String.valueOf(date.getDate()) + "/" + String.valueOf(date.getMonth() + 1) + "/" + String.valueOf(date.getYear() + 1900);
            holder.applyDate.setText(format);
        } catch (ParseException e) {
            holder.applyDate.setText("");
        }
        holder.purchaseName.setText(item.packageName);
        holder.deductedMoney.setText(Utils.formatCurency(getContext(), item.deductedMoney));
        
        return view;
	}

	

	
}
