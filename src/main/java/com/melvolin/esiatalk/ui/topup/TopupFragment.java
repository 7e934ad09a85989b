/*
 * Shows the user's top-up history in a list and, beneath a header, one purchase row per
 * denomination offered by the server. After the view exists, onActivityCreated starts the history
 * request, and its success handler always goes on to request the denominations. Volley network
 * errors stop at the error view instead. Each purchase row asks the server to initialise a top-up
 * and passes the result to the hosting CallHome activity. The layout fields are filled in
 * onViewCreated and then shared by the request callbacks, so the requests must not start before
 * the view is created.
 */
package com.melvolin.esiatalk.ui.topup;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.TopupHistoryAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.RestClientManager;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.iab.Denom;
import com.melvolin.esiatalk.utils.iab.InitTopUp;
import com.melvolin.esiatalk.utils.iab.OnRequestInitTopUp;
import com.melvolin.esiatalk.utils.iab.OnRequestListDenom;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class TopupFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = TopupFragment.class.getSimpleName();
	/**
	 * Single shared instance handed out by newInstance, so every caller gets the same fragment
	 * object.
	 */
	public static TopupFragment instance;
	private LinearLayout iab_container;
	private LinearLayout topup_history_container;
	private ListView listView;
	private ErrorView errorView;
	private ProgressBar loading;
	private TopupHistoryAdapter historyAdapter;
	
	
    /**
     * Codes accepted by showAlertDialog; each of these five selects the same single-button dialog.
     */
    public static final int DIALOG_SUCCESS_API_ID = 49;
    public static final int DIALOG_ERROR_RESPONSES_API_ID = 81;
    public static final int DIALOG_ERROR_FORM_FIELD_EMPTY_ID = 82;
    public static final int DIALOG_ERROR_INPUT_FORMAT_ID = 83;
    public static final int DIALOG_HINT_TOPUP_ID = 84;
    
    /**
     * Creates the fragment lazily on first call; later calls return that same object, including
     * its views and adapter state.
     */
    public static TopupFragment newInstance()
    {
        if (instance == null)
        {
            instance = new TopupFragment();
        }
        return instance;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	LogManager.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    	
    }
    
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// This runs after onViewCreated, so the list, loading bar and error view used by
		// requestTopupHistory are already bound.
		requestTopupHistory();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
    	return inflater.inflate(R.layout.topup_fragment, container, false);
    }
	
	
	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		
		// The header is inflated without a parent and becomes the ListView's header row, so the
		// history title and purchase rows scroll together with the history entries.
		View header = getActivity().getLayoutInflater().inflate(R.layout.topup_history_header, null);
		topup_history_container = (LinearLayout) header.findViewById(R.id.topup_history_container);
		iab_container = (LinearLayout) header.findViewById(R.id.iab_contanier);
		
		listView = (ListView) v.findViewById(R.id.topup_history_list);
		// The header is added here, before requestTopupHistory sets an adapter, which older
		// ListView versions require.
		listView.addHeaderView(header);
		loading = (ProgressBar) v.findViewById(R.id.loading);
		errorView = (ErrorView) v.findViewById(R.id.error_view);
		// Retry reruns the whole sequence: history first, then denominations.
		errorView.setOnRetryListener(new RetryListener()
		{
			@Override
			public void onRetry()
			{
				TopupFragment.this.requestTopupHistory();
			}
		});
		
		topBar(v);
	}
    
    private void topBar(View v)
    {
        View topBar = v.findViewById(R.id.id_ViewTopHeader);
        // The shared layout's own top header is hidden; this screen shows none.
        topBar.setVisibility(View.GONE);
    }
    
    @Override
    public void onDestroy()
    {
        
        super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

	
	/**
	 * Fetches the purchasable denominations and rebuilds the purchase rows, then reveals the list
	 * on either outcome, so the history stays reachable even if denominations fail.
	 */
	private void requestListDenom()
	{

		RestClientManager.getInstance().requestListDenom(new OnRequestListDenom()
		{
            @Override
			public void onSuccess(List<Denom> denoms)
			{
				// Once the fragment has left its activity there is nothing to inflate the rows with.
				if (!isAdded())
					return;
				loading.setVisibility(View.GONE);
				// Clearing first keeps a retry or repeated call from duplicating purchase rows.
				iab_container.removeAllViews();
				for(final Denom denom:denoms)
				{
					View iabView = getActivity().getLayoutInflater().inflate(R.layout.iab_layout, null);
					iab_container.addView(iabView);
					TextView textView = (TextView) iabView.findViewById(R.id.iab_topup_text); 
					// The row text fills the string resource's format slot with the denomination's
					// price label.
					textView.setText(String.format(getString(R.string.iab_topu_text), denom.getPrice_label()));
					Button button = (Button) iabView.findViewById(R.id.purchase_topup);
					
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(final View view)
						{

							// The tapped button stays disabled until the init request answers,
							// either way, so repeated taps cannot start parallel purchases for one
							// row.
							view.setEnabled(false);
							RestClientManager.getInstance().requestInitTopUp(denom, new OnRequestInitTopUp()
							{
                                @Override
								public void onSuccess(InitTopUp initTopUp)
								{
									view.setEnabled(true);

									// The activity is needed and cast here, so the fragment must
									// still be attached and its host must be a CallHome.
									if (isAdded())
										((CallHome) getActivity()).purchaseIab(initTopUp);
								}
								
								@Override
								public void onError(String error)
								{
									Log.e(TAG, error);
                                    view.setEnabled(true);
									if (isAdded())
										Application.getInstance().showSingleButtonDialog(getActivity(), error, TopupFragment.this.getString(R.string.close));
								}
							});
						}
					});
				}
				// Circular reveal exists only from Lollipop on; older devices just make the list
				// visible.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					revealView(listView);
				else
					listView.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onError(String error)
			{
				// The message goes into the error view, which is shown together with the list and
				// any history already loaded.
				Log.d(TAG, error);
				loading.setVisibility(View.GONE);
				errorView.setErrorSubtitle(error);
				errorView.setVisibility(View.VISIBLE);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					revealView(listView);
				else
					listView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Resets the screen to a loading state and asks the server for this account's top-up history.
	 * The list stays invisible until requestListDenom reveals it.
	 */
	private void requestTopupHistory()
	{
		loading.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		listView.setVisibility(View.INVISIBLE);
		// A new empty adapter per call means a retry starts from an empty list instead of
		// appending to old entries.
		historyAdapter = new TopupHistoryAdapter(getActivity(), new ArrayList<>());
		listView.setAdapter(historyAdapter);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response != null)
				{
					String alertMessage = "";
					int ecode = 0;
					try
					{
						Log.d(TAG, response.toString());
						// ecode comes as a string; when absent or null it stays 0 and counts as
						// success, while a non-numeric value throws into the catch below.
						if(!response.isNull("ecode"))
							ecode = Integer.parseInt(response.getString("ecode"));
						
						if(ecode == 0)
						{
							JSONArray dataArray = response.getJSONArray("data");
							// The history section in the header is shown only when there is at
							// least one entry.
							if(dataArray.length()>0)
							{
								topup_history_container.setVisibility(View.VISIBLE);
							}
							else
							{
								topup_history_container.setVisibility(View.GONE);
							}
							for(int i = 0; i < dataArray.length(); i++)
							{
								JSONObject item = (JSONObject) dataArray.get(i);

								historyAdapter.addDataFromJSON(item);
							}
							historyAdapter.notifyDataSetChanged();
						}
						else if(ecode == 94007)
						{
							// For this code the account is logged out and no message is recorded.
							AccountManager.getInstance().logout();
						}
						else if(AccountManager.getInstance().isSessionAvailable(ecode))
						{
							// Only when isSessionAvailable accepts the code is the server's emsg
							// taken as the message, and it is only logged below.
							alertMessage = response.getString("emsg");
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						Log.e(TAG, e.getMessage());
						if(e.getMessage() != null)
						{
							alertMessage = e.getMessage();
						}
					}
					finally
					{
						if(alertMessage.length() != 0)
							Log.e(TAG, alertMessage);

                        // Runs on every non-null response, including after logout or a parse
                        // failure, so the denominations load whatever the history outcome.
                        requestListDenom();
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Timeouts and connection failures map to localized strings; anything else uses
				// the error's own message, or this fallback when it has none. The list stays
				// invisible on this path.
				String messageError = "Unknown Error!";
				if(error instanceof TimeoutError)
				{
					messageError = Application.getInstance().getString(R.string.error_timeout);
				}
				else if(error instanceof NoConnectionError || error instanceof NetworkError)
				{
					messageError = Application.getInstance().getString(R.string.error_no_connection);
				}
				else
				{
					if(error.getMessage() != null)
						messageError = error.getMessage();
				}

				loading.setVisibility(View.GONE);
				errorView.setErrorSubtitle(messageError);
				errorView.setVisibility(View.VISIBLE);
			}
		};

		// ImmutableMap rejects null keys and values, so a missing username or session makes build
		// throw before any request is sent.
		ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		builder.put("mdn", AccountManager.getInstance().getUsername());
		builder.put("session_id", AccountManager.getInstance().getSession());

		Map<String, String> parameters = builder.build();

        RestClientController.getInstance().topupHistory(TAG, success, error, parameters);
	}
    
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        
    }
    
    /**
     * Posts the dialog through Application's runOnUiThread, so callers may be on any thread; codes
     * other than the five listed show nothing.
     */
    public void showAlertDialog(final Activity activity, final int code, final String message)
    {
        Application.getInstance().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                switch (code)
                {
                    case DIALOG_SUCCESS_API_ID:
                    case DIALOG_ERROR_RESPONSES_API_ID:
                    case DIALOG_ERROR_FORM_FIELD_EMPTY_ID:
                    case DIALOG_ERROR_INPUT_FORMAT_ID:
                    case DIALOG_HINT_TOPUP_ID:
                    {
                        singleButtonDialog(activity, message);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                
            }
            
        });
        
    }
    
    private void singleButtonDialog(Activity activity, String message)
    {
        // getString needs an attached fragment, so a detached fragment shows no dialog.
        if (isAdded())
        {
            Application.getInstance().showSingleButtonDialog(activity, message, getString(R.string.close));
        }
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void revealView(View myView)
	{
		// The reveal only runs while the fragment is visible; otherwise the view keeps whatever
		// visibility it had.
		if(isVisible())
		{

			// get the center for the clipping circle
			int cx = (myView.getLeft() + myView.getRight()) / 2;
			// For a list spanning left 0 to right 1080 and top 0 to bottom 1600, cx is 540, cy is
			// 800, and the circle grows from radius 0 to max(1080, 1600) = 1600.
			int cy = (myView.getTop() + myView.getBottom()) / 2;

			// create the animator for this view (the start radius is zero)
			Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, Math.max(myView.getWidth(), myView.getHeight()));

			// make the view visible and start the animation
			myView.setVisibility(View.VISIBLE);
			anim.start();
		}

	}

}
