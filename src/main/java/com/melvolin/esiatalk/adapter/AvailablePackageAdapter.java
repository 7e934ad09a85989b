/*
 * Shows purchasable packages in a list. Each row has the name, a formatted price and validity
 * period, a buy button and a description panel that can be expanded. Packages arrive as JSON
 * objects through addPackageFromJSON and are appended to the list that was also given to the
 * ArrayAdapter superclass. The count and the items are read straight from that list. A buy click
 * hands the package id, short name and row position back to the owning BuyPackageFragment. Each
 * package's toggle flag decides whether its description panel is shown.
 */
package com.melvolin.esiatalk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.ui.shop.BuyPackageFragment;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class AvailablePackageAdapter extends ArrayAdapter<AvailablePackageAdapter.Package> {
    private static final String TAG = AvailablePackageAdapter.class.getSimpleName();
    /**
     * The list passed to the constructor; appending to it is what adds rows.
     */
    ArrayList<Package> availablePackage;
    private BuyPackageFragment fragment;

    public AvailablePackageAdapter(BuyPackageFragment fragment, ArrayList<Package> list) {
        super(fragment.getActivity(), R.layout.buy_package_item, R.id.spinner_text, list);
        this.fragment = fragment;
        this.availablePackage = list;
    }

    /**
     * Reads all nine fields with the strict getters, so a missing or mistyped key throws and the
     * whole package is skipped after its message is logged. The list changes without a
     * notifyDataSetChanged call, so the caller must notify the adapter before the new row appears.
     */
    public void addPackageFromJSON(JSONObject j) {
        try {
            Package p = new Package(
                    j.getInt("id"), j.getString("name"), j.getString("short_name"), j.getDouble("price"),
                    j.getInt("validity_period"), j.getInt("duration"), j.getInt("sms_count"),
                    j.getString("img_url"), j.getString("description")
            );
            this.availablePackage.add(p);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public int getCount() {
        return availablePackage.size();
    }

    @Override
    public Package getItem(int position) {
        return availablePackage.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when packages are inserted before a
        // row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given. Every child view is looked up again on each
        // call, because no holder is kept.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.buy_package_item, parent, false);
        }

        ImageView imageViewArrowRight = (ImageView) convertView.findViewById(R.id.img_right_arrow);
        TextView tvName = (TextView) convertView.findViewById(R.id.text_heading);
        TextView tvSubHeading = (TextView) convertView.findViewById(R.id.text_sub_heading);
        TextView tvDesc = (TextView) convertView.findViewById(R.id.text_description);
        Button btnBuy = (Button) convertView.findViewById(R.id.button_buy);

        final Package item = availablePackage.get(position);
        if (item != null) {
            tvName.setText(item.name);
            tvDesc.setText(Utils.unescape(item.desc));
            // Fills the formated_package string with the currency-formatted price and then the
            // validity period, in that argument order.
            tvSubHeading.setText(
                    getContext()
                            .getString(
                                    R.string.formated_package, Utils.formatCurency(getContext(), item.price), item.validityPeriod)
            );
            // A new listener is set on every bind, so a recycled row's button acts on the package
            // now at this position rather than the one it showed before.
            btnBuy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i(TAG, "Buy Button Clicked item id " + item.id);
                    fragment.subscribePackage(item.id, item.shortName, position);
                }
            });

            // The toggle state is applied both ways on every bind, because a recycled row may
            // still show the other state's panel visibility and arrow icon.
            if (item.toggle) {
                convertView.findViewById(R.id.panel_desc).setVisibility(View.VISIBLE);
                imageViewArrowRight.setImageResource(R.drawable.icon_arrow_bottom);
            } else {
                convertView.findViewById(R.id.panel_desc).setVisibility(View.GONE);
                imageViewArrowRight.setImageResource(R.drawable.icon_arrow_right);
            }

        }

        return convertView;
    }

    /**
     * Holds one package as parsed from JSON; toggle records whether the row's description panel is
     * expanded.
     */
    public static class Package {
        public int id;
        public String name;
        public String shortName;
        public Double price;
        public int validityPeriod;
        public int duration;
        public int smsCount;
        public String img;
        public String desc;
        public boolean toggle;

        /**
         * Every package starts collapsed (toggle false).
         */
        public Package(int id, String name,String shortName, Double price, int validityPeriod, int duration, int smsCount, String img, String desc) {
            this.id = id;
            this.name = name;
            this.shortName = shortName;
            this.price = price;
            this.validityPeriod = validityPeriod;
            this.duration = duration;
            this.smsCount = smsCount;
            this.img = img;
            this.desc = desc;
            this.toggle = false;
        }

    }
}
