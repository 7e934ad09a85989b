/*
 * Loads the list of buyable call packages from the server, shows them in a ListView, and runs the
 * purchase flow with its result dialogs. onViewCreated wires the list, its header and footer, and
 * an adapter that starts empty, then calls requestAvailablePackage, whose success listener fills
 * the adapter and whose failure paths show the ErrorView with a retry. The adapter is given this
 * fragment, and subscribePackage opens a confirmation dialog whose confirm button calls
 * requestSubscribePackage. That request's outcome is routed by ecode to a success, top-up or plain
 * error dialog. Every request is tagged with TAG so that onDestroy can cancel whatever is still in
 * flight.
 */
package com.melvolin.esiatalk.ui.shop;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.AvailablePackageAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.model.Profile;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;
import com.melvolin.esiatalk.ui.topup.TopupShopFragment;
import com.melvolin.esiatalk.utils.Log;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class BuyPackageFragment extends Fragment
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Codes passed to showAlertDialog to pick which kind of dialog it builds.
	 */
	public static final int
			DIALOG_SUCCESS_API_ID = 49,
			DIALOG_ERROR_RESPONSES_API_ID = 81,
			DIALOG_ERROR_FORM_FIELD_EMPTY_ID = 82,
			DIALOG_ERROR_INPUT_FORMAT_ID = 83,
			DIALOG_SUFFICIENT_BALANCE_ID = 84;

	/**
	 * Serves both as the log tag and as the Volley request tag that onDestroy cancels by.
	 */
	private static final String TAG = BuyPackageFragment.class.getSimpleName();
	public static int PACKAGE_ME_CALL = 5005;
	public static int PACKAGE_WORLD_CALL = 5007;

	private AvailablePackageAdapter adapter;

	@Nullable
	private ProgressBar loading;
	private LinearLayout contentView;
	private RelativeLayout container;
	private ListView listView;
	private Button checkBtn;
	private ErrorView errorView;
	private TextView balanceText;

	public BuyPackageFragment() {
	}

	public static BuyPackageFragment newInstance() {
		return new BuyPackageFragment();
	}

	public static Intent createIntent(Context context) {
		return new ActivityIntentBuilder<>(context, BuyPackageFragment.class).build();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.buy_package_activity, container, false);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		contentView = (LinearLayout) v.findViewById(R.id.content_view);
		container = (RelativeLayout) v.findViewById(R.id.container);
		loading = (ProgressBar) v.findViewById(R.id.loading);
		errorView = (ErrorView) v.findViewById(R.id.error_view);
		listView = (ListView) v.findViewById(R.id.buy_package_list);
		// Divider height is in pixels, not dp, so the gap looks different across screen densities.
		listView.setDividerHeight(15);

		listView.setOnItemClickListener(this);
		View footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.buy_package_info_footer, null, false);

		View headerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.buy_package_info_header, null, false);

		// The header sits at list position 0, which is why onItemClick subtracts one to reach
		// adapter items. Before API 19, ListView accepted header and footer views only when they
		// were added before setAdapter, so this order is kept.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);

		checkBtn = (Button) footerView.findViewById(R.id.button_check);
		checkBtn.setOnClickListener(this);

		// The list starts empty and is filled only by the response handler in
		// requestAvailablePackage.
		adapter = new AvailablePackageAdapter(this, new ArrayList<AvailablePackageAdapter.Package>());
		listView.setAdapter(adapter);

		// Runs each time the view is created, so rebuilding the view fetches the list again.
		requestAvailablePackage();

		// Retry reruns the whole request, which also resets the spinner, content and error
		// visibility.
		errorView.setOnRetryListener(new RetryListener() {
			@Override
			public void onRetry() {
				requestAvailablePackage();
			}
		});
		topBar(v);
	}

	private void topBar(View v) {
		View topView = v.findViewById(R.id.id_ViewTopHeader);
		topView.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling by tag stops Volley from delivering pending responses, so no listener touches
		// this fragment's views after it is destroyed.
		RestClientController.getInstance().cancel(TAG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets the loading state before the call. contentView is made INVISIBLE rather than GONE so it
	 * keeps its laid-out size, which revealView then uses for the circle's centre and radius.
	 */
	private void requestAvailablePackage() {
		loading.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.GONE);

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					int ecode = 0;
					String alertMessage = "";
					try {
						Log.d(TAG, response.toString());
						// A missing or null "ecode" counts as 0, meaning success. A non-numeric
						// value throws NumberFormatException, and the catch block below turns its
						// message into the error subtitle.
						ecode = !response.isNull("ecode") ? Integer.parseInt(response.getString("ecode")) : 0;

						if (ecode == 0) {
							loading.setVisibility(View.GONE);
							if (Build.VERSION.SDK_INT >= 21) revealView(contentView);
							else contentView.setVisibility(View.VISIBLE);
							// Items are appended to whatever the adapter already holds, and the
							// list is redrawn once after the loop rather than once per item.
							JSONArray data = response.getJSONArray("data");

							for (int i = 0; i < data.length(); i++) {
								// An element that is not a JSON object throws ClassCastException,
								// which the generic catch handles like any parse error.
								JSONObject item = (JSONObject) data.get(i);
								adapter.addPackageFromJSON(item);
							}
							adapter.notifyDataSetChanged();
						}
						else {
							// 94007 (account gone) ends the session; other codes with a live
							// session put the server message in the error view.
							if (ecode == 94007)
								AccountManager.getInstance().logout();
							else if (AccountManager.getInstance().isSessionAvailable(ecode))
								alertMessage = response.getString("emsg");
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						LogManager.d(this, e.getMessage());
						alertMessage = (e.getMessage() != null) ? e.getMessage() : "";
					}
					finally {
						// Runs on every path, including exceptions. When the code is 94007, or
						// isSessionAvailable returns false, alertMessage stays empty, so only the
						// spinner is hidden and neither the list nor the ErrorView is shown.
						Application.getInstance().hideProgressDialog(getActivity());
						loading.setVisibility(View.GONE);
						if (alertMessage.length() != 0) {
							Log.e(TAG, alertMessage);
							errorView.setVisibility(View.VISIBLE);
							errorView.setErrorSubtitle(alertMessage);
						}
					}
				}
			}
		};

		// Transport failures get localized messages. Any other Volley error shows its own message,
		// or an empty subtitle when it has none.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Application.getInstance().hideProgressDialog(getActivity());
				String messageError = "";
				if (error instanceof TimeoutError) {
					messageError = Application.getInstance().getString(R.string.error_timeout);
				}
				else if (error instanceof NoConnectionError || error instanceof NetworkError) {
					messageError = Application.getInstance().getString(R.string.error_no_connection);
				}
				else {
					messageError = (error.getMessage() != null) ? error.getMessage() : "";
				}

				loading.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				errorView.setErrorSubtitle(messageError);
			}
		};

		// Java's Locale reports Indonesian as the legacy code "in", so it is mapped back to "id"
		// for the server. Every other language is sent as "en".
		String lang;
		if (Locale.getDefault().getLanguage().equals("in")) {
			lang = "id";
		}
		else {
			lang = "en";
		}

		// Guava's ImmutableMap rejects null values, so a null username or session throws
		// NullPointerException here, before any request is sent.
		ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
				.put("mdn", AccountManager.getInstance().getUsername())
				.put("session_id", AccountManager.getInstance().getSession())
				.put("package_type", "units")
				.put("max_row", "")
				.put("view_mode", "")
				.put("language_id", lang);

		Map<String, String> parameters = builder.build();
		RestClientController.getInstance().availablePackage(TAG, success, error, parameters);
	}

	/**
	 * Starting a purchase only opens the confirmation dialog. The network call happens when the
	 * user confirms.
	 */
	public void subscribePackage(int pack, String name, int pos) {
		confirmBuyDialog(pack, name, pos);
	}

	/**
	 * Shows a blocking progress dialog, and every response and error path below hides it again.
	 */
	private void requestSubscribePackage(final int pack, final String name, final boolean autoRenewal) {

		Application.getInstance().showProgressDialog(getActivity(), null);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				int ecode = 0;
				String alertMessage = "";
				// Built before parsing with currency, name and id. Price and success are added and
				// the event is logged only when the purchase succeeds and carries data.
				PurchaseEvent purchaseEvent = new PurchaseEvent()
						.putCurrency(Currency.getInstance("IDR"))
						.putItemName(name)
						.putItemType("Package")
						.putItemId(String.valueOf(pack));
				if (response != null) {
					try {
						LogManager.d(TAG, response.toString());
						// Unlike the list request, this reads ecode with getInt, which also
						// accepts a numeric string such as "40000".
						ecode = !response.isNull("ecode") ? response.getInt("ecode") : 0;

						// For this endpoint 40000 means success. The server's message becomes the
						// success text, and the local profile balance is overwritten with
						// "main_balance" from the response.
						if (ecode == 40000) {
							alertMessage = response.getString("emsg");
							if (!response.isNull("data")) {
								JSONObject data = response.getJSONObject("data");
								purchaseEvent.putItemPrice(BigDecimal.valueOf(data.getDouble("transaction_value")));
								purchaseEvent.putSuccess(true);

								Answers.getInstance().logPurchase(purchaseEvent);

								Profile profile = AccountManager.getInstance().getProfile();
								profile.setBalance(data.getDouble("main_balance"));
							}
						}
						else if (ecode == 94007) {
							AccountManager.getInstance().logout();

						}
						else if (AccountManager.getInstance().isSessionAvailable(ecode))
							alertMessage = response.getString("emsg");


					}
					catch (Exception e) {
						e.printStackTrace();
						if (e.getMessage() != null)
							alertMessage = e.getMessage();
					}
					finally {
						Application.getInstance().hideProgressDialog(getActivity());
						if (alertMessage.length() != 0) {
							// Routing uses the parsed ecode even if a later step threw. For
							// example, ecode 40003 with a live session sets alertMessage to "emsg"
							// and opens the top-up dialog, 40000 opens the congratulations dialog,
							// and any other non-empty message gets a single-button error dialog.
							if (ecode == 40003 || ecode == 95100)
								showAlertDialog(getActivity(), DIALOG_SUFFICIENT_BALANCE_ID, alertMessage);
							else if (ecode == 40000)
								successDialog(getString(R.string.congratulations), alertMessage);
							else
								showAlertDialog(getActivity(), DIALOG_ERROR_RESPONSES_API_ID, alertMessage);

						}
					}
				}
			}
		};

		// "Unknown Error!" remains only when the error is neither a timeout nor a connection
		// failure and has no message of its own.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Application.getInstance().hideProgressDialog(getActivity());
				error.printStackTrace();
				String messageError = "Unknown Error!";
				if (error instanceof TimeoutError) {
					messageError = Application.getInstance().getString(R.string.error_timeout);
				}
				else if (error instanceof NoConnectionError || error instanceof NetworkError) {
					messageError = Application.getInstance().getString(R.string.error_no_connection);
				}
				else if (error.getMessage() != null) {
					messageError = error.getMessage();
				}
				showAlertDialog(getActivity(), DIALOG_ERROR_RESPONSES_API_ID, messageError);
			}
		};

		// The package id goes to subscribePackage separately. Only the account fields and the
		// auto-renewal flag, as "Y" or "N", travel in the parameter map.
		ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
				.put("mdn", AccountManager.getInstance().getUsername())
				.put("session_id", AccountManager.getInstance().getSession())
				.put("autorenewal", (autoRenewal) ? "Y" : "N");

		Map<String, String> parameters = builder.build();
		RestClientController.getInstance().subscribePackage(TAG, pack, success, error, parameters);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_check:
				// The footer's button opens the tariff information page in its own activity.
				startActivity(InfoTarifActivity.createIntent(getActivity()));
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header, and positions 1 to getCount() map to adapter index position −
		// 1. For example, with 3 packages, positions 1–3 map to items 0–2, and position 4 (the
		// footer) is ignored.
		if (position != 0 && position <= adapter.getCount()) {
			Object object = adapter.getItem(position - 1);
			if (object instanceof AvailablePackageAdapter.Package) {
				AvailablePackageAdapter.Package p = (AvailablePackageAdapter.Package) object;
				// Flips the item's toggle flag, and the full redraw lets the adapter render the
				// new state.
				p.toggle = !p.toggle;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posts the dialog through Application.runOnUiThread, so it may be called from any thread. A
	 * code that no case matches, such as DIALOG_SUCCESS_API_ID, shows nothing.
	 */
	public void showAlertDialog(final Activity activity, final int code, final String message) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (code) {
					case DIALOG_ERROR_RESPONSES_API_ID:
					case DIALOG_ERROR_FORM_FIELD_EMPTY_ID:
					case DIALOG_ERROR_INPUT_FORMAT_ID:
						singleButtonDialog(activity, message);
						break;
					case DIALOG_SUFFICIENT_BALANCE_ID:
						dialogSufficientBalance(activity, message);
						break;
				}
			}
		});
	}

	/**
	 * The "top up now" button requires the host to be CallHome with a fragment tagged
	 * "PACKAGE_TAB" that is a TopupShopFragment. That fragment is switched to its top-up screen.
	 * In any other host the button only dismisses the dialog.
	 */
	private void dialogSufficientBalance(Activity activity, final String message) {
		final DialogCenter dialog = new DialogCenter(activity);
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_sufficient_balance, null);
		TextView text = (TextView) v.findViewById(R.id.message);
		text.setText(message);
		dialog.setView(v);
		dialog.setLeftButton(getString(R.string.do_it_later), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setRightButton(getString(R.string.top_up_now), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (getActivity() instanceof CallHome) {
					CallHome act = (CallHome) getActivity();
					TopupShopFragment fragment = (TopupShopFragment) act.getSupportFragmentManager().findFragmentByTag("PACKAGE_TAB");
					fragment.setTopupScreen();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void singleButtonDialog(Activity activity, String message) {
		Application.getInstance().showSingleButtonDialog(activity, message, getString(R.string.close));
	}

	/**
	 * Reuses the confirmation layout with the auto-renewal panel hidden, so only the title, the
	 * message and a close button show.
	 */
	private void successDialog(String title, String message) {
		final DialogCenter dialog = new DialogCenter(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_checkbox, null);
		TextView titleText = (TextView) view.findViewById(R.id.dialog_title);
		TextView messageText = (TextView) view.findViewById(R.id.text_dialog);
		view.findViewById(R.id.panel_renewal).setVisibility(View.GONE);
		titleText.setText(title);
		messageText.setText(message);
		dialog.setView(view);
		dialog.setSingleButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Auto-renewal starts checked. The dialog view is sized to 90% of the display width, so a 1080
	 * px wide display gives 972 px.
	 */
	private void confirmBuyDialog(final int pack, final String name, final int pos) {
		final DialogCenter dialog = new DialogCenter(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_checkbox, null);
		final CheckBox cbAutoRenewal = (CheckBox) view.findViewById(R.id.cb_auto_renewal);
		cbAutoRenewal.setChecked(true);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width * 0.9), LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(parms);
		dialog.setView(view);
		dialog.setLeftButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.setRightButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The checkbox is read at click time, so the request carries whatever the user
				// last chose, together with the captured pack and name.
				requestSubscribePackage(pack, name, cbAutoRenewal.isChecked());
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Only called when SDK_INT is at least 21. The reveal radius grows from 0 to the larger side,
	 * so a 1080×1500 view ends at radius 1500. The view is made visible before start so the
	 * animation has something to draw.
	 */
	@TargetApi(21)
	private void revealView(View myView) {
		int cx = (myView.getLeft() + myView.getRight()) / 2;
		int cy = (myView.getTop() + myView.getBottom()) / 2;
		Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, Math.max(myView.getWidth(), myView.getHeight()));
		myView.setVisibility(View.VISIBLE);
		anim.start();
	}
}
