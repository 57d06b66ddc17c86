package com.lib.customtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Static storage helpers: app folder, storage-access-framework folder trees and their file paths. */
public final class FileUtils
{
	private static final String Tag = "FileUtils";

	private FileUtils() {}

	/** True from Android 11 (R) on, where folders are picked as document trees. */
	public static boolean isNewApiRequired()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	/** The saved app folder tree Uri ("app_folder_tree") or "". */
	public static String getAppStorage(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder_tree", "");
	}

	/** Opens the system folder picker; the launcher receives the tree Uri. */
	public static void openStorageFolder(Activity activity, ActivityResultLauncher<Intent> launcher)
	{
		openStorageFolder(activity, null, launcher);
	}

	/** Opens the system folder picker starting at initialUri (when given). */
	public static void openStorageFolder(Activity activity, Uri initialUri, ActivityResultLauncher<Intent> launcher)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		if (initialUri != null)
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
		launcher.launch(intent);
	}

	/** Keeps read/write access to the picked tree and stores it under prefKey; false for a null Uri. */
	public static boolean writeStorageFolder(Context context, Uri treeUri, String prefKey)
	{
		if (treeUri == null)
			return false;
		try
		{
			context.getContentResolver().takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		catch (SecurityException e)
		{
			Logger.e(Tag, "No persistable permission for " + treeUri, e, true);
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefKey, treeUri.toString()).apply();
		return true;
	}

	/** File system path of a document tree Uri ("primary:a/b" -> external storage + "/a/b"); null when it cannot be resolved. */
	public static String getFullPathFromTreeUri(Context context, Uri treeUri)
	{
		if (treeUri == null)
			return null;
		try
		{
			String docId = DocumentsContract.getTreeDocumentId(treeUri);
			int colon = docId.indexOf(':');
			String volume = colon < 0 ? docId : docId.substring(0, colon);
			String path = colon < 0 ? "" : docId.substring(colon + 1);
			String root = "primary".equalsIgnoreCase(volume)
					? Environment.getExternalStorageDirectory().getPath()
					: "/storage/" + volume;
			return path.isEmpty() ? root : root + File.separator + path;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** The app folder: pref "app_folder" when set, else the app's external files dir; created when missing. */
	public static File getAppFolder(Context context)
	{
		String path = PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder", "");
		File folder = path.isEmpty() ? context.getExternalFilesDir(null) : new File(path);
		if (folder == null)
			folder = context.getFilesDir();
		if (!folder.exists() && !folder.mkdirs())
			Logger.v(Tag, "Cannot create " + folder, false);
		return folder;
	}

	/** The whole stream as UTF-8 text. */
	public static String readText(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toString("UTF-8");
	}
}
