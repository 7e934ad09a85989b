/*
 * Shows the signed-in user's profile and lets them edit it, replace the avatar, change the
 * password or log out. On view creation it fetches the profile through AccountManager and fills
 * read-only views; the edit button switches between display and edit mode, and saving goes through
 * a confirmation dialog to requestEditProfile, which writes the typed values into the shared
 * profile object and posts them via RestClientController. A new avatar comes from the camera or
 * the gallery, is cropped square, then scaled, rotated by its EXIF tag and stored as a JPEG whose
 * URI is kept in preferences. Every dialog is opened by ID through showAlertDialog, which posts
 * the work to the UI thread.
 */
package com.melvolin.esiatalk.ui.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.model.Profile;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;
import com.melvolin.esiatalk.ui.listener.OnRequestProfileListener;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.media.AlbumStorageDirFactory;
import com.melvolin.esiatalk.utils.media.BaseAlbumDirFactory;
import com.melvolin.esiatalk.utils.media.FroyoAlbumDirFactory;
import com.melvolin.esiatalk.widgets.RegularTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableMap;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Implements View.OnClickListener itself, so one onClick switch on view IDs serves the avatar, the
 * edit/save button and the password and logout panels.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ProfileFragment.class.getSimpleName();

    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    /**
     * Modes accepted by displayDataEditProfile; any other value leaves the screen unchanged.
     */
    private static final int DISPLAY_EDIT = 1;
    private static final int DISPLAY_DATA = 2;

    // key path image and avatar
    private static final String PICTURE_PATH_KEY = "picturepath";
    /**
     * Bundle key under which onSaveInstanceState keeps currentPhotoPath while the camera app is in
     * front.
     */
    private static final String PICTURE_AVATAR_KEY = "isavatar";

    //--DIALOG
    public final static int DIALOG_SUCCESS_API_ID = 49;
    /**
     * Dialog IDs below are the cases of the switch in showAlertDialog; an unknown ID shows
     * nothing.
     */
    public static final int DIALOG_CAMERA_GALLERY_ID = 50;
    public static final int DIALOG_EDIT_PROFILE_ID = 51;
    public final static int DIALOG_ERROR_RESPONSES_API_ID = 81;

    public static final int DIALOG_LOGOUT_ID = 82;

    private String action;

    /**
     * Request code for the camera intent, checked in onActivityResult next to the Crop library's
     * own request codes.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    // view
    private ImageView avatar;
    /**
     * Read-only TextViews paired with the EditTexts on the next line; edit mode hides one of each
     * pair and shows the other.
     */
    private TextView profileName, mdn, email, mnum, address, ktp, vtxtKtp;
    private EditText nameEdit, emailEdit, mnumEdit, addressEdit, vtxtKtpEdit;
    private LinearLayout emailContainer;

    private RadioButton radio0, radio1;

    private TextView editButton;

    /**
     * Last profile rendered; requestEditProfile changes this same object in place before the
     * server answers, and the cancel and success dialogs re-render from it.
     */
    private Profile profile;

    private ImageLoader imageLoader = Application.getInstance().getImageLoader();
    /**
     * Absolute path of the file the camera writes to; set before the camera starts and cleared
     * once the capture result is handled.
     */
    private String currentPhotoPath;

    /**
     * Picks the album directory used for camera output; which implementation is used depends on
     * the SDK level checked in onCreate.
     */
    private AlbumStorageDirFactory albumStorageDirFactory = null;

    // flag
    private boolean isEdit = true;

    private ErrorView errorView;
    private ProgressBar loading;
    private ScrollView scrollView;

    private Tracker tracker;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return a new ProfileFragment
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * Rotates the whole bitmap about its origin; createBitmap recomputes the bounds, so a 90
     * degree turn of a 400x600 image yields 600x400, and filter=true smooths the resampled pixels.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selects the album factory once per fragment, so later calls to getAlbumDir don't repeat
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            albumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            albumStorageDirFactory = new BaseAlbumDirFactory();
        }

        tracker = Application.getInstance().getGaTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_profile, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds every view before calling requestProfile, because its callbacks and displayDataProfile
     * write to these fields.
     */
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        profileName = (TextView) v.findViewById(R.id.profile_name);
        avatar = (ImageView) v.findViewById(R.id.avatar);
        emailContainer = (LinearLayout) v.findViewById(R.id.email_container);
        mdn = (TextView) v.findViewById(R.id.vtxt_name);
        nameEdit = (EditText) v.findViewById(R.id.vtxt_name_edit);
        email = (TextView) v.findViewById(R.id.vtxt_email);
        emailEdit = (EditText) v.findViewById(R.id.vtxt_email_edit);
        mnum = (TextView) v.findViewById(R.id.vtxt_mnum);
        mnumEdit = (EditText) v.findViewById(R.id.vtxt_mnum_edit);
        address = (TextView) v.findViewById(R.id.vtxt_address);
        addressEdit = (EditText) v.findViewById(R.id.vtxt_address_edit);
        ktp = (TextView) v.findViewById(R.id.txt_ktp);
        vtxtKtp = (TextView) v.findViewById(R.id.vtxt_ktp);
        vtxtKtpEdit = (EditText) v.findViewById(R.id.vtxt_ktp_edit);
        editButton = (TextView) v.findViewById(R.id.edit_profile);

        radio0 = (RadioButton) v.findViewById(R.id.radio0);
        radio1 = (RadioButton) v.findViewById(R.id.radio1);

        errorView = (ErrorView) v.findViewById(R.id.error_view);
        loading = (ProgressBar) v.findViewById(R.id.loading);
        scrollView = (ScrollView) v.findViewById(R.id.profileInfoScrollView);

        //set avatar
        String saved_avatar = PreferencesManager.getString(R.string.user_avatar_img, "");
        // The empty-string default means no avatar was ever stored, so the layout's own image
        // stays in place.
        if (!saved_avatar.isEmpty()) {
            avatar.setImageURI(Uri.parse(saved_avatar));
        }

        avatar.setOnClickListener(this);

        editButton.setOnClickListener(this);
        // Each panel and its inner label are wired separately, and onClick treats both IDs of a
        // pair the same.
        v.findViewById(R.id.change_password_panel).setOnClickListener(this);
        v.findViewById(R.id.logout_account_panel).setOnClickListener(this);
        v.findViewById(R.id.change_password).setOnClickListener(this);
        v.findViewById(R.id.logout_account).setOnClickListener(this);

        // The profile request starts before the toolbar is set up; its result arrives through the
        // listener, not here.
        requestProfile();
        topBar(v);
    }

    /**
     * Does nothing unless the host is an ActionBarActivity and the layout contains a toolbar;
     * otherwise the screen shows no action bar of its own.
     */
    private void topBar(View v) {
        if (getActivity() instanceof ActionBarActivity) {
            if (v.findViewById(R.id.toolbar) != null) {
                Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
                ActionBarActivity abc = ((ActionBarActivity) getActivity());
                abc.setSupportActionBar(toolbar);
                abc.getSupportActionBar().setDisplayShowTitleEnabled(false);
                abc.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                abc.getSupportActionBar().setHomeButtonEnabled(true);

                // Replaces the toolbar icon with a text title, since the built-in title is turned
                // off just above.
                v.findViewById(R.id.ivTopBarTitleIcon).setVisibility(View.GONE);
                v.findViewById(R.id.ivTopBarTitleText).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.ivTopBarTitleText)).setText(R.string.my_profile);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view each time the fragment resumes, with the class's simple name as
        // the screen name.
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output path across recreation; without it a capture that finishes after
        // the fragment was rebuilt would have no file to crop.
        outState.putString(PICTURE_PATH_KEY, currentPhotoPath);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // savedInstanceState is null on first creation, and the field then keeps its null start
        // value.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString(PICTURE_PATH_KEY);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogManager.d(TAG, "onActivityResult");
        switch (requestCode) {

            // A gallery pick returns the chosen image's URI, which goes straight to cropping.
            case Crop.REQUEST_PICK: {
                if (resultCode == Activity.RESULT_OK) {
                    beginCrop(data.getData());
                }
            }
            break;
            case Crop.REQUEST_CROP: {
                if (resultCode == Activity.RESULT_OK) {
                    // Any exception thrown while storing the cropped image is caught here, so the
                    // screen keeps its current avatar.
                    try {
                        handleCrop(resultCode, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case REQUEST_IMAGE_CAPTURE: {

                LogManager.d(TAG, currentPhotoPath + " " + (resultCode == Activity.RESULT_OK));
                // currentPhotoPath is null if creating the output file failed, and then the
                // capture result is ignored.
                if (currentPhotoPath != null && resultCode == Activity.RESULT_OK) {
                    File f = new File(currentPhotoPath);
                    beginCrop(Uri.fromFile(f));

                    // Cleared so a later result can't reuse a file that was already cropped.
                    currentPhotoPath = null;
                }
            }
            break;
            default:
                Log.w(TAG, "onActivityResult : invalid request code");
                break;
        }
    }

    /**
     * Runs only for a successful crop: it stores a resized copy, resets the ImageView to null
     * first so the same file URI is loaded again rather than skipped, saves the URI in preferences
     * and tells AccountManager the photo changed.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = storeFile(Crop.getOutput(result), "avatar");
            LogManager.d(TAG, "handleCrop " + uri.toString());
            avatar.setImageURI(null);
            avatar.setImageURI(uri);
            PreferencesManager.setString(R.string.user_avatar_img, uri.toString());
            AccountManager.getInstance().photoChanged();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Crop output always goes to the same "cropped" file in the cache directory, replacing the
     * previous one, and the square aspect is enforced by the crop screen.
     */
    private void beginCrop(Uri uri) {
        Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        Crop.of(uri, outputUri).asSquare().start(getActivity());
    }

    /**
     * Reads the EXIF orientation, decodes the file, scales it to fit 600x600, rotates it, and
     * writes a JPEG at quality 80 to <filesDir>/<filename>.jpg, replacing any earlier file;
     * returns null if an IOException occurs.
     */
    private Uri storeFile(Uri uri, String filename) {
        Uri destUri = null;
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Log.d(TAG, "Orientation " + orientation);

            int rotate = 0;
            // Orientation values other than the three listed, including normal, leave rotate at 0;
            // 270 is expressed as -90, which is the same turn.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = -90;
                    break;
            }

            Log.d(TAG, "Rotate " + rotate);

            Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());

            //rotate the bitmap
            Matrix matrix = new Matrix();
            // Kept separate from the scaling matrix so scaling is done first and rotation is
            // applied to the smaller bitmap.
            matrix.setRotate(rotate);

            Matrix m = new Matrix();

            //resize the bitmap
            RectF inRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF outRect = new RectF(0, 0, 600, 600);
            // CENTER keeps the aspect ratio, so x and y get the same scale: 1200x800 gives
            // min(600/1200, 600/800) = 0.5, and a 300x300 image is scaled up by 2 to 600x600.
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

            float[] values = new float[9];
            // values[0] and values[4] are the x and y scale factors of the matrix; with the
            // 1200x800 example the scaled bitmap is 600x400, which a 90 degree rotation turns into
            // 400x600.
            m.getValues(values);

            //scale then rotate the bitmap and write it
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * values[0]), (int) (bitmap.getHeight() * values[4]), true);
            // Each intermediate bitmap is recycled as soon as its successor exists, so at most two
            // full copies are in memory at once.
            bitmap.recycle();

            Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, false);
            resizedBitmap.recycle();

            File destination = new File(getActivity().getFilesDir(), new StringBuffer(filename).append(JPEG_FILE_SUFFIX).toString());
            FileOutputStream out = new FileOutputStream(destination);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            rotatedBitmap.recycle();

            destUri = Uri.fromFile(destination);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return destUri;
    }

    /**
     * Hides the content and the error view and shows the spinner; the scroll view is INVISIBLE
     * rather than GONE, so it keeps its layout space.
     */
    private void requestProfile() {
        errorView.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.INVISIBLE);

        AccountManager.getInstance().requestProfile(getActivity(), new OnRequestProfileListener() {
            @Override
            public void onComplete(Profile profile) {
                loading.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);

                // The fetched profile also carries the balance, which is passed to AccountManager
                // before the views are filled.
                AccountManager.getInstance().balanceChanged(profile.getBalance());
                displayDataProfile(profile);
            }

            @Override
            public void onError(String error) {
                loading.setVisibility(View.GONE);
                scrollView.setVisibility(View.INVISIBLE);
                errorView.setErrorSubtitle(error);
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills the read-only views from a profile and remembers it in the field; a null profile
     * leaves both views and field unchanged.
     */
    private void displayDataProfile(Profile profile) {
        if (profile != null) {
            this.profile = profile;
            profileName.setText(profile.getFullname());
            // The MSISDN is shown through the my_number format string and has no edit field, so it
            // is never changed here.
            mdn.setText(String.format(getString(R.string.my_number), profile.getMdn()));
            if (profile.getEmail() == null) {
                emailContainer.setVisibility(View.GONE);
            } else {
                emailContainer.setVisibility(View.VISIBLE);
                email.setText(profile.getEmail());
            }

            // Only an exact "M" checks radio0; any other gender value checks radio1.
            if (profile.getGender().equals("M")) {
                radio0.setChecked(true);
            } else {
                radio1.setChecked(true);
            }

            String number = profile.getAlternate_number();
            // Adds a leading plus if missing, e.g. "62812" becomes "+62812"; the edit field later
            // copies this shown form.
            if (!number.startsWith("+")) {
                number = "+" + number;
            }
            mnum.setText(number);
            address.setText(profile.getAddress());

            // Case-insensitive match on the stored identity type; any unmatched value keeps the
            // generic label.
            String identityType = "Identity number";
            if (profile.getIdentity_type().equalsIgnoreCase("ktp")) {
                identityType = "Identity card";
            } else if (profile.getIdentity_type().equalsIgnoreCase("sim")) {
                identityType = "Driving license";
            } else if (profile.getIdentity_type().equalsIgnoreCase("paspor")) {
                identityType = "Passport";
            } else if (profile.getIdentity_type().equalsIgnoreCase("npwp")) {
                identityType = "NPWP";
            } else if (profile.getIdentity_type().equalsIgnoreCase("kartu pelajar") ||
                    profile.getIdentity_type().equalsIgnoreCase("kartu mahasiswa")) {
                identityType = "Student card";
            } else if (profile.getIdentity_type().equalsIgnoreCase("nomor identitas")) {
                identityType = "Identity number";
            }
            ktp.setText(identityType);
            vtxtKtp.setText(profile.getId_number());
        }
    }

    /**
     * DISPLAY_EDIT copies each shown value into its EditText and swaps the visible views;
     * DISPLAY_DATA swaps them back. isEdit records the mode: true means data is shown and the next
     * click on the edit button enters edit mode, false means the next click asks to save.
     */
    private void displayDataEditProfile(int cur) {
        try {
            if (cur == DISPLAY_EDIT) {
                nameEdit.setVisibility(View.VISIBLE);
                profileName.setVisibility(View.GONE);
                nameEdit.setText(profileName.getText());

                // The email row is shown in edit mode even when empty, so an email can be added.
                emailContainer.setVisibility(View.VISIBLE);

                email.setVisibility(View.GONE);
                emailEdit.setText(email.getText());
                emailEdit.setVisibility(View.VISIBLE);

                address.setVisibility(View.GONE);
                addressEdit.setText(address.getText());
                addressEdit.setVisibility(View.VISIBLE);

                mnum.setVisibility(View.GONE);
                mnumEdit.setText(mnum.getText());
                mnumEdit.setVisibility(View.VISIBLE);

                vtxtKtp.setVisibility(View.GONE);
                vtxtKtpEdit.setText(vtxtKtp.getText());
                vtxtKtpEdit.setVisibility(View.VISIBLE);

                // The same button now acts as save; onClick reads isEdit to decide which action it
                // takes.
                editButton.setText(getString(R.string.lbl_save));

                // radio enable
                radio0.setClickable(true);
                radio1.setClickable(true);

                isEdit = false;

            } else if (cur == DISPLAY_DATA) {
                // show email if email is exist
                if (email.getText().toString().equalsIgnoreCase("")) {
                    // Hides the email row when no email is shown, matching displayDataProfile's
                    // treatment of a null email.
                    emailContainer.setVisibility(View.GONE);
                } else {
                    emailContainer.setVisibility(View.VISIBLE);
                }

                profileName.setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.GONE);

                email.setVisibility(View.VISIBLE);
                emailEdit.setVisibility(View.GONE);

                address.setVisibility(View.VISIBLE);
                addressEdit.setVisibility(View.GONE);

                mnum.setVisibility(View.VISIBLE);
                mnumEdit.setVisibility(View.GONE);

                vtxtKtp.setVisibility(View.VISIBLE);
                vtxtKtpEdit.setVisibility(View.GONE);

                editButton.setText(getString(R.string.lbl_edit_profile));
                // radio disable
                radio0.setClickable(false);
                radio1.setClickable(false);

                isEdit = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.avatar:
                showAlertDialog(getActivity(), DIALOG_CAMERA_GALLERY_ID, "");
                break;
            case R.id.edit_profile:
                // First click switches to edit mode; the second asks for confirmation before
                // anything is sent.
                if (isEdit) {
                    displayDataEditProfile(DISPLAY_EDIT);
                } else {
                    //alert dialog
                    showAlertDialog(getActivity(), DIALOG_EDIT_PROFILE_ID, getString(R.string.epr_edit_dialog));
                }
                break;

            case R.id.change_password_panel:
            case R.id.change_password:
                startActivity(ChangePasswordActivity.createIntent(getActivity()));
                break;

            case R.id.logout_account_panel:
            case R.id.logout_account:
                showAlertDialog(getActivity(), ProfileFragment.DIALOG_LOGOUT_ID, "");
                break;

            default:
                break;
        }
    }

//--------------------
//POP UP DIALOG METHOD
//---------------------

    public void showAlertDialog(Activity activity, int code, String message) {
        // Shortcut that never sends the user on to PIN verification after the dialog.
        showAlertDialog(activity, code, message, false);
    }

    /**
     * Runs the dialog on the UI thread, so network callbacks may call it from any thread; the ID
     * picks which dialog builder is used.
     */
    public void showAlertDialog(final Activity activity, final int code, final String message, final boolean next_verify_pin) {

        Application.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // An answer that arrives after the screen was left has no activity to show on.
                if (!isAdded())
                    return;
                switch (code) {
                    case DIALOG_ERROR_RESPONSES_API_ID:
                        singleButtonDialog(activity, message);
                        break;
                    case DIALOG_SUCCESS_API_ID:
                        successDialog(getActivity(), message, next_verify_pin);
                        break;
                    case DIALOG_CAMERA_GALLERY_ID:
                        dialogCameraGallery();
                        break;
                    case DIALOG_EDIT_PROFILE_ID:
                        editDialog(activity);
                        break;
                    case DIALOG_LOGOUT_ID:
                        logoutDialog(activity);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void singleButtonDialog(Activity activity, String message) {
        // Puts the screen back in display mode before showing the message, so an error doesn't
        // leave the edit fields open.
        displayDataEditProfile(DISPLAY_DATA);
        try {
            Application.getInstance().showSingleButtonDialog(activity, message, getString(R.string.close));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void successDialog(Activity activity, String message, final boolean next_verify_pin) {
        // First Dialog
        final DialogCenter dialog = new DialogCenter(activity);

        //=================================================================
        RegularTextView textView = new RegularTextView(activity);
        // The message text is the server's emsg from requestEditProfile.
        textView.setText(message);
        textView.setTextColor(activity.getResources().getColor(R.color.text_color_on_dark_grey));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(15, 15, 15, 15);

        // float dialog dimension
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The text view is 90 percent of the display width, e.g. 972 px on a 1080 px wide screen.
        int width = display.getWidth();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width * 0.9), LinearLayout.LayoutParams.FILL_PARENT);
        textView.setLayoutParams(parms);

        dialog.setView(textView);
        //=================================================================

        dialog.setCancelable(false);

        // Not cancelable, so the only way out is this button: it optionally opens PIN verification
        // through ActivityWrapper, then re-renders the screen from the already updated profile.
        dialog.setSingleButton(getString(R.string.continue_lbl), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (next_verify_pin) {
                    Intent intent = ActivityWrapper.createIntent(getActivity());
                    intent.setAction(ActivityWrapper.VERCODE_FRAGMENT);
                    startActivity(intent);
                }
                dialog.dismiss();
                displayDataProfile(profile);
            }
        });
        dialog.show();
    }

    private void editDialog(Activity activity) {
        DialogCenter dialog;
        // First Dialog
        dialog = new DialogCenter(activity);
        //=================================================================
        RegularTextView textView = new RegularTextView(activity);
        // Always shows the fixed edit-confirmation string; the message passed to showAlertDialog
        // for this ID is not used.
        textView.setText(R.string.epr_edit_dialog);
        textView.setTextColor(activity.getResources().getColor(
                R.color.text_color_on_white_light));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(15, 15, 15, 15);


        // Continue sends the edit; cancel re-renders from the stored profile and leaves edit mode,
        // so typed values are replaced on the next edit.
        dialog.setView(textView);
        //=================================================================

        dialog.setRightButton(getString(R.string.continue_lbl), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // hit requestEditProfile
                dialog.dismiss();
                requestEditProfile();
            }
        });
        dialog.setLeftButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayDataProfile(profile);
                displayDataEditProfile(DISPLAY_DATA);
            }
        });

        dialog.show();
    }

    /**
     * Hides the content and shows the spinner, copies the edits into the profile, and sends all
     * fields in one request; the two listeners below restore the views.
     */
    private void requestEditProfile() {
        errorView.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.INVISIBLE);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                loading.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);

                // ecode stays 0 and next_verify_pin false unless the response says otherwise.
                int ecode = 0;
                String alertMessage = "";
                boolean next_verify_pin = false;

                try {
                    Log.d(TAG, jsonObject.toString());

                    ecode = jsonObject.getInt("ecode");

                    // The data object with next_verify_pin is read only on ecode 0; emsg is read
                    // for every code.
                    if (ecode == 0) {
                        JSONObject jData = jsonObject.getJSONObject("data");
                        next_verify_pin = jData.getBoolean("next_verify_pin");
                    }
                    alertMessage = jsonObject.getString("emsg");

                    displayDataEditProfile(DISPLAY_DATA);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        alertMessage = e.getMessage();
                    }
                } finally {
                    // No dialog appears when the message is empty; otherwise ecode 0 gives the
                    // success dialog and any other code the error dialog.
                    if (alertMessage.length() != 0) {
                        if (ecode == 0) {
                            showAlertDialog(getActivity(), DIALOG_SUCCESS_API_ID, alertMessage, next_verify_pin);
                        } else {
                            showAlertDialog(getActivity(), DIALOG_ERROR_RESPONSES_API_ID, alertMessage);
                        }
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The fallback text is used only when the error is neither a timeout nor a
                // connection failure and carries no message.
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }

                loading.setVisibility(View.GONE);
                scrollView.setVisibility(View.INVISIBLE);
                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);

            }
        };

        // copy edited, non-empty values into the profile
        String address = addressEdit.getText().toString();
        // Empty or unchanged fields keep their old value, so clearing a field in edit mode does
        // not clear it on the server.
        if (!address.isEmpty() && !address.equals(profile.getAddress())) {
            profile.setAddress(addressEdit.getText().toString());
        }
        String alternate = mnumEdit.getText().toString();
        if (!alternate.isEmpty() && !alternate.equals(profile.getAlternate_number())) {
            profile.setAlternate_number(mnumEdit.getText().toString());
        }
        String name = nameEdit.getText().toString();
        if (!name.isEmpty() && !name.equals(profile.getFullname())) {
            profile.setFullname(nameEdit.getText().toString());
        }
        String email = emailEdit.getText().toString();
        if (!email.isEmpty() && !email.equals(profile.getEmail())) {
            profile.setEmail(emailEdit.getText().toString());
        }
        String identity = vtxtKtpEdit.getText().toString();
        if (!identity.isEmpty() && !identity.equals(profile.getId_number())) {
            profile.setId_number(vtxtKtpEdit.getText().toString());
        }

        // Gender is always written, from radio0 as "M" or else "F".
        if (radio0.isChecked()) {
            profile.setGender("M");
        } else {
            profile.setGender("F");
        }

        // ImmutableMap.Builder rejects null values, so every field except email, which falls back
        // to "", must be non-null here or put throws.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("mdn", profile.getMdn())
                .put("session_id", PreferencesManager.getString(R.string.account_sessionid_key, ""))
                .put("fullname", profile.getFullname())
                .put("email", profile.getEmail() == null ? "" : profile.getEmail())
                .put("alternate_number", profile.getAlternate_number())
                .put("address", profile.getAddress())
                .put("identity_type", profile.getIdentity_type())
                .put("id_number", profile.getId_number())
                .put("gender", profile.getGender());

        Map<String, String> parameters = builder.build();

        // TAG is passed with the request to the REST client along with both listeners.
        RestClientController.getInstance().editProfile(TAG, success, error, parameters);
    }

    private void logoutDialog(Activity activity) {
        // First Dialog
        final DialogCenter dialog = new DialogCenter(activity);
        //=================================================================
        RegularTextView textView = new RegularTextView(activity);
        // Asks for logout confirmation; the text view is sized to 90 percent of the display width,
        // as in successDialog.
        textView.setText(R.string.popup_logout);
        textView.setTextColor(activity.getResources().getColor(
                R.color.text_color_on_white_light));
        textView.setGravity(Gravity.CENTER);
        // float dialog dimension
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                (int) (width * 0.9), LinearLayout.LayoutParams.FILL_PARENT);
        textView.setLayoutParams(parms);

        dialog.setView(textView);
        //=================================================================

        dialog.setRightButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            // The request starts before the dialog closes; its outcome is handled by the listeners
            // in logoutRequest.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logoutRequest();
                dialog.dismiss();
            }
        });
        dialog.setLeftButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void logoutRequest() {
        // A blocking progress dialog covers the screen until one of the listeners below hides it.
        Application.getInstance().showProgressDialog(getActivity(), null);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {

                    String alertMessage = "";

                    try {
                        Log.d(TAG, response.toString());

                        int ecode = response.getInt("ecode");
                        // Both 0 and 95003 end the local session through AccountManager without a
                        // message; any other code shows the server's emsg.
                        if (ecode == 0 || ecode == 95003) {
                            AccountManager.getInstance().logout();

                        } else {
                            alertMessage = response.getString("emsg");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogManager.d(this, e.getMessage());
                        if (e.getMessage() != null) {
                            alertMessage = e.getMessage();
                        }
                    } finally {
                        // Hides the progress dialog for success, a JSON failure and a server error
                        // alike, and shows an error only if a message was set.
                        Application.getInstance().hideProgressDialog(getActivity());

                        if (alertMessage.length() != 0) {
                            showAlertDialog(getActivity(), DIALOG_ERROR_RESPONSES_API_ID, alertMessage);
                        }
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Application.getInstance().hideProgressDialog(getActivity());
                error.printStackTrace();

                // Starts empty, and the error dialog is shown even when no message could be found.
                String messageError = "";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }

                showAlertDialog(getActivity(), DIALOG_ERROR_RESPONSES_API_ID, messageError);
            }
        };

        // The logout request identifies the user by AccountManager's username and session, not by
        // the loaded profile.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("mdn", AccountManager.getInstance().getUsername())
                .put("session_id", AccountManager.getInstance().getSession());

        Map<String, String> parameters = builder.build();

        RestClientController.getInstance().logout(TAG, success, error, parameters);
    }

    private void dialogCameraGallery() {

        // First Dialog
        final DialogCenter dialog = new DialogCenter(getActivity());
        //=================================================================

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_camera_or_gallery, null);

        // Camera starts dispatchTakePictureIntent and gallery starts the Crop library's picker,
        // and each choice closes the dialog; both results return through onActivityResult.
        view.findViewById(R.id.panel_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchTakePictureIntent();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.panel_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crop.pickImage(getActivity());
                dialog.dismiss();
            }
        });


        // float dialog dimension
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Same 90 percent width and 15 px padding as the other dialogs, so the layout fills most
        // of the screen.
        int width = display.getWidth();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width * 0.9), LinearLayout.LayoutParams.FILL_PARENT);
        view.setLayoutParams(parms);
        view.setPadding(15, 15, 15, 15);

        dialog.setView(view);
//=================================================================

        dialog.show();
    }

    private void dispatchTakePictureIntent() {
        // When no app can handle image capture, resolveActivity returns null and nothing happens.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // If the file can't be created, the camera still starts but with no output file, and
            // onActivityResult skips cropping because currentPhotoPath is null.
            try {
                photoFile = setUpPhotoFile();
                currentPhotoPath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } catch (IOException ex) {
                ex.printStackTrace();
                LogManager.d(TAG, "dispatchTakePictureIntent IOException");
                currentPhotoPath = null;
            }
            // Started from the activity, so the request code comes back to the activity's
            // onActivityResult.
            getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private File setUpPhotoFile() throws IOException {

        // Sets currentPhotoPath as soon as the file exists.
        File f = createImageFile();
        currentPhotoPath = f.getAbsolutePath();

        return f;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is IMG_ plus a yyyyMMdd_HHmmss stamp and an underscore; createTempFile adds
        // unique digits and the .jpg suffix, so two photos in the same second still get distinct
        // files.
        String imageFileName = new StringBuffer(JPEG_FILE_PREFIX).append(timeStamp).append("_").toString();
        File albumF = getAlbumDir();

        LogManager.d(TAG, imageFileName + " " + albumF);

        // If getAlbumDir returns null, File.createTempFile falls back to the system temp
        // directory.
        return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
    }

    private File getAlbumDir() {
        File storageDir = null;

        // Uses the factory's album directory only when external storage is mounted read/write;
        // otherwise it falls back to the device data directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = albumStorageDirFactory.getAlbumStorageDir(getAlbumName());

            if (storageDir != null) {
                // mkdirs returns false when the directory already exists, so exists() is checked
                // before treating that as a failure and returning null.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d(TAG, "failed to create directory");
                        return null;
                    }
                }
            }

        } else {
            storageDir = Environment.getDataDirectory();
            Log.v(TAG, "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    private String getAlbumName() {
        // The album folder name comes from a string resource.
        return getString(R.string.album_name);
    }

}
