/*
 * Robolectric tests of FileActivity, which is started with a "folder" extra naming the folder to
 * show. start builds the activity through setup and keeps the first child of the content view as
 * root. The tests then reach that root's children by index: 0 is a TextView with the current path,
 * 1 is the ListView of entries, and 2 is the view whose click sets the result.
 */
package com.app.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

	private ViewGroup root;

	private FileActivity start(String folder) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class).putExtra("folder", folder);
		FileActivity activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
		root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return activity;
	}

	@Test
	public void browsesIntoSubFolderAndReturnsIt() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "root");
		assertTrue(new File(dir, "maps").mkdirs());
		assertTrue(new File(dir, "track.txt").createNewFile());
		FileActivity activity = start(dir.getAbsolutePath());
		ListView list = (ListView) root.getChildAt(1);
		// With one subfolder and one file, the list has two rows, and the subfolder sits at
		// position 1 with a trailing slash.
		assertEquals(2, list.getCount());
		assertEquals("maps/", list.getItemAtPosition(1));
		// Clicking row 1 enters maps, so the returned "folder" is the maps path rather than dir.
		list.performItemClick(null, 1, 1);
		root.getChildAt(2).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(new File(dir, "maps").getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("folder"));
	}

	@Test
	public void missingFolderFallsBackToStorageRoot() {
		// When the folder does not exist, the header shows the external storage root.
		start("/no/such/folder");
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), ((TextView) root.getChildAt(0)).getText().toString());
	}
}
