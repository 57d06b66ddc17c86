/*
 * Lets the caller pick a folder, or share a file from it, and hands the pick back through the
 * caller's result launcher. The static start methods pack "folder", "show_files" and "send_files"
 * into an intent. onCreate builds the screen in code, reads those extras, chooses the start folder
 * and calls show. show rewrites current, entries and the adapter together, so list position N
 * always means entries.get(N). Select and onSaveInstanceState both read current, which is why show
 * must run in onCreate before either can fire.
 */
package com.app.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.app.realtimetracker.R;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder browser. Starts at the given folder (the external storage root when that is empty or unreadable),
 * lists its sub-folders (and files when asked) under a ".." row, and "Select" returns RESULT_OK with the
 * extra "folder" = the shown folder. With sendFiles a tap on a file shares it (ACTION_SEND).
 */
public class FileActivity extends AppCompatActivity {

	private final String Tag = "FileActivity";
	/**
	 * Holds the File behind each list row at the same index as its label in the adapter. show
	 * clears and refills both together, so the click position maps straight to a File.
	 */
	private final ArrayList<File> entries = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;
	/**
	 * The folder on screen. Only show sets it, and Select and onSaveInstanceState return or save
	 * its absolute path.
	 */
	private File current;
	private boolean showFiles, sendFiles;

	/**
	 * Passes sendFiles false, so a tap on a listed file does nothing.
	 */
	public static void start(Activity activity, String folder, ActivityResultLauncher<Intent> launcher, boolean showFiles) {
		start(activity, folder, launcher, showFiles, false);
	}

	public static void start(Activity activity, String folder, ActivityResultLauncher<Intent> launcher, boolean showFiles, boolean sendFiles) {
		Intent intent = new Intent(activity, FileActivity.class);
		// The package restricts the intent to this app's own components.
		intent.setPackage(activity.getPackageName());
		intent.putExtra("folder", folder);
		intent.putExtra("show_files", showFiles);
		intent.putExtra("send_files", sendFiles);
		launcher.launch(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFiles = getIntent().getBooleanExtra("show_files", false);
		sendFiles = getIntent().getBooleanExtra("send_files", false);
		// After recreation, for example on rotation, the saved folder wins over the launch extra,
		// so the user stays where they browsed. The two booleans still come from the intent.
		String folder = savedInstanceState != null ? savedInstanceState.getString("folder") : getIntent().getStringExtra("folder");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		// Converts 8 dp to pixels. With a density of 2.0 the padding is 16 px on each side.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		pathView.setPadding(pad, pad, pad, pad);
		root.addView(pathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ListView list = new ListView(this);
		// A height of 0 with weight 1 makes the list fill all the space between the path text and
		// the button.
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		Button select = new Button(this);
		select.setText(R.string.set_select);
		root.addView(select, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// When the folder has a parent, position 0 is the ".." row and entries.get(0) is that
			// parent, so tapping it navigates up.
			File file = entries.get(position);
			if (file.isDirectory()) {
				show(file);
			} else if (sendFiles) {
				share(file);
			}
		});
		select.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra("folder", current.getAbsolutePath()));
			finish();
		});

		// A null or empty folder goes straight to the fallback. A path that is missing, is a file
		// or can't be read falls back as well.
		File start = folder == null || folder.isEmpty() ? null : new File(folder);
		if (start == null || !start.isDirectory() || !start.canRead()) {
			start = Environment.getExternalStorageDirectory();
		}
		show(start);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("folder", current.getAbsolutePath());
	}

	/** Lists a folder: ".." first, then sub-folders, then files when they are shown. */
	private void show(File dir) {
		current = dir;
		pathView.setText(dir.getAbsolutePath());
		entries.clear();
		ArrayList<String> names = new ArrayList<>();
		// A filesystem root has no parent, so no ".." row is shown there.
		File parent = dir.getParentFile();
		if (parent != null) {
			entries.add(parent);
			names.add("..");
		}
		// listFiles returns null for a folder it cannot list. The screen then shows only the ".."
		// row, so the user can still go back.
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorts case-insensitively, so "b" and "B" sit together. Both loops walk this one
			// sorted array, so folders come first in order and then files in order.
			Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			for (File f : files) {
				if (f.isDirectory()) {
					entries.add(f);
					names.add(f.getName() + "/");
				}
			}
			// sendFiles alone also lists files, since a file can only be shared if it is shown.
			if (showFiles || sendFiles) {
				for (File f : files) {
					if (f.isFile()) {
						entries.add(f);
						names.add(f.getName());
					}
				}
			}
		}
		// Refilled only after entries is complete, so each label lines up with its File.
		adapter.clear();
		adapter.addAll(names);
	}

	/** Shares a file through the app's FileProvider (authority <package>.set_files). */
	private void share(File file) {
		try {
			// getUriForFile throws IllegalArgumentException for a file outside the provider's
			// configured paths. That case is logged and the tap has no effect.
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".set_files", file);
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("*/*");
			send.putExtra(Intent.EXTRA_STREAM, uri);
			// Lets the chosen receiving app read the content URI.
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(send, file.getName()));
		} catch (IllegalArgumentException e) {
			Logger.e(Tag, "Share " + file.getAbsolutePath(), e, true);
		}
	}
}
