package com.melvolin.esiatalk.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.utils.Log;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * City list for the sign-up city spinner; each row shows the city name in spinner_text.
 */
public class CityAdapter extends ArrayAdapter<CityAdapter.City> {

	private static final String TAG = CityAdapter.class.getSimpleName();

	public static class City {
		public String id;
		public String cityName;

		public City(String id, String cityName) {
			this.id = id;
			this.cityName = cityName;
		}

		@Override
		public String toString() {
			return cityName;
		}
	}

	public CityAdapter(Context context, int layout, ArrayList<City> arrays) {
		super(context, layout, R.id.spinner_text, arrays);
	}

	/**
	 * Appends one item of registration/city ({"id": "1", "city_name": "Jakarta",
	 * "current_location": "n"}); the caller notifies.
	 */
	public void addDataFromJSON(JSONObject item) {
		try {
			add(new City(item.getString("id"), item.getString("city_name")));
		} catch (Exception e) {
			Log.e(TAG, "addDataFromJSON " + e.getMessage());
		}
	}
}
