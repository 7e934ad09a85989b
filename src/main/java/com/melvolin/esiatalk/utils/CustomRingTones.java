package com.melvolin.esiatalk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.melvolin.esiatalk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Installs the ringtones to the sdcard so they can be picked up
 * in the ringtone preferences
 * 
 */
public class CustomRingTones 
{
	public static final String PREF_KEY_RINGTONES_COPIED = "pref_key_ringtones_copied";
	public static final String PREF_KEY_RINGTONE_DEFAULT = "pref_key_ringtone_default";
	private static final String tag = "CustomRingTones";
	/**
	 * Shared between installToStorage and the background runnable; only one context is held at a
	 * time.
	 */
	private static Context sContext;

	/**
	 * Copies the ringtone to the sdcard, and registers the ringtone in the media library
	 * 
	 * @param context the context used for the copy on a background thread
	 */
	public static void installToStorage(Context context) 
	{
		// Must be set before the thread starts, because run() reads it and only logs an error if
		// it is null.
		sContext = context;
		new Thread(runnable).start();
	}

	private static Runnable runnable = new Runnable()
	{
		public void run()
		{
			if (sContext == null)
			{
				Log.e(tag, "sContext must be set before calling run()");
			}
			else
			{
				boolean status1 = copyRawFile(R.raw.esiatalk_tone, "ESIAtalk tone", true);

				// The copied flag is set only on success, so a missing card or a failed copy
				// leaves it unset.
				if ((status1))
				{
					// if successful, update the preferences
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(sContext);
					sharedPrefs.edit().putBoolean(PREF_KEY_RINGTONES_COPIED, true).apply();
				}

				// Cleared after the copy so the static field no longer holds the context.
				sContext = null;
			}
		}

		/**
		 * this is just a utility function that publishes the common 
		 * functionality of a file being copied to the media library
		 * 
		 * @param resourceId the raw resource to copy
		 * @param title the title stored in the media library
		 * @param bIsAlarm whether to store the tone as the default events ringtone
		 * @return false if no storage is available or the copy failed
		 */
		private boolean copyRawFile(int resourceId, String title, boolean bIsAlarm)
		{
			// Stays false on the unmounted path, so the early return reports false there.
			boolean bError = false;

			String state = Environment.getExternalStorageState();
			// check if sdcard is available
			if (!Environment.MEDIA_MOUNTED.equals(state)) 
			{
				// no card is available
				return bError;
			} 

			// get the ringtones directory path
			File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);

			// The result is ignored; an existing directory is fine, and a failed create surfaces
			// later as an exception from FileOutputStream.
			fileDir.mkdirs();

			// get the ringtone resource name string
			String ringtoneFileName = sContext.getResources().getResourceEntryName(resourceId) + ".wav";

			// set the file object for the ringtone
			File fileRingtone = new File(fileDir, ringtoneFileName);

			// check if the ringtone already exists
			if (!fileRingtone.exists())
			{
				// define file streams
				InputStream resInput = null;
				FileOutputStream fileOutput = null;

				try
				{
					// create streams

					resInput = sContext.getResources().openRawResource(resourceId);
					fileOutput = new FileOutputStream(fileRingtone);

					byte[] buffer = new byte[1024];
					int size = 0;

					// loop through file, 1K at a time and copy to desination file
					while ((size = resInput.read(buffer)) > 0)
					{
						fileOutput.write(buffer, 0, size);
					}

					String savePath = fileRingtone.getAbsolutePath();

					// define the new content values for the ringtone
					ContentValues content = new ContentValues();
					String type;
					type = "audio/mpeg"; 
					content.put(MediaStore.MediaColumns.DATA, savePath);
					content.put(MediaStore.MediaColumns.TITLE, title);
					content.put(MediaStore.MediaColumns.MIME_TYPE, type);
					content.put(MediaStore.Audio.Media.IS_ALARM, false);
					content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					content.put(MediaStore.Audio.Media.IS_MUSIC, false);

					Uri uri = MediaStore.Audio.Media.getContentUriForPath(savePath);
					
					// Remove any previous versions of the ringtone from the db
					sContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + savePath + "\"", null);
					
					Uri newUri = sContext.getContentResolver().insert(uri, content);
					
					MediaScannerConnection.scanFile(sContext, new String[] {newUri.toString() }, new String[] { type }, null);

					if (bIsAlarm)
					{
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(sContext);
						SharedPreferences.Editor ed = sharedPrefs.edit();
						ed.putString(sContext.getString(R.string.events_ringtone_key), newUri.toString());
						ed.apply();
					}

					Log.d(tag, "Copied alarm tone " + title + " to " + savePath);
					Log.d(tag, "ID is " + newUri.toString());
				} 
				catch (Exception e)
				{
					Log.e(tag, "Error writing " + ringtoneFileName, e);
					// A partial file would be taken as present on the next run
					fileRingtone.delete();
					bError = true;
				}
				finally
				{
					try
					{
						if (resInput != null)
						{
							resInput.close();
						}
						if (fileOutput != null)
						{
							fileOutput.close();
						}
					}
					catch (IOException e) {}
				}
			}

			return !bError;
		}
	};
}
