/*
 * Shows each run-time permission in a fixed list as granted or denied, and lets the user request
 * the missing ones. showPermissions rebuilds the text and the missing list from the current grant
 * state. The button hands that list to PermissionActivity, and when it returns, whatever its
 * result code, showPermissions runs again.
 */
package com.app.rtt.permissions;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.R;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.Arrays;

/** Lists the run-time permissions of the manifest, granted or not; the button asks for the missing ones. */
public class Activity_Permissions_List extends AppCompatActivity {

	/**
	 * Registered as a field initialiser so registration happens before the activity starts, as the
	 * Activity Result API requires. The result code is ignored because the grant state is read
	 * again instead.
	 */
	private final ActivityResultLauncher<Intent> requestLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> showPermissions());
	private final ArrayList<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS));
	private final ArrayList<String> missing = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity_state);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The notification permission exists only from API 33, so it is appended only there.
			permissions.add(Manifest.permission.POST_NOTIFICATIONS);
		}
		Button request = findViewById(R.id.set_state_button);
		request.setText(R.string.set_permissions_request);
		request.setOnClickListener(v -> requestLauncher.launch(PermissionActivity.getIntent(this, missing.toArray(new String[0]))));
		showPermissions();
	}

	private void showPermissions() {
		// Cleared first so that each refresh lists only the permissions that are still missing.
		missing.clear();
		StringBuilder text = new StringBuilder();
		for (String permission : permissions) {
			boolean granted = CustomTools.check_permission(this, permission);
			if (!granted) {
				missing.add(permission);
			}
			// The label is the part after the last dot; for example, android.permission.SEND_SMS
			// gives SEND_SMS.
			text.append(getString(R.string.set_state_line, permission.substring(permission.lastIndexOf('.') + 1),
					getString(granted ? R.string.set_permission_granted : R.string.set_permission_denied)));
		}
		((TextView) findViewById(R.id.set_state_text)).setText(text);
		// With nothing missing there is nothing to request, so the button is disabled.
		findViewById(R.id.set_state_button).setEnabled(!missing.isEmpty());
	}
}
