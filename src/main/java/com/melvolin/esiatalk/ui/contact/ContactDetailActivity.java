/*
 * Shows one address-book contact with its name, photo, phone numbers, emails, postal addresses and
 * a favorite toggle. onCreate reads the contact URI from the launching intent and wires up the
 * views and the photo loader. onResume binds to SipService and calls loadData, which clears the
 * three containers and rebuilds one row per entry through addPhoneDetail, addEmailDetail and
 * addAddress. Phone rows can place a call through the bound ISipService, open a chat or SMS
 * screen, or fetch invite text from the REST client and then open the SMS composer. Favorite
 * toggles and saved edits are announced to other screens by broadcasts.
 */
package com.melvolin.esiatalk.ui.contact;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.ui.chat.ChatViewActivity;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;
import com.melvolin.esiatalk.ui.helper.SingleActivity;
import com.melvolin.esiatalk.ui.sms.SmsViewActivity;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.SipUri;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.utils.contact.ContactsWrapper;
import com.melvolin.esiatalk.widgets.CircularQuickContactBadge;
import com.melvolin.esiatalk.widgets.RegularTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks only on the favorite checkbox; every row inside the containers gets its own
 * anonymous listener.
 */
public class ContactDetailActivity extends SingleActivity implements
		View.OnClickListener {

	private static final String TAG = ContactDetailActivity.class
			.getSimpleName();

	/**
	 * The 0,0 coordinates plus q= ask a map app to search for the query text; constructGeoUri
	 * appends the URL-encoded address.
	 */
	private static final String GEO_URI_SCHEME_PREFIX = "geo:0,0?q=";

	/**
	 * Holds the contact Uri as a parcelable. If it is absent on Honeycomb and later, contactUri
	 * stays null, so onResume loads nothing and the edit menu item is hidden.
	 */
	public static final String EXTRA_CONTACT_URI = "com.melvolin.esiatalk.ui.contact.EXTRA_CONTACT_URI";

	/**
	 * Optional number; the phone row whose number equals it after both sides pass through
	 * SipUri.generateMSISDN (case ignored) is drawn in bold.
	 */
	public static final String EXTRA_PHONE_FOCUS = "com.melvolin.esiatalk.ui.contact.EXTRA_PHONE_FOCUS";

	private TextView displayName;

	private TextView textStatus;

	private CircularQuickContactBadge avatar;

	private LinearLayout containerNumber;

	private LinearLayout containerEmail;

	private LinearLayout containerAddress;

	private LinearLayout titlePhone;

	private LinearLayout titleEmail;

	private LinearLayout titleAddress;

	private ImageLoader imageLoader;

	private Uri contactUri;

	private CheckBox favoriteBtn;

	private ContactsWrapper.ContactInfo contactInfo;

	/**
	 * Remote SIP interface set by the connection callback; it is null until binding completes and
	 * again after the service dies, so the call button checks it first.
	 */
	private ISipService service;

	private boolean isBound;
	
	/**
	 * Request code for the contacts editor; onActivityResult matches on it before broadcasting a
	 * change.
	 */
	public static final int EDIT_CONTACT_REQUEST = 2;

	private MenuItem editContactMenuItem;
	
	private Tracker tracker;
	
	/**
	 * Binding is asynchronous, so service can still be null right after bindService returns.
	 */
	private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
        	service = ISipService.Stub.asInterface(binder);
        }

        public void onServiceDisconnected(ComponentName className) {
        	// This is called when the connection with the service has been
        	// unexpectedly disconnected -- that is, its process crashed.
        	service = null;
        }
    };

	/**
	 * Adds no extras; the caller must put EXTRA_CONTACT_URI (and optionally EXTRA_PHONE_FOCUS) or
	 * the screen shows no contact data.
	 */
	public static Intent createIntent(Context context) {
		return new ActivityIntentBuilder<>(context, ContactDetailActivity.class)
				.build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		
		tracker = Application.getInstance().getGaTracker();

		displayName = (TextView) findViewById(android.R.id.text1);
		textStatus = (TextView) findViewById(R.id.status);
		avatar = (CircularQuickContactBadge) findViewById(android.R.id.icon);
		containerNumber = (LinearLayout) findViewById(R.id.container_number);
		containerEmail = (LinearLayout) findViewById(R.id.container_email);
		containerAddress = (LinearLayout) findViewById(R.id.container_address);

		titlePhone = (LinearLayout) findViewById(R.id.phone_title);
		titleEmail = (LinearLayout) findViewById(R.id.email_title);
		titleAddress = (LinearLayout) findViewById(R.id.address_title);

		favoriteBtn = (CheckBox) findViewById(R.id.favorite_button);
		favoriteBtn.setOnClickListener(this);

		Uri uri = getIntent().getParcelableExtra(EXTRA_CONTACT_URI);
		// On Honeycomb and later the given URI is used directly; on older releases lookupContact
		// resolves it through the content resolver first.
		if (Utils.hasHoneycomb()) {
			contactUri = uri;
		} else {
			contactUri = ContactsContract.Contacts.lookupContact(getContentResolver(), uri);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The title is hidden because the contact name is shown in the displayName view instead.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Thumbnails are sized to the theme's list item height; processBitmap receives the photo
		// URL string that loadData passes to loadImage.
		imageLoader = new ImageLoader(this, getImageHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return Utils.loadContactPhotoThumbnail(
						ContactDetailActivity.this, (String) data, getImageSize());
			}
		};

		imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
		imageLoader.addImageCache(getSupportFragmentManager(), 0.1f);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        Intent intent = new Intent(this, SipService.class);
        // BIND_AUTO_CREATE starts SipService if it is not running, so calls can be placed from
        // this screen alone.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);        
        isBound = true; 
        
        // Loading on every resume makes edits saved in the contacts editor appear on return; any
        // exception while loading closes the screen instead of leaving partial rows.
        if (contactUri != null) {
			try {
				loadData();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
        
		tracker.setScreenName(TAG);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbind errors are only logged, so destroying the activity never fails here.
		if (isBound) {
			try {
				unbindService(connection);
				isBound = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Containers are emptied first because this runs on every resume and would otherwise append
	 * duplicate rows.
	 */
	private void loadData() {
		contactInfo = ContactUtils.getInstance().getContactInfo(this,
				contactUri);

		displayName.setText(contactInfo.displayName);
		imageLoader.loadImage(contactInfo.callerInfo.photoUrl, avatar);

		containerNumber.removeAllViews();
		containerEmail.removeAllViews();
		containerAddress.removeAllViews();

		Log.d(TAG, "Favorite contact " + contactInfo.favorite);
		if (contactInfo.favorite == 1) {
			favoriteBtn.setSelected(true);
		}

		// Numbers are de-duplicated on the exact string across the whole list, keeping the first;
		// e.g. the same number stored as mobile and work shows once, but "0812…" and "62812…" both
		// show.
		List<ContactsWrapper.Phone> phoneList = ContactUtils.getInstance().getPhoneNumbers(
				this, contactInfo.contactId, ContactsWrapper.URI_ALLS);

		if (phoneList.size() > 0) {
			titlePhone.setVisibility(View.VISIBLE);

			List<String> numberHolder = new ArrayList<String>();
			for (int i = 0; i < phoneList.size(); i++) {
				ContactsWrapper.Phone p = phoneList.get(i);

				if (!numberHolder.contains(p.getNumber())) {
					addPhoneDetail(p);
					numberHolder.add(p.getNumber());

				}
			}

		}

		List<ContactsWrapper.Email> emailList = ContactUtils.getInstance().getEmail(this,
				contactInfo.contactId);

		if (emailList.size() > 0) {
			titleEmail.setVisibility(View.VISIBLE);
			// An email is skipped when its address equals the previous entry's, so only
			// consecutive copies of one address collapse; two work addresses show two rows.
			String emailHolder = null;
			for (int i = 0; i < emailList.size(); i++) {
				ContactsWrapper.Email e = emailList.get(i);

				if (!e.getEmail().equals(emailHolder)) {
					addEmailDetail(e);
					emailHolder = e.getEmail();
				}

			}
		}

		// Addresses are looked up by the caller info's content URI rather than the contact id, and
		// are not de-duplicated.
		List<ContactsWrapper.Address> addresses = ContactUtils.getInstance().getAddress(this,
				contactInfo.callerInfo.contactContentUri);

		if (addresses.size() > 0) {
			titleAddress.setVisibility(View.VISIBLE);
			for (int i = 0; i < addresses.size(); i++) {
				addAddress(addresses.get(i));
			}

		}

	}

	/**
	 * Reuses the email row layout. Tapping opens a map search for the formatted address. The row
	 * is added only when the type is above 0, so entries with TYPE_CUSTOM (0) are built but never
	 * shown.
	 */
	private void addAddress(final ContactsWrapper.Address address) {
		final LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.email_address_item, null);

		TextView type = (TextView) view.findViewById(R.id.type);
		TextView addressTxt = (TextView) view.findViewById(R.id.address);
		CharSequence label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(getResources(),
				address.getType(), address.getLabel());
		type.setText(label);
		addressTxt.setText(address.getFormattedAddress());

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW,
						constructGeoUri(address.getFormattedAddress()));

				// Checking resolveActivity first avoids ActivityNotFoundException when no app
				// handles geo URIs; the user gets a toast instead.
				if (getPackageManager().resolveActivity(viewIntent,
						PackageManager.MATCH_DEFAULT_ONLY) != null) {
					startActivity(viewIntent);
				} else {
					Toast.makeText(ContactDetailActivity.this, R.string.no_intent_found,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		if (address.getType() > 0)
			containerAddress.addView(view);
	}

	/**
	 * Builds one phone row with call, message and invite buttons whose look and targets depend on
	 * whether the number is on-net.
	 */
	private void addPhoneDetail(final ContactsWrapper.Phone phone) {
		final LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.phone_item, null);

		TextView type = (TextView) view.findViewById(R.id.phone_type);
		TextView number = (TextView) view.findViewById(R.id.phone_number);

		ImageView call = (ImageView) view.findViewById(R.id.call);
		ImageView message = (ImageView) view.findViewById(R.id.message);
		ImageView invite = (ImageView) view.findViewById(R.id.invite);

		// The type defaults to mobile when none is stored. A non-numeric type string makes
		// parseInt throw, which escapes loadData and makes onResume finish the screen; the label
		// only matters for custom types.
		int phone_type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		String phone_label = "";

		if (phone.getType() != null)
			phone_type = Integer.parseInt(phone.getType());

		if (phone.getLabel() != null)
			phone_label = phone.getLabel();

		String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
				phone_type, phone_label);

		
		type.setText(phoneLabel);
		number.setText(phone.getNumber());
		
		if (this.getIntent().getStringExtra(EXTRA_PHONE_FOCUS) != null) {			
			String focusNumber = SipUri.generateMSISDN(this.getIntent().getStringExtra(EXTRA_PHONE_FOCUS));
			String contactNumber = SipUri.generateMSISDN(phone.getNumber());
						
			if (focusNumber.equalsIgnoreCase(contactNumber)) {
				LogManager.d(TAG, "EXTRA_PHONE_FOCUS: "+ focusNumber +" "+ contactNumber);
				type.setTypeface(type.getTypeface(), Typeface.BOLD);
				number.setTypeface(number.getTypeface(), Typeface.BOLD);
			}
		}
		
		// On-net numbers hide the invite button and message through chat; other numbers message by
		// SMS and can be invited.
		if (phone.isOnnet()) {
			invite.setVisibility(View.GONE);
			call.setImageResource(R.drawable.ic_call_onnet);
			message.setImageResource(R.drawable.chat_icon);
		} else {
			invite.setVisibility(View.VISIBLE);
			call.setImageResource(R.drawable.ic_call_offnet);
			message.setImageResource(R.drawable.sms_icon);
		}

		invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestInviteText(phone);
			}

		});

		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					String phoneNumber = phone.getNumber();
					// A leading "62" becomes "0", e.g. "628123456" becomes "08123456"; any other
					// number is passed to makeCall unchanged.
					if (phoneNumber.startsWith("62")) {
						phoneNumber = "0" + phoneNumber.substring(2, phoneNumber.length());
					}

					LogManager.d(TAG, "phoneNumber: "+ phoneNumber);
					// Until the SIP service has connected there is nothing to call through.
					if (service != null)
						service.makeCall(phoneNumber);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});

		// Takes whichever account the collection yields first; with no accounts, null is passed on
		// to the chat and SMS screens.
		Collection<String> accountList = AccountManager.getInstance()
				.getAccounts();

		String account = null;

		for (String accountName : accountList) {
			account = accountName;
			break;
		}

		final String fullJidAccount = account;
		// Built from the raw stored number, without the prefix rewrite the call button applies.
		final String bareAddress = phone.getNumber() + "@"
				+ Application.serverChat;

		message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;

				if (phone.isOnnet()) {
					intent = ChatViewActivity
							.createClearTopIntent(ContactDetailActivity.this,
									fullJidAccount, bareAddress);
					
				} else {
					intent = SmsViewActivity.createIntent(
							ContactDetailActivity.this, fullJidAccount,
							bareAddress);
				}

                // Passing name and photo lets the target screen show the contact without looking
                // it up again.
                intent.putExtra("displayName", contactInfo.displayName);
                intent.putExtra("photoUri", contactInfo.callerInfo.photoUrl);

				startActivity(intent);
			}

		});

		containerNumber.addView(view);
	}
	
	/**
	 * Sends the user's language and username to the invite-text endpoint. Only a response with
	 * ecode 0 shows a dialog; other codes and network errors show nothing.
	 */
	private void requestInviteText(final ContactsWrapper.Phone phone) {
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.i(TAG, "Response " + response.toString());

					int ecode = response.getInt("ecode");

					if (ecode == 0) {

						// A missing data, popup_text, tac_show or tac_url key throws
						// JSONException, caught below, so no dialog appears.
						final JSONObject data = response.getJSONObject("data");

						String popup_text = data.getString("popup_text");
						String tac_show = data.getString("tac_show");
						String tac_url = data.getString("tac_url");

						DialogCenter dialog = new DialogCenter(ContactDetailActivity.this);

						RegularTextView textView = new RegularTextView(
								ContactDetailActivity.this);

						// The popup text is followed by a paragraph with a link; the
						// LinkMovementMethod set below is what makes that link tappable.
						String html = popup_text + "<p><a href='" + tac_url
								+ "'>" + tac_show + "</a>";

						textView.setText(Html.fromHtml(html));
						textView.setTextColor(getResources().getColor(
								R.color.text_color_on_dark_grey));

						textView.setMovementMethod(LinkMovementMethod.getInstance());
						textView.setGravity(Gravity.CENTER);
						textView.setPadding(15, 15, 15, 15);

						Display display = getWindowManager()
								.getDefaultDisplay();
						
						// The text takes 90% of the screen width, e.g. 972 px on a 1080 px
						// display.
						int width = display.getWidth();

						LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
								(int) (width * 0.9),
								LinearLayout.LayoutParams.MATCH_PARENT);

						textView.setLayoutParams(parms);

						dialog.setView(textView);

						dialog.setLeftButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

						dialog.setRightButton(
								getString(R.string.continue_lbl),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Continue opens the SMS app addressed to this number with
										// the server's invite message as body; if
										// invite_msg.sms_text is missing the composer still opens
										// without a body.
										Intent sendIntent = new Intent(
												android.content.Intent.ACTION_VIEW);
										sendIntent.setData(Uri.parse("smsto:"
												+ phone.getNumber()));
										try {
											sendIntent
													.putExtra(
															"sms_body",
															data.getJSONObject(
																	"invite_msg")
																	.getString(
																			"sms_text"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
										startActivity(sendIntent);
									}
								});

						dialog.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};

		// Java reports Indonesian as the legacy code "in", which is sent as "id"; every other
		// language is sent as "en".
		String lang = java.util.Locale.getDefault().getLanguage();

		Log.d(TAG, lang);

		if (lang.equals("in")) {
			lang = "id";
		} else {
			lang = "en";
		}

		// The username comes from the app's account manager in the data.account package, not the
		// XMPP one used for messaging.
		RestClientController.getInstance().inviteText(TAG, lang,
				com.melvolin.esiatalk.data.account.AccountManager.getInstance().getUsername(),
				responseListener, errorListener);
	}

	/**
	 * Tapping the row opens a chooser of mail apps. As with addresses, the row is added only when
	 * the type is above 0.
	 */
	private void addEmailDetail(final ContactsWrapper.Email email) {
		final LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.email_address_item, null);

		TextView type = (TextView) view.findViewById(R.id.type);
		TextView emailTxt = (TextView) view.findViewById(R.id.address);
		emailTxt.setText(email.getEmail());

		CharSequence label = ContactsContract.CommonDataKinds.Email.getTypeLabel(
				getResources(), email.getType(), email.getLabel());
		type.setText(label);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Uri.fromParts encodes the address, so characters such as '+' survive in the
				// mailto URI.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", email.getEmail(), null));
				emailIntent
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.send_email)));
			}
		});

		if (email.getType() > 0)
			containerEmail.addView(view);
	}

	/**
	 * toggleSetFavorite returns the new state, so the checkbox follows the stored value rather
	 * than its own click state.
	 */
	@Override
	public void onClick(View parentView) {
		switch (parentView.getId()) {
		case R.id.favorite_button:
			// toggleSetFavorite returns 1 when the contact is now a favorite. The broadcast tells
			// other screens the favorites changed.
			int isFavorite = ContactsWrapper.getInstance().toggleSetFavorite(
					this, contactUri);
			if (isFavorite == 1) {
				favoriteBtn.setSelected(true);
			} else {
				favoriteBtn.setSelected(false);
			}

			sendBroadcast(new Intent(
					FavoriteContactFragment.ACTION_FAVORITE_CONTACT_CHANGED));
			break;
		}
	}

	/**
	 * Constructs a geo URI using the GEO_URI_SCHEME_PREFIX and the given
	 * postalAddress
	 * 
	 * @param postalAddress
	 *            the address to find on the map
	 * @return the newly constructed geo URI
	 */
	private Uri constructGeoUri(String postalAddress) {
		return Uri.parse(GEO_URI_SCHEME_PREFIX + Uri.encode(postalAddress));
	}

	/**
	 * Resolves the theme's listPreferredItemHeight to pixels using the display metrics; e.g. 64dp
	 * at density 3 gives 192.
	 */
	private int getImageHeight() {

		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight,
				typedValue, true);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) typedValue.getDimension(metrics);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key as the intent extra.
		outState.putParcelable(EXTRA_CONTACT_URI, contactUri);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(
				R.menu.contact_detail_menu, menu);
		editContactMenuItem = menu.findItem(R.id.menu_edit_contact);
		// Editing needs a contact URI, so the item stays hidden when none was resolved.
		editContactMenuItem.setVisible(contactUri != null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing through the support call lets a shared-element return transition run where
			// one was set up.
			supportFinishAfterTransition();
			break;
		case R.id.menu_edit_contact:
			Intent editContactIntent = new Intent(Intent.ACTION_EDIT,
					contactUri);
			// Asks the contacts editor to return here after saving instead of staying on its own
			// contact view.
			editContactIntent.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForResult(editContactIntent, EDIT_CONTACT_REQUEST);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode " + requestCode + " resultCode "
				+ resultCode);
		switch (requestCode) {
		case EDIT_CONTACT_REQUEST:
			// RESULT_OK or result code 3 broadcasts ACTION_CONTACT_CHANGED; any other result, such
			// as RESULT_CANCELED, sends nothing.
			if (resultCode == RESULT_OK || resultCode == 3) {
				sendBroadcast(new Intent(ContactFragment.ACTION_CONTACT_CHANGED));
			}
		}
	}
}
