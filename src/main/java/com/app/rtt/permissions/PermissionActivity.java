/*
 * Runs a multiple-permission request for the string array in the "permissions" extra and finishes
 * with a result code. getIntent builds that intent, and onCreate launches the request once.
 * onResult then turns the per-permission map into RESULT_OK only when every entry is true.
 */
package com.app.rtt.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

/**
 * Asks for the permissions of the "permissions" extra, then finishes with RESULT_OK when all are granted,
 * RESULT_CANCELED otherwise.
 */
public class PermissionActivity extends AppCompatActivity {

	private final ActivityResultLauncher<String[]> requestLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

	/** Intent that asks for the given permissions. */
	public static Intent getIntent(Activity activity, String[] permissions) {
		Intent intent = new Intent(activity, PermissionActivity.class);
		intent.setPackage(activity.getPackageName());
		intent.putExtra("permissions", permissions);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the request is not launched a second time; the result of the one already
		// started still reaches onResult through the launcher.
		if (savedInstanceState != null) {
			return;
		}
		String[] permissions = getIntent().getStringArrayExtra("permissions");
		// A missing or empty array has nothing to ask for and counts as success.
		if (permissions == null || permissions.length == 0) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		requestLauncher.launch(permissions);
	}

	private void onResult(Map<String, Boolean> result) {
		// An empty map counts as not granted, and any null value counts as denied.
		boolean granted = !result.isEmpty();
		for (Boolean value : result.values()) {
			granted &= Boolean.TRUE.equals(value);
		}
		setResult(granted ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
