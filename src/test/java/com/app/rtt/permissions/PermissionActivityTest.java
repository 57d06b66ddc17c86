/*
 * Robolectric tests for PermissionActivity when it is asked for fine location: it must finish with
 * RESULT_OK if the permission is already granted, and with RESULT_CANCELED once its request is
 * answered with a denial. Both tests launch it through start().
 */
package com.app.rtt.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

	private static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION};

	private PermissionActivity start() {
		Activity caller = Robolectric.buildActivity(Activity.class).get();
		// setup() runs create, start and resume, so the activity has already checked or requested
		// the permission before the test looks at it.
		return Robolectric.buildActivity(PermissionActivity.class, PermissionActivity.getIntent(caller, PERMS)).setup().get();
	}

	@Test
	public void grantedPermissionsFinishWithOk() {
		// The grant has to come before start(), because the check happens during setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		PermissionActivity activity = start();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void deniedRequestFinishesCanceled() {
		PermissionActivity activity = start();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(PERMS, request.requestedPermissions);
		// Robolectric records the request but does not answer it, so the test delivers a denial
		// itself using the request code the activity used.
		activity.onRequestPermissionsResult(request.requestCode, PERMS, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
