/*
 * Binds an AdaptiveViewModel's LiveData to a ListView and an edit panel. Tapping a row asks the
 * view model for that mode by id, and the mode it publishes fills the panel. Save and reset write
 * into that same held object before calling saveMode. The list is refreshed by a Room invalidation
 * observer registered in onCreate and removed in onDestroy, not by the save callback.
 */
package com.app.rtt.settings.adaptive;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.room.InvalidationTracker;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.R;
import com.lib.logger.Logger;

import java.util.Set;

/**
 * Screen listing the adaptive modes with their thresholds. Choosing a mode opens an edit panel
 * where its angle, acceleration, speed, time and distance can be saved or reset to the preset.
 * Values that differ from the preset are shown bold with a mark.
 */
public class AdaptiveModesActivity extends AppCompatActivity {
    private final String Tag = getClass().getName();

    private AdaptiveViewModel viewModel;
    private ArrayAdapter<AdaptiveMode> adapter;
    private View editPanel;
    private TextView editName;
    /** In the order angle, acceleration, speed, time, distance. */
    private EditText[] fields;
    /**
     * Reloads the list when the table changes. On a new database the presets are inserted on a
     * background thread, possibly after the first load has already read an empty table.
     */
    private final InvalidationTracker.Observer tableObserver = new InvalidationTracker.Observer("premodes") {
        @Override
        public void onInvalidated(@NonNull Set<String> tables) {
            // Every change Room reports on premodes triggers a full reload of the mode list.
            viewModel.loadAdaptiveModes();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ada_activity_modes);

        editPanel = findViewById(R.id.ada_edit_panel);
        editName = findViewById(R.id.ada_edit_name);
        // This order must match the values array in showMode and the setter order in save; a swap
        // would show or store a value in the wrong field.
        fields = new EditText[]{findViewById(R.id.ada_edit_angle), findViewById(R.id.ada_edit_acceleration),
                findViewById(R.id.ada_edit_speed), findViewById(R.id.ada_edit_time), findViewById(R.id.ada_edit_distance)};

        adapter = new ArrayAdapter<AdaptiveMode>(this, R.layout.ada_mode_row) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                // Inflates only when the list gives no recycled row. Every field is rewritten
                // below, so nothing from a reused row remains.
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(R.layout.ada_mode_row, parent, false);
                AdaptiveMode mode = getItem(position);
                ((ImageView) view.findViewById(R.id.ada_row_icon)).setImageResource(mode.getImageResource());
                ((TextView) view.findViewById(R.id.ada_row_name)).setText(mode.getName(getContext()));
                // Each threshold is compared with its preset through equalDefault, and setValue
                // marks it when it differs.
                setValue(view.findViewById(R.id.ada_row_angle), mode.getAngleString(getContext()), mode.equalDefault(AdaptiveMode.FIELD_ANGLE));
                setValue(view.findViewById(R.id.ada_row_acceleration), mode.getAccelerationString(getContext()), mode.equalDefault(AdaptiveMode.FIELD_ACCELERATION));
                setValue(view.findViewById(R.id.ada_row_speed), mode.getSpeedString(getContext()), mode.equalDefault(AdaptiveMode.FIELD_SPEED));
                setValue(view.findViewById(R.id.ada_row_time), mode.getTimeString(getContext()), mode.equalDefault(AdaptiveMode.FIELD_TIME));
                setValue(view.findViewById(R.id.ada_row_distance), mode.getDistanceString(getContext()), mode.equalDefault(AdaptiveMode.FIELD_DISTANCE));
                return view;
            }
        };
        ListView listView = findViewById(R.id.ada_list);
        listView.setAdapter(adapter);
        // Only the row's id goes to the view model. The panel is filled by the getModeData
        // observer, not from the row item.
        listView.setOnItemClickListener((parent, view, position, id) -> viewModel.getMode(adapter.getItem(position).getId()));

        findViewById(R.id.ada_save).setOnClickListener(v -> save());
        findViewById(R.id.ada_defaults).setOnClickListener(v -> {
            // With no mode chosen yet the button does nothing. Otherwise the held mode is reset to
            // its preset, the fields are refilled, and it is saved at once.
            AdaptiveMode mode = viewModel.getModeData().getValue();
            if (mode != null) {
                mode.setDefault();
                showMode(mode);
                viewModel.saveMode();
            }
        });

        viewModel = new ViewModelProvider(this).get(AdaptiveViewModel.class);
        viewModel.getAdaptiveModesData().observe(this, modes -> {
            adapter.clear();
            // Null clears the list and leaves it empty.
            if (modes != null)
                adapter.addAll(modes);
        });
        viewModel.getModeData().observe(this, this::showMode);
        viewModel.getSaveData().observe(this, saved -> {
            if (Boolean.TRUE.equals(saved)) {
                // Reset, so a recreated screen does not report the same save again.
                viewModel.getSaveData().setValue(false);
                // The list reloads through tableObserver.
                Toast.makeText(this, R.string.ada_saved, Toast.LENGTH_SHORT).show();
            }
        });
        // Registered before the first load, so a later insert of the presets still refreshes the
        // list.
        App_Application.getInstance().getAdaptiveDatabase().getInvalidationTracker().addObserver(tableObserver);
        viewModel.loadAdaptiveModes();
    }

    @Override
    protected void onDestroy() {
        // The database is reached through the application object, so the observer is removed here
        // to stop it reloading for, and holding, a destroyed activity.
        App_Application.getInstance().getAdaptiveDatabase().getInvalidationTracker().removeObserver(tableObserver);
        super.onDestroy();
    }

    private void setValue(TextView view, String text, boolean isDefault) {
        // For example, a changed speed shows its text followed by the ada_changed_mark string, in
        // bold; a preset value stays plain.
        view.setText(isDefault ? text : text + getString(R.string.ada_changed_mark));
        view.setTypeface(null, isDefault ? Typeface.NORMAL : Typeface.BOLD);
    }

    private void showMode(AdaptiveMode mode) {
        // Null means no mode is chosen, and the panel stays as it is.
        if (mode == null)
            return;
        editName.setText(mode.getName(this));
        int[] values = {mode.getAngle(), mode.getAcceleration(), mode.getSpeed(), mode.getTime(), mode.getDistance()};
        for (int i = 0; i < fields.length; i++)
            fields[i].setText(String.valueOf(values[i]));
        // The panel becomes visible only once a mode has been shown.
        editPanel.setVisibility(View.VISIBLE);
    }

    /** Writes the fields into the held mode and saves it; any empty or non-number field stops it. */
    private void save() {
        AdaptiveMode mode = viewModel.getModeData().getValue();
        if (mode == null)
            return;
        // All fields are parsed before any setter runs, so one bad field leaves the held mode
        // unchanged.
        int[] values = new int[fields.length];
        try {
            // trim lets values with surrounding spaces parse: "12 " becomes 12, while "" or "1.5"
            // throws.
            for (int i = 0; i < fields.length; i++)
                values[i] = Integer.parseInt(fields[i].getText().toString().trim());
        } catch (NumberFormatException e) {
            Logger.v(Tag, "Adaptive mode not saved: a field is empty or not a number.", false);
            Toast.makeText(this, R.string.ada_empty_field, Toast.LENGTH_SHORT).show();
            return;
        }
        mode.setAngle(values[0]);
        mode.setAcceleration(values[1]);
        mode.setSpeed(values[2]);
        mode.setTime(values[3]);
        mode.setDistance(values[4]);
        // The setters wrote into the object held by getModeData, which saveMode is then asked to
        // store.
        viewModel.saveMode();
    }
}
