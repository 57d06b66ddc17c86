/*
 * UI tests of AdaptiveModesActivity: the list of four preset modes, the edit panel opened from a
 * row, saving, and restoring defaults. Each open() builds a fresh activity on the same database,
 * so a second open shows what was stored before. The list and the panel update in the background,
 * so every check on them goes through await(), which idles the main looper until the condition
 * holds.
 */
package com.app.rtt.settings.adaptive;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.realtimetracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveModesActivityTest {
    private static void await(BooleanSupplier done) throws Exception {
        // Polls at most 300 times with a 30 ms sleep, about 9 s, and idles each round; the final
        // assert fails the test if the condition never becomes true.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AdaptiveModesActivity open() throws Exception {
        AdaptiveModesActivity a = Robolectric.buildActivity(AdaptiveModesActivity.class).setup().get();
        // The activity counts as open only once all four presets are in the list.
        await(() -> list(a).getCount() == 4);
        return a;
    }

    private static ListView list(AdaptiveModesActivity a) {
        return a.findViewById(R.id.ada_list);
    }

    private static String row(AdaptiveModesActivity a, int pos, int id) {
        ListView l = list(a);
        // Builds a fresh row view from the adapter, so the text reflects the adapter's current
        // data rather than any view already on screen.
        return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
    }

    /** Opens the pedestrian mode in the edit panel. */
    private static EditText[] edit(AdaptiveModesActivity a) throws Exception {
        // Position 0 is the pedestrian mode.
        list(a).performItemClick(null, 0, 0);
        await(() -> a.findViewById(R.id.ada_edit_panel).getVisibility() == View.VISIBLE);
        // Index 0 is the speed field and index 1 the distance field.
        return new EditText[]{a.findViewById(R.id.ada_edit_speed), a.findViewById(R.id.ada_edit_distance)};
    }

    @Test
    public void showsFourPresetsFromNewDatabase() throws Exception {
        AdaptiveModesActivity a = open();
        assertEquals(a.getResources().getStringArray(R.array.adaptive_premodes_names)[3], row(a, 3, R.id.ada_row_name));
        // The fourth preset's distance row reads 50000.
        assertEquals(a.getString(R.string.pref_item_adaptive_distance) + ": 50000", row(a, 3, R.id.ada_row_distance));
    }

    @Test
    public void editSurvivesReloadAndDefaultsRestore() throws Exception {
        AdaptiveModesActivity a = open();
        edit(a)[0].setText("7");
        a.findViewById(R.id.ada_save).performClick();
        // An edited value is shown with a trailing " *" once the saved row reaches the list.
        await(() -> row(a, 0, R.id.ada_row_speed).endsWith(": 7 *"));
        assertEquals(a.getString(R.string.ada_saved), ShadowToast.getTextOfLatestToast());

        AdaptiveModesActivity b = open();
        assertTrue(row(b, 0, R.id.ada_row_speed).endsWith(": 7 *"));
        EditText speed = edit(b)[0];
        assertEquals("7", speed.getText().toString());
        b.findViewById(R.id.ada_defaults).performClick();
        // Defaults fill the field at once with the preset speed 3; the list row changes later,
        // hence the await.
        assertEquals("3", speed.getText().toString());
        await(() -> row(b, 0, R.id.ada_row_speed).endsWith(": 3"));
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        AdaptiveModesActivity a = open();
        EditText[] f = edit(a);
        f[0].setText("9");
        // An empty distance makes save refuse the whole edit, so the speed of 9 is not stored and
        // a new screen still shows 3.
        f[1].setText("");
        a.findViewById(R.id.ada_save).performClick();
        assertEquals(a.getString(R.string.ada_empty_field), ShadowToast.getTextOfLatestToast());
        AdaptiveModesActivity b = open();
        assertEquals("3", edit(b)[0].getText().toString());
    }
}
