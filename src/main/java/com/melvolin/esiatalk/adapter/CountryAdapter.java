package com.melvolin.esiatalk.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Country code list for the country spinners; each row shows the name and the "+code" in the
 * layout's spinner_text.
 */
public class CountryAdapter extends ArrayAdapter<CountryAdapter.Country> {

	private static final String TAG = CountryAdapter.class.getSimpleName();

	/**
	 * Code without "+" to the row's position.
	 */
	private final Map<String, Integer> countryMap = new HashMap<String, Integer>();

	public static class Country {
		public String countryCodeNumber;
		public String countryName;

		public Country(String countryCodeNumber, String countryName) {
			this.countryCodeNumber = countryCodeNumber;
			this.countryName = countryName;
		}

		@Override
		public String toString() {
			return countryName + " (" + (countryCodeNumber.startsWith("+") ? "" : "+") + countryCodeNumber + ")";
		}
	}

	public CountryAdapter(Context context, int layout, ArrayList<Country> arrays) {
		super(context, layout, R.id.spinner_text, arrays);
	}

	/**
	 * Appends one item of registration/country ({"country_code": "62", "country_name":
	 * "Indonesia"}) at the given position; the caller notifies.
	 */
	public void addDataFromJSON(JSONObject item, int index) {
		try {
			Country country = new Country(item.getString("country_code"), item.getString("country_name"));
			add(country);
			countryMap.put(country.countryCodeNumber.replace("+", ""), getCount() - 1);
		} catch (Exception e) {
			Log.e(TAG, "addDataFromJSON " + index + " " + e.getMessage());
		}
	}

	public Map<String, Integer> getCountryMap() {
		return countryMap;
	}
}
