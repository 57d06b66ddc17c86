/*
 * Builds one settings screen from the integer "mode" argument: onCreatePreferences inflates the
 * matching preference XML and runs only the init methods for that screen, and each init method
 * looks up its preferences by key and attaches click or change listeners. Changes flow through the
 * shared default SharedPreferences, either stored by the preference framework or written by
 * explicit commit calls, and several handlers broadcast package-local intents so a running tracker
 * service picks up the change. The activity result launchers, held as fields, chain multi-step
 * flows such as permission screen, then folder picker, then saving the chosen folder. Importing or
 * resetting settings first snapshots the connection parameters, so a changed secondary protocol
 * can offer to send, delete or keep its cached points before the activity is recreated.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.filemanager.FileActivity;
import com.app.realtimetracker.Activity_Instructions;
import com.app.realtimetracker.Activity_RealTimeTracker;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_Manager;
import com.app.realtimetracker.Service_Send;
import com.app.realtimetracker.StopService;
import com.app.realtimetracker.WidgetInfo;
import com.app.rtt.checkstate.CheckAppActivity;
import com.app.rtt.devadmin.DeviceAdminReceiverImpl;
import com.app.rtt.gcm.GCMIntentService;
import com.app.rtt.links.Activity_Link;
import com.app.rtt.permissions.Activity_Permissions_List;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.protocols.ConnectionParams;
import com.app.rtt.protocols.Gl200;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.Tk102;
import com.app.rtt.protocols.Wialon;
import com.app.rtt.settings.adaptive.AdaptiveHandler;
import com.app.rtt.settings.adaptive.AdaptiveModesActivity;
import com.app.rtt.settings.extrimchannels.ChannelsActivity;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The fragment is its own OnPreferenceChangeListener, but only for preferences whose init method
 * passes this; preferences given a lambda listener never reach onPreferenceChange, so a key's
 * branch there runs only if that key was registered with this.
 */
public class ModesSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

	private final String Tag = "ModesSettingsFragment";
	/**
	 * Screen selector read from the "mode" argument, 0 when absent; it chooses the XML and the
	 * init chain in onCreatePreferences and is passed to SettingsActivity.setTitile in onResume.
	 */
	private int mode = 0;

	/**
	 * TYPE_CACHE and TYPE_MAPSFORGE tell mapFolderLauncher which folder preference to write.
	 */
	private static final int TYPE_CACHE = 1;
	private static final int TYPE_MAPSFORGE = 2;

	/**
	 * Default SharedPreferences, assigned in onCreatePreferences; every init method and listener
	 * reads it, so none of them may run before that assignment.
	 */
	private SharedPreferences preferences;
	/**
	 * These are fields rather than locals because later listeners, launchers and
	 * setAdaptiveVisibility reach them; each stays null unless the init method of the current
	 * screen found its key in the inflated XML.
	 */
	private ListPreference sborType;
	private Preference adaptiveModes;
	private EditTextPreference updateTime, updateTimeEconom, toServerIntervalAll;
	private Preference appFolder, logPeriod, map_folder, mapforge_folder;
	private CheckBoxPreference logMode, devAdmin, foregroundServ, jobPreference, alarmPreference;
	/**
	 * Connection parameters captured just before an import or reset of settings is launched. By
	 * the time importSettingsLauncher, cacheAlertDialog and sendData run, the preferences already
	 * hold the imported values, so this snapshot is the only record of the previous secondary
	 * server, port, IMEI and protocol.
	 */
	private ConnectionParams old_parPrefs;
	private Preference queueSize, queueSize2;
	/**
	 * Written by whichever folder entry was clicked, or by its permission launcher, and read later
	 * by mapFolderLauncher; the two folder entries share one launcher, which has no other way to
	 * tell the requests apart, so this must be set before the picker opens.
	 */
	int map_folder_type = TYPE_CACHE;
	/**
	 * True while the alarm option is the selected scheduling choice; the job and alarm click
	 * listeners use it to decide whether a click switches modes or only restores the current
	 * checkbox state.
	 */
	private boolean alarmOld;
	/**
	 * Registered in initJob and only on Android 12 (S) and later; its callback rechecks
	 * CustomTools.isAlarmEnabled after the user comes back from the alarm settings screen.
	 */
	private ActivityResultLauncher<Intent> alarmLauncher;

	/**
	 * Reads the screen number, inflates its XML and wires only that screen's preferences. Modes 12
	 * and 13 have no XML of their own and fall to the default branch; mode 14 is reached from the
	 * job scheduler entry of screen 3 through SettingsActivity.startLoadActivity(14).
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			if (bundle.containsKey("mode")) {
				mode = bundle.getInt("mode");
			}
		}

		// Runs before any XML is inflated or any string is resolved in this method.
		Commons.initLocale(requireContext());

		// Example: mode 6 inflates ext_preferences and then runs the economy chain below; an
		// unknown value such as 99 gets modes_preferences but matches none of the if blocks, so
		// its entries get no listeners.
		switch (mode) {
			case 1:
				setPreferencesFromResource(R.xml.sos_preferences, rootKey);
				break;
			case 2:
				setPreferencesFromResource(R.xml.total_preferences, rootKey);
				break;
			case 3:
				setPreferencesFromResource(R.xml.stable_preferences, rootKey);
				break;
			case 4:
				setPreferencesFromResource(R.xml.share_preferences, rootKey);
				break;
			case 5:
				setPreferencesFromResource(R.xml.main_preferences, rootKey);
				break;
			case 6:
				setPreferencesFromResource(R.xml.ext_preferences, rootKey);
				break;
			case 7:
				setPreferencesFromResource(R.xml.remote_preferences, rootKey);
				break;
			case 8:
				setPreferencesFromResource(R.xml.views_preferences, rootKey);
				break;
			case 9:
				setPreferencesFromResource(R.xml.background_preferences, rootKey);
				break;
			case 10:
				setPreferencesFromResource(R.xml.android5_preferences, rootKey);
				break;
			case 11:
				setPreferencesFromResource(R.xml.map_settings, rootKey);
				break;
			case 14:
				setPreferencesFromResource(R.xml.job_settings_preferences, rootKey);
				break;
			default:
				setPreferencesFromResource(R.xml.modes_preferences, rootKey);
				break;
		}

		// Must come before the init calls below, since they read it both while wiring and inside
		// every listener they attach.
		preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

		// Each if block has to match the XML chosen by the switch: an init method whose keys are
		// missing from the inflated file finds null preferences and its guarded blocks are
		// skipped.
		if (mode == 0) {
			initMainFragment();
			initFileTrackMode();
		}

		if (mode == 5) {
			initSborInFullmode();
			initFullmodeSborType();
			initCustomSend();
			initAboutAdaptiveTrack();
		}

		if (mode == 6) {
			initSborInEcomode();
			initEcomodeSborType();
			initWaitIntervalEconom();
			initQueueSize();
			initQueueSize2();
		}

		if (mode == 1) {
			initCheckState();
			initSosSettings();
		}

		if (mode == 2) {
			initSettingsPassword();
			initSettingsExportImport();
			initBootupStart();
			initStopBtnTray();
			initAppFolder();
		}

		if (mode == 3) {
			initPermissions();
			initBackground();
			initDeviceAdminMode();
			initCheckApp();
			initJobScheduler();
			initLogMode();
		}

		if (mode == 14) {
			initJob();
		}

		if (mode == 4) {
			initLinks();
			initShareFriends();
		}

		if (mode == 7) {
			initServerControl();
			initSmsSettings();
		}

		if (mode == 8) {
			initWidgetsActivity();
			initScreensList();
			initNotify();
			initTrayNotification();
		}

		if (mode == 9) {
			initAndroid5();
			initApi23Settings();
			initAndroid7_8();
		}

		if (mode == 10) {
			initForeground();
		}

		if (mode == 11) {
			initMap();
		}

		// Modes 12 and 13 redirect: modes_preferences has already been inflated, then
		// SettingsActivity.startLoadActivity is called with screen 5 or 6 and false. A null
		// activity, as when the fragment is detached, skips the hand-over.
		if (mode == 12) {
			SettingsActivity settingsActivity = ((SettingsActivity) getActivity());
			if (settingsActivity != null) {
				settingsActivity.startLoadActivity(5, false);
			}
		}

		if (mode == 13) {
			SettingsActivity settingsActivity = ((SettingsActivity) getActivity());
			if (settingsActivity != null) {
				settingsActivity.startLoadActivity(6, false);
			}
		}

	}

	/**
	 * Runs when the import or reset screen returns, whatever its result code. If the snapshot's
	 * secondary server was enabled and the stored server2_protocol now differs, the old protocol's
	 * cache table is checked: a non-empty table opens cacheAlertDialog, an empty one is dropped
	 * and the activity recreated; every other case just recreates so all screens reload the new
	 * values. Example: old protocol 1 with four rows in "mt_60" and imported protocol 0 opens the
	 * dialog. Like every launcher field it is registered during construction, before the fragment
	 * is created, as registerForActivityResult requires.
	 */
	private final ActivityResultLauncher<Intent> importSettingsLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), result -> {
			if (old_parPrefs != null && old_parPrefs.getSecondaryProtocol() != preferences.getInt("server2_protocol", 0) && old_parPrefs.isSecondaryServerEnable()) {
				// Protocol number to cache table: 0 "wialon", 1 "mt_60", 2 "tk_102", 3 "gl_200".
				// The same mapping is repeated in initQueueSize2, cacheAlertDialog and sendData,
				// so a new protocol has to be added in each of these places.
				String baseTableName = "";
				if (old_parPrefs.getSecondaryProtocol() == 0) {
					baseTableName = "wialon";
				}
				if (old_parPrefs.getSecondaryProtocol() == 1) {
					baseTableName = "mt_60";
				}
				if (old_parPrefs.getSecondaryProtocol() == 2) {
					baseTableName = "tk_102";
				}
				if (old_parPrefs.getSecondaryProtocol() == 3) {
					baseTableName = "gl_200";
				}
				if (ProtocolCache.isTableExists(baseTableName)) {
					if (ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, baseTableName) != 0) {
						cacheAlertDialog(old_parPrefs.getSecondaryProtocol());
					} else {
						if (ProtocolCache.isTableExists(baseTableName)) {
							ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, baseTableName);
						}
						CustomTools.recreateActivityCompat(getActivity());
					}
				} else {
					CustomTools.recreateActivityCompat(getActivity());
				}
			} else {
				CustomTools.recreateActivityCompat(getActivity());
			}
		});

    /**
     * Wires the two map folder pickers and the map download entry. Both pickers end in
     * mapFolderLauncher and differ only in map_folder_type and the preference they start from;
     * without write permission each first goes through its own permission launcher, which reruns
     * the same picker logic once the permission is granted.
     */
    private void initMap() {

		map_folder = findPreference("pref_map_folder");

		if (map_folder != null) {
			try {
				map_folder.setSummary(preferences.getString("pref_map_folder", ""));

				map_folder.setOnPreferenceClickListener(preference -> {

					// Set before any launch, including the permission detour, so mapFolderLauncher
					// saves into pref_map_folder.
					map_folder_type = TYPE_CACHE;

					if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Intent perm = PermissionActivity.getIntent(requireActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
						mapFolderPermissionLauncher.launch(perm);
					} else {
						// On the newer storage API the system tree picker opens, positioned at the
						// stored app storage URI when there is one; on the older API the app's own
						// FileActivity starts at the saved folder or, when none is saved, at the
						// external storage root.
						if (FileUtils.isNewApiRequired()) {
							if (FileUtils.getAppStorage(requireContext()).length() == 0){
								FileUtils.openStorageFolder(requireActivity(), mapFolderLauncher);
							} else {
								FileUtils.openStorageFolder(requireActivity(), Uri.parse(FileUtils.getAppStorage(requireContext())),mapFolderLauncher);
							}
						} else {
							String folder;
							if (preferences.getString("pref_map_folder", "").length() != 0) {
								folder = preferences.getString("pref_map_folder", "");
							} else {
								File sdcard = Environment.getExternalStorageDirectory();
								folder = sdcard.getAbsolutePath();
							}

							FileActivity.start(requireActivity(), folder, mapFolderLauncher, false);
						}
					}
					return true;
				});
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e, false);
			}
		}

		mapforge_folder = findPreference("pref_mapsforge_folder");

		if (mapforge_folder != null) {
			try {
				// The summary falls back to getMapFolder when nothing is stored under
				// pref_mapsforge_folder, so it shows where downloads will actually go.
				mapforge_folder.setSummary(preferences.getString("pref_mapsforge_folder", getMapFolder()));

				mapforge_folder.setOnPreferenceClickListener(preference -> {

					// Same picker path as the entry above but tagged TYPE_MAPSFORGE, so the result
					// lands in pref_mapsforge_folder and mapforge_folder's summary.
					map_folder_type = TYPE_MAPSFORGE;

					if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Intent perm = PermissionActivity.getIntent(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
						mapsforgeFolderPermissionLauncher.launch(perm);
					} else {
						if (FileUtils.isNewApiRequired()) {
							if (FileUtils.getAppStorage(requireContext()).length() == 0){
								FileUtils.openStorageFolder(requireActivity(), mapFolderLauncher);
							} else {
								FileUtils.openStorageFolder(requireActivity(), Uri.parse(FileUtils.getAppStorage(requireContext())),mapFolderLauncher);
							}
						} else {
							String folder;
							if (preferences.getString("pref_mapsforge_folder", "").length() != 0) {
								folder = preferences.getString("pref_mapsforge_folder", "");
							} else {
								File sdcard = Environment.getExternalStorageDirectory();
								folder = sdcard.getAbsolutePath();
							}

							FileActivity.start(requireActivity(), folder, mapFolderLauncher, false);
						}
					}
					return true;
				});
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e, false);
			}
		}

		Preference mapsforgeDownload = findPreference("pref_mapsforge_download");

		if (mapsforgeDownload != null) {
			try {
				mapsforgeDownload.setOnPreferenceClickListener(preference -> {

					// Opens the in-app web screen on the fixed map download address and passes the
					// target folder as the "map_folder" extra, resolved the same way as the
					// summary; without write permission mapsforgeDownloadPermissionLauncher asks
					// first and then opens the same screen.
					if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Intent perm = PermissionActivity.getIntent(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
						mapsforgeDownloadPermissionLauncher.launch(perm);
					} else {
						Intent myIntent = new Intent(getContext(), Activity_Web.class);
						Uri intentData = Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/");

						myIntent.setData(intentData);
						myIntent.putExtra("map_folder", preferences.getString("pref_mapsforge_folder", getMapFolder()));
						startActivity(myIntent);
					}
					return true;
				});
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e, false);
			}
		}

    }

    /**
     * Resolves the folder for downloaded maps: the stored pref_mapsforge_folder if non-empty, else
     * app_folder, else the external storage root plus "/rtt". Example: pref_mapsforge_folder empty
     * and app_folder "/sdcard/track" gives "/sdcard/track"; both unset gives the storage root
     * followed by "/rtt".
     */
    private String getMapFolder() {
		String mapsforgeFolder = preferences.getString("pref_mapsforge_folder", "");
		if(mapsforgeFolder == null || mapsforgeFolder.equals("")) {
			mapsforgeFolder = preferences.getString("app_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/rtt");
		}
		return mapsforgeFolder;
	}

	/**
	 * Wires file logging, the log retention period and the send-log entry. Turning logging on
	 * passes through Commons.checkPolicy and then logStart, which may need a permission screen or
	 * a folder picker; since those finish later, the checkbox is reset first and set again by
	 * writeLogLauncher or appTreeLauncher when the flow completes. logMode is used directly, so
	 * the XML of this screen must contain pref_log_mode.
	 */
	private void initLogMode() {

		logMode = findPreference("pref_log_mode");

		try {

			// A box left on from an earlier run is cleared when write permission is missing, so
			// the screen does not show logging as active when files cannot be written.
			if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				logMode.setChecked(false);
			}

			logMode.setOnPreferenceChangeListener((preference, newValue) -> {

				// checkPolicy may launch policyLauncher instead, and logStart runs only when it
				// returns true. Returning true lets the framework store the new checked state,
				// which logStart may undo with its delayed reset.
				if (Commons.checkPolicy(this, policyLauncher)) {
					logStart(newValue, null);
				}

				return true;
			});

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		logPeriod = findPreference("pref_delete_log_period");

		if (logPeriod != null) {

			// The period is an int under pref_log_period, 7 by default; this entry stores nothing
			// itself and only shows the number as its summary.
			logPeriod.setSummary(String.valueOf(preferences.getInt("pref_log_period", 7)));

			// Shows a numeric input dialog whose result is written as an int with putInt, not as a
			// string like an EditTextPreference value.
			logPeriod.setOnPreferenceClickListener(preference -> {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.pref_period_log_title);

				final EditText interval = new EditText(getContext());
				interval.setText(String.valueOf(preferences.getInt("pref_log_period", 7)));
				interval.setInputType(InputType.TYPE_CLASS_NUMBER);

				RelativeLayout relativeLayout = new RelativeLayout(getContext());
				relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Pixel margins around the input field inside the wrapping layout.
				lp.setMargins(50, 30, 50, 4);
				interval.setLayoutParams(lp);
				relativeLayout.addView(interval);

				builder.setView(relativeLayout);
				builder.setPositiveButton(getString(com.app.lgtregistration.R.string.ok), (dialog, which) -> {
					// Empty input changes nothing. A value below 1 shows a warning but is still
					// stored, clamped to 1: entering 0 stores and shows 1. A number too large for
					// int throws NumberFormatException and nothing is stored. With write
					// permission the old logs are pruned at once under the new period.
					if (!TextUtils.isEmpty(interval.getText())) {
						try {
							int period = Integer.parseInt(interval.getText().toString());
							if (period < 1) {
								CustomTools.ShowToast(getContext(), getString(R.string.period_value_error));
							}
							preferences.edit().putInt("pref_log_period", Math.max(period, 1)).commit();
							logPeriod.setSummary(String.valueOf(Math.max(period, 1)));
							if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								deleteLogs();
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				});
				builder.setNegativeButton(getString(com.lgt.updater.R.string.cancel), (dialog, which) -> {
				});

				// AlertDialog.Builder.setOnDismissListener exists only from API 17. On dismiss the
				// keyboard, forced open right after show, is toggled again so it does not stay up
				// once the dialog is gone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					builder.setOnDismissListener(dialog -> {
						try {
							InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}

				builder.show();
				interval.requestFocus();

				// Forces the keyboard open for the freshly focused field right after the dialog
				// appears.
				try {
					InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} catch (Exception e1) {
					e1.printStackTrace();
				}


				return true;
			});
		}

		// Opens the Log subfolder of the app folder in FileActivity so logs can be picked for
		// sending.
		Preference btnSend = findPreference("pref_send_log");
		if (btnSend != null) {
			btnSend.setOnPreferenceClickListener(preference -> {
				// On the newer storage API a true result from setAppFoldersDialog defers sending.
				// logSendLauncher calls logSend once a folder tree has been saved.
				if (FileUtils.isNewApiRequired() && CustomTools.setAppFoldersDialog(requireActivity(), "app_folder_tree",
						getString(R.string.api31_app_folder_message), com.lgt.updater.R.style.Theme_AppCompat_Dialog, com.lgt.updater.R.color.colorScreenSubCard,
						null, logSendLauncher, null)) {
						return false;
				}
				logSend();
				return true;
			});
		}

	}

	/**
	 * Receives the tree chosen in the dialog from setAppFoldersDialog. Only an OK result with data
	 * is handled: the tree is saved under app_folder_tree and logSend runs only if saving worked;
	 * a failed save shows param_save_error instead.
	 */
	ActivityResultLauncher < Intent > logSendLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		activityResult -> {
			if(activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
				Uri treeUri = activityResult.getData().getData();
				if (!FileUtils.writeStorageFolder(requireContext(), treeUri, "app_folder_tree")) {
					CustomTools.ShowToast(requireActivity(), getString(R.string.param_save_error));
				} else {
					logSend();
				}
			}
		});

		/**
		 * Builds the log folder path from app_folder and opens it in FileActivity with the extra
		 * true flag; the result returns through folderLauncher, the same callback as the app
		 * folder picker.
		 */
		private void logSend() {
			String folder = preferences.getString("app_folder", "");
			// On the newer storage API the Log directory is created inside the saved tree through
			// DocumentFile, while the string path passed on is app_folder plus "/Log" in every
			// case. Example: app_folder "/storage/emulated/0/rtt" gives
			// "/storage/emulated/0/rtt/Log".
			if (FileUtils.isNewApiRequired()) {
				String folderUri = preferences.getString("app_folder_tree", "");
				if (!folderUri.isEmpty()) {
					DocumentFile document = DocumentFile.fromTreeUri(requireContext(), Uri.parse(folderUri));
					if (document != null && document.findFile("Log") == null) {
						document.createDirectory("Log");
					}
				}
				folder += File.separator + "Log";
			} else {
				// With an empty app_folder the path stays empty and FileActivity gets "" as its
				// start folder; with a folder that cannot be created it gets app_folder without
				// "/Log".
				if (!folder.isEmpty()) {
					File file = new File(folder);
					// On the older API "/Log" is appended when the app folder exists or mkdir
					// created it here, and the Log folder is created if missing.
					if (file.exists() || file.mkdir()) {
						folder = folder + File.separator + "Log";
						File logDir = new File(folder);
						if (!logDir.exists() && !logDir.mkdir())
							Logger.v(Tag, "Error of creating folder " + logDir.getAbsolutePath(), true);
					}
				}
			}
			FileActivity.start(requireActivity(), folder, folderLauncher, false, true);
		}

    /**
     * Applies a logging toggle. With write permission and no folder dialog needed it sets Logger
     * file logging to newValue, sets the log tree on Android 11 (R) and later when a URI is given,
     * and prunes old logs when turning on. If setAppFoldersDialog shows a dialog, the box is reset
     * and appTreeLauncher finishes the job; without permission the box is reset, the permission
     * screen opens and writeLogLauncher continues.
     */
    private void logStart(Object newValue, Uri treeUri) {
		if (CustomTools.check_permission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (!CustomTools.setAppFoldersDialog(requireActivity(), "app_folder_tree", getString(R.string.api31_app_folder_message),
					com.lgt.updater.R.style.Theme_AppCompat_Dialog, com.lgt.updater.R.color.colorScreenSubCard, null, appTreeLauncher, null)) {
				// newValue must be a Boolean: callers pass either the checkbox's new value or the
				// literal true.
				boolean val = (boolean) newValue;
				if (treeUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Logger.setLogFolder(treeUri);
				}
				Logger.setFileLogging(val);
				if (val) {
					deleteLogs();
				}
			} else {
				// The 300 ms delay lets the reset run after the change listener has returned true
				// and the framework has stored the checked state; a setChecked(false) inside the
				// listener would be overwritten by it.
				new Handler().postDelayed(() -> logMode.setChecked(false), 300);
			}
		} else {
			new Handler().postDelayed(() -> {
				logMode.setChecked(false);
				Intent perm = PermissionActivity.getIntent(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
				writeLogLauncher.launch(perm);
			}, 300);
		}
    }

	/**
	 * Prunes old log files under Logger.getFilePath(), or under the external storage root when the
	 * logger has no path; which files go is decided by Logger.deleteOldLogs.
	 */
	private void deleteLogs() {
		String path = Logger.getFilePath();
		if(path == null || path.equals("")) {
			File sdcard = Environment.getExternalStorageDirectory();
			path = sdcard.getAbsolutePath();
		}
		Logger.deleteOldLogs(path);	}

	/**
	 * Brings the pref_devadmin checkbox and its stored value in line with the real device admin
	 * state each time the screen is built, since admin rights can change outside this screen. A
	 * click requests admin through the system screen when inactive, with adminLauncher reporting
	 * the result, or removes it directly when active.
	 */
	private void initDeviceAdminMode() {

		devAdmin = findPreference("pref_devadmin");
		if (devAdmin != null) {
			try {
				DevicePolicyManager devicePolicyManager = (DevicePolicyManager) requireActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName cn = new ComponentName(requireActivity(), DeviceAdminReceiverImpl.class);

				if (!devicePolicyManager.isAdminActive(cn)) {
					devAdmin.setChecked(false);
					preferences.edit().putBoolean("pref_devadmin", false).commit();
				} else {
					devAdmin.setChecked(true);
					preferences.edit().putBoolean("pref_devadmin", true).commit();
				}

				// A click listener rather than a change listener is used, so the box shows the
				// outcome and not the toggle: after the system screen adminLauncher sets it from
				// the result code, and on removal it is cleared here.
				devAdmin.setOnPreferenceClickListener(preference -> {
					DevicePolicyManager dpm = (DevicePolicyManager) requireActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
					ComponentName componentName = new ComponentName(requireActivity(), DeviceAdminReceiverImpl.class);
					boolean active = dpm.isAdminActive(componentName);
					if (!active) {
						Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
						intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.pref_devadmin_hint));

						adminLauncher.launch(intent);

					} else {
						// do work to remove admin as active
						dpm.removeActiveAdmin(componentName);
						devAdmin.setChecked(false);
					}
					return true;
				});
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e, false);
			}
		}
	}

	/**
	 * The permissions entry opens the list of the app's permissions.
	 */
	private void initPermissions() {
		// Opens Activity_Permissions_List restricted to this package.
		Preference btnPermissions = findPreference("pref_permissions");
		if (btnPermissions != null) {
			try {
				btnPermissions.setOnPreferenceClickListener(preference -> {
					Intent i = new Intent(getActivity(), Activity_Permissions_List.class);
					i.setPackage(requireContext().getPackageName());
					startActivity(i);
					return true;
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	private void initCheckApp() {
		// Opens CheckAppActivity on click; nothing is stored.
		Preference btnCheck = findPreference("pref_check_app");
		if (btnCheck != null) {
			try {
				btnCheck.setOnPreferenceClickListener(preference -> {
					startActivity(new Intent(getActivity(), CheckAppActivity.class));
					return true;
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wires the job screen (mode 14). pref_job and pref_alarm act as two exclusive choices tracked
	 * by alarmOld, and every switch restarts a running tracker through restartService;
	 * pref_timer_mode restarts on each change. job_settings_preferences must contain pref_job and
	 * pref_alarm, since both are used directly.
	 */
	private void initJob() {
		jobPreference = findPreference("pref_job");
		alarmPreference = findPreference("pref_alarm");
		CheckBoxPreference timer = findPreference("pref_timer_mode");
		if (timer != null) {
			timer.setOnPreferenceChangeListener((preference, newValue) -> {
				restartService();
				return true;
			});
		}
		// Seeded from the stored alarm box, so the first click is judged against the persisted
		// choice.
		alarmOld = alarmPreference.isChecked();
		// Example: alarm is clicked while exact alarms are not permitted;
		// Commons.startAlarmActivity opens the system screen, and on return this callback selects
		// alarm and clears job if CustomTools.isAlarmEnabled now reports true, otherwise unchecks
		// alarm and shows alarm_check_error.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			alarmLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), result -> {
					if (CustomTools.isAlarmEnabled(requireContext())) {
						alarmPreference.setChecked(true);
						jobPreference.setChecked(false);
						alarmOld = true;
						restartService();
					} else {
						alarmPreference.setChecked(false);
						CustomTools.ShowToast(requireContext(), getString(R.string.alarm_check_error));
					}
				});
		}
		// Below Android 5.0 (Lollipop) the job option is forced off and hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			jobPreference.setChecked(false);
			jobPreference.setVisible(false);
		} else {
			// The box has already toggled when this runs. With alarm active the warning dialog
			// decides the final state; otherwise job is set checked again, so a click cannot turn
			// job off directly.
			jobPreference.setOnPreferenceClickListener(preference -> {
				if (alarmOld) {
					showJobWarinig();
				} else {
					jobPreference.setChecked(true);
				}
				return true;
			});
		}
		// Clicking the current alarm choice re-checks it, undoing the toggle, so alarm can only be
		// left by choosing job. Choosing alarm clears job and restarts, or detours through the
		// alarm settings screen when CustomTools.isAlarmEnabled reports false.
		alarmPreference.setOnPreferenceClickListener(preference -> {
			if (!alarmOld) {
				if (CustomTools.isAlarmEnabled(requireContext())) {
					alarmPreference.setChecked(true);
					jobPreference.setChecked(false);
					alarmOld = true;
					restartService();
				} else {
					Commons.startAlarmActivity(requireContext(), "ModesSettingsFragment", alarmLauncher);
				}
			} else {
				alarmPreference.setChecked(true);
			}
			return true;
		});
	}

	/**
	 * Restarts the tracker only when Service_start_type is non-zero: it stops through
	 * Commons.StopTracker and schedules a new start with Commons.startPostDelayd and a delay
	 * argument of 10, so the changed scheduling choice is used. With 0 stored nothing is touched.
	 */
	private void restartService() {
		if (preferences.getInt("Service_start_type", 0) != 0) {
			Logger.i(Tag, "Recheck JobSchedule settings. Restart running service.", true);
			Commons.StopTracker(getContext(), true, Tag, "0");
			Commons.startPostDelayd(requireContext(), Tag, 10, "0");
		}
	}

	private void initJobScheduler() {

		// Opens the job settings screen, mode 14, through SettingsActivity.
		Preference pref = findPreference("custom_sbor_job_type");
		if (pref != null) {
			pref.setOnPreferenceClickListener(preference -> {
				((SettingsActivity) requireActivity()).startLoadActivity(14);
				return true;
			});
		}
	}

	/**
	 * Confirms switching from alarm to job. Enable clears alarm, checks job, sets alarmOld false
	 * and restarts; Disable unchecks job, re-checks alarm and keeps alarmOld true; cancelling only
	 * unchecks job and leaves alarm as it was.
	 */
	private void showJobWarinig() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.pref_tariff_info_title));
		builder.setMessage(getString(R.string.job_warning_message));

		builder.setOnCancelListener(dialogInterface -> {
			CheckBoxPreference job = findPreference("pref_job");
            if (job != null) {
                job.setChecked(false);
            }
        });

		builder.setPositiveButton(getString(R.string.enable_btn), (dialog, id) -> {
			CheckBoxPreference job = findPreference("pref_job");
			if(alarmPreference != null) {
				alarmPreference.setChecked(false);
			}
			if (job != null) {
				job.setChecked(true);
			}
			alarmOld = false;
			restartService();
		});

		builder.setNegativeButton(getString(R.string.disable_btn), (dialog, id) -> {
			CheckBoxPreference job = findPreference("pref_job");
			if (job != null) {
				job.setChecked(false);
			}
			if(alarmPreference != null) {
				alarmPreference.setChecked(true);
			}
			alarmOld = true;
		});
		builder.show();
	}

    /**
     * Marks the two OS info entries: the one matching the running version gets my_version_os
     * prepended to its summary, the other has title and summary recolored with a fixed color span.
     * Example: on API 25 pref_a7_info gets the prefix and pref_a8_info is recolored; on API 28 the
     * reverse. Each opens its own asset page in Activity_Instructions.
     */
    private void initAndroid7_8() {
		Preference info_a7 = findPreference("pref_a7_info");
		if (info_a7 != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				info_a7.setSummary(getString(R.string.my_version_os) + "\n\n" + info_a7.getSummary());
			} else {
				SpannableString spannableString = new SpannableString(info_a7.getTitle());
				spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString.length(), 0);
				info_a7.setTitle(spannableString);
				SpannableString spannableString2 = new SpannableString(info_a7.getSummary() + " ");
				spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString2.length(), 0);
				info_a7.setSummary(spannableString2);
			}

			try {
				info_a7.setOnPreferenceClickListener(preference -> {
					Intent intstrA7 = new Intent(getActivity(), Activity_Instructions.class);
					intstrA7.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a7_file));
					intstrA7.setPackage(requireContext().getPackageName());
					startActivity(intstrA7);
					return true;
				});
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e, true);
			}
		}

		Preference info_a8 = findPreference("pref_a8_info");
		if (info_a8 != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				SpannableString spannableString = new SpannableString(info_a8.getTitle());
				spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString.length(), 0);
				info_a8.setTitle(spannableString);
				SpannableString spannableString2 = new SpannableString(info_a8.getSummary() + " ");
				spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString2.length(), 0);
				info_a8.setSummary(spannableString2);
			} else {
				info_a8.setSummary(getString(R.string.my_version_os) + "\n\n" + info_a8.getSummary());
			}

			try {
				info_a8.setOnPreferenceClickListener(preference -> {
					Intent intstrA8 = new Intent(getActivity(), Activity_Instructions.class);
					intstrA8.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a8_file));
					intstrA8.setPackage(requireContext().getPackageName());
					startActivity(intstrA8);
					return true;
				});
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e, true);
			}
		}
	}

	/**
	 * On Android 6.0 (M) and later the entry is recolored and its summary replaced with
	 * pref_api5_summary; below M the version prefix is added. A click loads screen 10, where
	 * initForeground runs.
	 */
	private void initAndroid5() {

		Preference btnApi5 = findPreference("pref_api5");
		if (btnApi5 != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				SpannableString spannableString = new SpannableString(btnApi5.getTitle());
				spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString.length(), 0);
				btnApi5.setTitle(spannableString);
				SpannableString spannableString2 = new SpannableString(getString(R.string.pref_api5_summary) + " ");
				spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString2.length(), 0);
				btnApi5.setSummary(spannableString2);

			} else {
				btnApi5.setSummary(getString(R.string.my_version_os) + "\n\n" + btnApi5.getSummary());
			}
			btnApi5.setOnPreferenceClickListener(preference -> {
				SettingsActivity settingsActivity = ((SettingsActivity) getActivity());
				if (settingsActivity != null) {
					settingsActivity.startLoadActivity(10);
				}
				return true;
			});
		}

	}

	/**
	 * A click loads screen 9, whose init chain covers the Android 5, API 23 and Android 7/8
	 * entries.
	 */
	private void initBackground() {

		Preference btnBackground = findPreference("pref_background");
		if (btnBackground != null) {
			btnBackground.setOnPreferenceClickListener(preference -> {
				SettingsActivity settingsActivity = ((SettingsActivity) getActivity());
				if (settingsActivity != null) {
					settingsActivity.startLoadActivity(9);
				}
				return true;
			});
		}

	}

	/**
	 * Sets the SettingsActivity title for this mode every time the fragment resumes, including
	 * when the user returns from a deeper screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SettingsActivity settingsActivity = (SettingsActivity) getActivity();
		if (settingsActivity != null) {
			settingsActivity.setTitile(mode);
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Top-level screen (mode 0): the two entries load screens 5 and 6 through SettingsActivity.
	 */
	private void initMainFragment() {

		Preference btnMain = findPreference("pref_main_mode");
		Preference btnExt = findPreference("pref_ext_mode");

		if (btnMain != null) {
			btnMain.setOnPreferenceClickListener(preference -> {
				SettingsActivity settingsActivity = ((SettingsActivity) getActivity());
				if (settingsActivity != null) {
					settingsActivity.startLoadActivity(5);
				}
				return true;
			});
		}

		if (btnExt != null) {
			btnExt.setOnPreferenceClickListener(preference -> {
				SettingsActivity settingsActivity = ((SettingsActivity) getActivity());
				if (settingsActivity != null) {
					settingsActivity.startLoadActivity(6);
				}
				return true;
			});
		}

	}

	/**
	 * Shared listener for preferences registered with this. The switch first copies newValue into
	 * the summary for each key not listed, which requires such values to be strings; listed keys
	 * keep their summary or set it in their own branch. Returning true lets the framework store
	 * newValue after this method, so a branch that wants a different stored value must write it
	 * later, as the delayed write below does.
	 */
	@Override
	public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {

		switch (preference.getKey()) {
			case "pref_passwd":
			case "pref_autostart_new":
			case "send_interval_econom":
			case "pref_enable_sms":
			case "pref_notification":
			case "custom_send_all":
			case "pref_log_mode":
			case "notgps_alert":
			case "custom_sbor_type":
			case "econom_sbor_type":
			case "pref_widgets":
			case "pref_devadmin":
			case "is_foreground":
				break;
			default:
				preference.setSummary((CharSequence) newValue);
		}

		// Any change to pref_passwd writes pwd_enabled false.
		if (preference.getKey().equals("pref_passwd")) {
			preferences.edit().putBoolean("pwd_enabled", false).commit();
		}

		if (preference.getKey().equals("pref_autostart")) {
			boolean val = Boolean.parseBoolean(newValue.toString());
			preferences.edit().putBoolean("pref_autostart", val).commit();
		}

		// Interval later handed to setNewSendValue; it starts at "40" and the branches below
		// replace it.
		String timeInAdaptive = "40";
		// The economy interval must be at least 120. A smaller number shows a toast and the
		// summary "310", while the typed value is still stored; the click listener from
		// initSborInEcomode rewrites it to "310" on the next click. Example: 60 is stored and 310
		// is shown.
		if (preference.getKey().equals("send_interval_econom")) {
			if (!newValue.toString().equals("")) {
				try {
					if (Integer.parseInt(newValue.toString()) < 120) {
						CustomTools.ShowToast(getContext(), getString(R.string.pref_econom_time_incorrect));
						preference.setSummary("310");
					} else {
						preference.setSummary((CharSequence) newValue);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				preference.setSummary((CharSequence) newValue);
			}

		}

		// Collect interval of the full mode. With adaptive mode on, values below 40 are raised to
		// 40 and showAdaptiveWarinig writes 40 again from its buttons, because the framework
		// stores the typed value once this listener returns. Without adaptive mode the valid range
		// is 1 to 119, and anything outside becomes "10".
		if (preference.getKey().equals("send_interval_custom")) {

			if (!newValue.toString().equals("")) {
				try {
					int time = Integer.parseInt(newValue.toString());

					if (new AdaptiveHandler(requireContext()).isAdaptiveModeEnabled()) {
						if (time < 40) {
							updateTime.setSummary("40");
							updateTime.setText("40");
							preference.setSummary("40");
							showAdaptiveWarinig();
						} else {
							timeInAdaptive = "10";
						}

					} else {

						if (time > 119) {
							CustomTools.ShowToast(getContext(), getString(R.string.pref_custom_time_incorrect_more));
							preference.setSummary("10");
							timeInAdaptive = "10";
						} else {
							if (time < 1) {
								CustomTools.ShowToast(getContext(), getString(R.string.pref_custom_time_incorrect_less));
								preference.setSummary("10");
								timeInAdaptive = "10";
							} else {
								preference.setSummary((CharSequence) newValue);
								timeInAdaptive = newValue.toString();
							}
						}

						// Written 100 ms later so it lands after the framework has stored
						// newValue; the stored string and the dialog text both end up as s.
						// Example: typing 300 lets the framework store "300", then "10" replaces
						// it.
						final String s = timeInAdaptive;
						Handler handler = new Handler();
						handler.postDelayed(() -> {
							preferences.edit().putString("send_interval_custom", s).commit();
							updateTime.setText(s);
						}, 100);

						// Intervals under 10 on tarif_type 0 or 2 show an information dialog for
						// users that are not hosting users; the value itself is kept.
						if (time < 10) {
							if (!Commons.isHostingUser(getContext())) {
								int value = preferences.getInt("tarif_type", 0);
								if (value == 2 || value == 0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(getString(R.string.alert_min_time_title));
									builder.setMessage(getString(R.string.alert_min_time_text));

									builder.setPositiveButton(getString(com.app.lgtregistration.R.string.ok), (dialog, id) -> dialog.dismiss());

									builder.show();
								}
							}
						}
					}

					// With custom_send_all on, setNewSendValue may raise custom_send_time_all to
					// the minimum Commons.GetMinSendTime derives from the new interval.
					if (preferences.getBoolean("custom_send_all", false)) {
						setNewSendValue(timeInAdaptive);
					}

				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				preference.setSummary((CharSequence) newValue);
			}
		}

		// A positive result from Commons.GetMinSendTime marks the value as too small: a toast
		// appears and the summary shows that minimum, while the typed value is stored unchanged
		// until the click listener from initCustomSend replaces it on the next click.
		if (preference.getKey().equals("custom_send_time_all")) {

			if (!newValue.toString().equals("")) {
				try {
					int min = Commons.GetMinSendTime(newValue.toString(), 4, preferences);
					if (min > 0) {
						CustomTools.ShowToast(getContext(), getString(R.string.pref_send_time_incorrect));
						preference.setSummary(String.valueOf(min));
					} else {
						preference.setSummary((CharSequence) newValue);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				preference.setSummary((CharSequence) newValue);
			}

		}

		// Turning custom_send_all on applies the current send_interval_custom at once, default
		// "1"; turning it off changes nothing.
		if (preference.getKey().equals("custom_send_all")) {
			boolean custom = (boolean)newValue;
			if (custom) {
				String time = preferences.getString("send_interval_custom", String.valueOf(1));
				setNewSendValue(time);
			}

		}

		// Notification toggle. Off cancels the tray notification with id 100005. For tracker type
		// 4 both directions send show_notification_intent so the service redraws its own
		// notification. On with types 1 to 3 posts the notification here: yellow with
		// notification_gps_wait while Service_OneTimeGps runs, grey with notification_gps_sleep
		// otherwise, each with StopService as its stop action.
		if (preference.getKey().equals("pref_notification")) {

			boolean notification = Boolean.parseBoolean(newValue.toString());

			NotificationManager notificationManager = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);

			if (!notification) {
				notificationManager.cancel(100005);
				int tracker_type = -1;
				try {
					tracker_type = preferences.getInt("Service_start_type", 0);
				} catch (NumberFormatException ex) {
					Logger.e(Tag, "", ex, true);
				}
				if (tracker_type == 4) {
					Intent intent = new Intent();
					intent.setAction("show_notification_intent");
					intent.setPackage(requireContext().getPackageName());
					requireActivity().sendBroadcast(intent);
				}
			} else {
				int tracker_type = -1;
				try {
					tracker_type = preferences.getInt("Service_start_type", 0);
				} catch (NumberFormatException ex) {
					Logger.e(Tag, "", ex, true);
				}
				if (tracker_type == 4) {
					Intent intent = new Intent();
					intent.setAction("show_notification_intent");
					intent.setPackage(requireContext().getPackageName());
					requireActivity().sendBroadcast(intent);
				} else if (tracker_type == 2 || tracker_type == 3 || tracker_type == 1) {
					Intent stopTracker = new Intent(getContext(), StopService.class);
					stopTracker.setPackage(requireContext().getPackageName());
					if (Service_Manager.isServiceRunning(requireContext(), requireActivity().getPackageName(), "com.app.realtimetracker.Service_OneTimeGps")) {
						CustomTools.ShowNotification(
								requireContext(),
							new Intent(requireContext(), SettingsActivity.class).setPackage(requireContext().getPackageName()),
							notificationManager,
							R.drawable.gps_indicator_yellow,
							R.drawable.gps_indicator_large_yellow,
							getText(R.string.mode_onetime).toString(),
							getText(R.string.notification_gps_wait).toString(),
							100005,
							false,
							true,
							stopTracker);
					} else {
						CustomTools.ShowNotification(
								requireContext(),
							new Intent(requireContext(), SettingsActivity.class).setPackage(requireContext().getPackageName()),
							notificationManager,
							R.drawable.gps_indicator_grey,
							R.drawable.gps_indicator_large_grey,
							getText(R.string.mode_onetime).toString(),
							getText(R.string.notification_gps_sleep).toString(),
							100005,
							false,
							true,
							stopTracker);
					}

				}
			}
		}

		// Reached only when pref_log_mode uses this listener; initLogMode installs its own lambda
		// instead, which also handles permission and folders.
		if (preference.getKey().equals("pref_log_mode")) {
			boolean logmode = Boolean.parseBoolean(newValue.toString());

			Logger.setFileLogging(logmode);
		}

		// Summary through translateSborType; values other than 0 and 1 give an empty summary.
		if (preference.getKey().equals("custom_sbor_type")) {
			try {
				CharSequence summary = translateSborType(Integer.parseInt(newValue.toString()));
				preference.setSummary(summary);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (preference.getKey().equals("econom_sbor_type")) {
			try {
				CharSequence summary = translateSborType(Integer.parseInt(newValue.toString()));
				preference.setSummary(summary);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (preference.getKey().equals("pref_autostart_new")) {
			CharSequence summary = translateAutostart(Integer.parseInt(newValue.toString()));
			preference.setSummary(summary);
		}

		// For tracker type 4 the running service first gets foreground_mode_intent carrying the
		// new flag as "new_value", then show_notification_intent; for other types only the stored
		// value changes.
		if (preference.getKey().equals("is_foreground")) {
			int tracker_type = -1;
			boolean isForeground = Boolean.parseBoolean(newValue.toString());
			try {
				tracker_type = preferences.getInt("Service_start_type", 0);
			} catch (NumberFormatException ex) {
				Logger.e(Tag, "", ex, true);
			}
			if (tracker_type == 4) {
				Intent intent = new Intent();
				intent.setAction("foreground_mode_intent");
				intent.putExtra("new_value", isForeground);
				intent.setPackage(requireContext().getPackageName());
				requireActivity().sendBroadcast(intent);

				intent = new Intent();
				intent.setAction("show_notification_intent");
				intent.setPackage(requireContext().getPackageName());
				requireActivity().sendBroadcast(intent);
			}
		}

		return true;
	}

	/**
	 * Wires the collect-type list and the interval entry of the full mode. The list value is an
	 * index into cont_sbor_type: 0 shows the adaptive modes entry and hides the interval, 1 the
	 * reverse. Example: stored "1" gives the second array entry as summary, shows
	 * send_interval_custom and hides pref_adaptive_modes.
	 */
	private void initSborInFullmode() {

		sborType = findPreference("pref_sbor_type");

		if (sborType != null) {

			int position = -1;
			if (sborType.getValue() != null)
				position = Integer.parseInt(sborType.getValue());

			sborType.setOnPreferenceChangeListener((preference, newValue) -> {
                int tmp_position = Integer.parseInt((String) newValue);
                setAdaptiveVisibility(tmp_position);

                sborType.setSummary(getResources().getStringArray(R.array.cont_sbor_type)[tmp_position]);
                return true;
            });

			adaptiveModes = findPreference("pref_adaptive_modes");

			updateTime = findPreference("send_interval_custom");

			// The initial summary and visibility are applied only when send_interval_custom
			// exists; adaptiveModes is used directly here, so pref_adaptive_modes must be in the
			// same XML.
			if (updateTime != null) {
				if (position != -1) {
					sborType.setSummary(getResources().getStringArray(R.array.cont_sbor_type)[position]);
					setAdaptiveVisibility(position);
				}

				adaptiveModes.setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(requireContext(), AdaptiveModesActivity.class);
                    modesLauncher.launch(intent);
                    return true;
                });

				try {
					updateTime.setSummary(updateTime.getText());
					updateTime.setOnPreferenceChangeListener(this);
					// Each click resets a stored interval outside 1 to 119 to 10, matching the
					// non-adaptive range in onPreferenceChange; the 40 forced in adaptive mode
					// lies inside that range and stays.
					updateTime.setOnPreferenceClickListener(preference -> {
                        String time = preferences.getString("send_interval_custom", String.valueOf(1));
                        if (!time.equals("")) {
                            try {
                                int timeVal = Integer.parseInt(time);
                                if (timeVal > 119 || timeVal < 1) {
                                    updateTime.setText(String.valueOf(10));
                                }
                            } catch (NumberFormatException e1) {
                                e1.printStackTrace();
                            }
                        }

                        return true;
                    });

				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only indexes 0 and 1 change visibility; any other index leaves both entries as they are.
	 */
	private void setAdaptiveVisibility(int tmp_position) {
		if (tmp_position == 0) { //adaptive
			if (updateTime != null) {
				updateTime.setVisible(false);
			}
			if (adaptiveModes != null) {
				adaptiveModes.setVisible(true);
			}
		} else if (tmp_position == 1) { //simple
			if (updateTime != null) {
				updateTime.setVisible(true);
			}
			if (adaptiveModes != null) {
				adaptiveModes.setVisible(false);
			}
		}
	}


	/**
	 * Launches AdaptiveModesActivity; the returned result is not used.
	 */
	private final ActivityResultLauncher < Intent > modesLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		activityResult -> {
		}
	);

	/**
	 * Summary for custom_sbor_type comes from the stored string, default "2"; translateSborType
	 * maps only 0 and 1, so "2" gives an empty summary. Its own lambda listener bypasses
	 * onPreferenceChange.
	 */
	private void initFullmodeSborType() {
		ListPreference pref = findPreference("custom_sbor_type");
		if (pref != null) {
			try {
				CharSequence summary = translateSborType(Integer.parseInt(preferences.getString("custom_sbor_type", "2")));

				pref.setSummary(summary);

				pref.setOnPreferenceChangeListener((preference, newValue) -> {
					preference.setSummary(translateSborType(Integer.parseInt(String.valueOf(newValue))));
					return true;
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps 0 and 1 to the first two entries of sbor_type and returns "" for any other value; the
	 * catch covers an array shorter than two.
	 */
	private String translateSborType(int val) {
		String[] entries = getResources().getStringArray(R.array.sbor_type);
		String summary = "";
		try {
			if (val == 0) {
				summary = entries[0];
			} else if (val == 1) {
				summary = entries[1];
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return summary;
	}

	/**
	 * custom_send_all and custom_send_time_all both go to onPreferenceChange. A click on the send
	 * time entry rewrites its text to the GetMinSendTime minimum when the stored value is below
	 * it, or to the stored value itself; the stored default is "0".
	 */
	private void initCustomSend() {

		CheckBoxPreference sendAll = findPreference("custom_send_all");
		if (sendAll != null) {
			try {
				sendAll.setOnPreferenceChangeListener(this);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		toServerIntervalAll = findPreference("custom_send_time_all");

		if (toServerIntervalAll != null) {
			try {
				toServerIntervalAll.setSummary(toServerIntervalAll.getText());
				toServerIntervalAll.setOnPreferenceChangeListener(this);

				toServerIntervalAll.setOnPreferenceClickListener(preference -> {

					String time = preferences.getString("custom_send_time_all", "0");
					int minTime = Commons.GetMinSendTime(time, 4, preferences);
					if (minTime > 0) {
						toServerIntervalAll.setText(String.valueOf(minTime));
					} else {
						toServerIntervalAll.setText(time);
					}

					return true;
				});

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * From Android 6.0 (M) the foreground option is forced off, recolored and, on each click,
	 * unchecked again after a warning naming the OS release; below M its changes go to
	 * onPreferenceChange, which forwards them to a type 4 tracker.
	 */
	private void initForeground() {

		foregroundServ = findPreference("is_foreground");
		if (foregroundServ != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				foregroundServ.setChecked(false);

				SpannableString spannableString = new SpannableString(foregroundServ.getTitle());
				spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString.length(), 0);
				foregroundServ.setTitle(spannableString);

				SpannableString spannableString2 = new SpannableString(getString(R.string.pref_is_foreground_hint) + " ");
				spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString2.length(), 0);
				foregroundServ.setSummary(spannableString2);

				foregroundServ.setOnPreferenceClickListener(preference -> {
					Commons.showAlertDialog(getActivity(), getString(R.string.api_warinig, Build.VERSION.RELEASE));
					foregroundServ.setChecked(false);
					return true;
				});

			} else {
				try {
					foregroundServ.setOnPreferenceChangeListener(this);
				} catch (NullPointerException e) {
					Logger.e(Tag, "", e, true);
				}
			}
		}

	}

	private void initAboutAdaptiveTrack() {
		// Shows the adaptive help dialog; nothing is stored.
		Preference btnAbout = findPreference("pref_about_adaptive");
		if (btnAbout != null) {
			btnAbout.setOnPreferenceClickListener(preference -> {
				showAdaptiveHelpDialog();
				return true;
			});
		}
	}

	/**
	 * Economy interval and accuracy go to onPreferenceChange. A click rewrites a stored interval
	 * below 120 to "310", the same value the change handler shows as summary.
	 */
	private void initSborInEcomode() {

		updateTimeEconom = findPreference("send_interval_econom");

		if (updateTimeEconom != null) {
			try {
				updateTimeEconom.setSummary(updateTimeEconom.getText());
				updateTimeEconom.setOnPreferenceChangeListener(this);

				updateTimeEconom.setOnPreferenceClickListener(preference -> {
					String time = preferences.getString("send_interval_econom", "310");
					if (!time.equals("")) {
						try {
							int val = Integer.parseInt(time);
							if (val < 120) {
								updateTimeEconom.setText("310");
							}
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						}
					}
					return true;
				});

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		EditTextPreference updateAccuracy = findPreference("accuracy_econom");

		if (updateAccuracy != null) {
			try {
				updateAccuracy.setSummary(updateAccuracy.getText());
				updateAccuracy.setOnPreferenceChangeListener(this);

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

	}

	private void initEcomodeSborType() {

		// Summary from the stored list value through translateSborType; later changes go to the
		// econom_sbor_type branch of onPreferenceChange.
		ListPreference pref = findPreference("econom_sbor_type");

		if (pref != null) {
			try {
				CharSequence summary = translateSborType(Integer.parseInt(pref.getValue()));

				pref.setSummary(summary);
				pref.setOnPreferenceChangeListener(this);

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	private void initWaitIntervalEconom() {
		// The summary starts as the stored text; changes go to the default branch of
		// onPreferenceChange, which copies the new value into the summary.
		EditTextPreference pref = findPreference("wait_interval_econom");

		if (pref != null) {
			try {
				pref.setSummary(pref.getText());
				pref.setOnPreferenceChangeListener(this);

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shows the row count of the coords_queue table, read here and again on Refresh or Delete. The
	 * click dialog offers Send, Refresh and Delete, matched by their displayed text, so the three
	 * strings must differ. queue_size is used directly and must be in the XML.
	 */
	private void initQueueSize() {
		queueSize = findPreference("queue_size");

		try {
			long count = SQL_DataBaseWrapper.GetCount("coords_queue");

			queueSize.setSummary(String.valueOf(count));

			queueSize.setOnPreferenceClickListener(preference -> {
                String[] values = {
                    getString(R.string.menu_queue_send),
                    getString(R.string.refresh),
                    getString(R.string.menu_queue_delete)
                };

                ArrayList<String> names = new ArrayList<>();
                Collections.addAll(names, values);

                Dialog dialog = Commons.init_alert(requireContext(), requireActivity(), R.layout.dlg_list_with_apply);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), R.layout.simple_list_text_row, names) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        // Set the height
                        params.height = parent.getHeight() / 3;
                        view.setLayoutParams(params);
                        // each row takes 1/3 of the list view
                        return view;
                    }
                };

                Button btnClose = dialog.findViewById(R.id.apply_btn_dlg);
                btnClose.setText(getString(com.lgt.updater.R.string.close));
                btnClose.setOnClickListener(view -> {
                    dialog.dismiss();
                });

                ListView itemsList = dialog.findViewById(R.id.list_dlg);
                itemsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				itemsList.setAdapter(adapter);
				
                itemsList.setOnItemClickListener((parent, view, position, id) -> {
                    String item = parent.getItemAtPosition(position).toString();
                    // Send starts Service_Send with stopself true and tracker_type 5 when it is
                    // not running, as a foreground service on Android 8.0 and later; a running
                    // instance is asked through the send_by_alarm_intent broadcast instead of a
                    // second start.
                    if (item.equals(getString(R.string.menu_queue_send))) {
                        if (!Service_Manager.isServiceRunning(requireContext(), requireActivity().getPackageName(), "com.app.realtimetracker.Service_Send")) {
                            Logger.i(Tag, "init Send", true);
                            ComponentName componentName = new ComponentName(requireActivity().getPackageName(), Service_Send.class.getName());
                            Intent intent = new Intent();
                            intent.putExtra("stopself", true);
                            intent.putExtra("tracker_type", 5);
                            intent.setComponent(componentName);
                            intent.setPackage(requireContext().getPackageName());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                CustomTools.startForegroundService(requireContext(), intent);
                            } else {
                                requireActivity().startService(intent);
                            }
                        } else {
                            Logger.i(Tag, "Send is already started. Send message.", true);
                            Intent intent = new Intent();
                            intent.setAction("send_by_alarm_intent");
                            intent.setPackage(requireContext().getPackageName());
                            requireActivity().sendBroadcast(intent);
                        }
                        dialog.dismiss();
                    } else if (item.equals(getString(R.string.menu_queue_delete))) {
                        new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(getText(R.string.clear_queue_title_dlg))
                            .setMessage(getText(R.string.clear_queue_message_dlg))
                            .setPositiveButton(getText(R.string.yes), (dialog2, which) -> {
                                // Delete drops and recreates coords_queue with its schema rather
                                // than deleting rows, then re-reads the count for the summary.
                                SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS coords_queue");
                                SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS coords_queue( _id integer primary key autoincrement, coord_string text not null);");
                                queueSize.setSummary(String.valueOf(SQL_DataBaseWrapper.GetCount("coords_queue")));
                                dialog2.cancel();
                                dialog.dismiss();
                            })
                            .setNegativeButton(getText(R.string.no), (dialog2, which) -> {
                                dialog2.cancel();
                                dialog.dismiss();
                            })
                            .show();
                    } else if (item.equals(getString(R.string.refresh))) {
                        queueSize.setSummary(String.valueOf(SQL_DataBaseWrapper.GetCount("coords_queue")));
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            });
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same dialog for the secondary server's cache table, chosen by protocol number. Without an
	 * enabled secondary server the entry uses layout queue_size2, shows 0, and a click only shows
	 * server_enable_hint. Delete empties the table with deleteAllCacheItems instead of dropping it
	 * and sets the summary to 0 without re-reading.
	 */
	private void initQueueSize2() {
		queueSize2 = findPreference("queue_size2");

		try {
			ConnectionParams parPrefs = new ConnectionParams(getContext());
			if (parPrefs.isSecondaryServerEnable()) {
				// Read once when the screen is built; the dialog keeps using this number even if
				// the protocol changes while the screen is open.
				int protocol_type = parPrefs.getSecondaryProtocol();

				queueSize2.setEnabled(true);
				queueSize2.setSelectable(true);
				queueSize2.setLayoutResource(R.layout.queue_size);

				if (protocol_type == 0) {
					queueSize2.setSummary(String.valueOf(ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, "wialon")));
				}

				if (protocol_type == 1) {
					queueSize2.setSummary(String.valueOf(ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, "mt_60")));
				}

				if (protocol_type == 2) {
					queueSize2.setSummary(String.valueOf(ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, "tk_102")));
				}

				if (protocol_type == 3) {
					queueSize2.setSummary(String.valueOf(ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, "gl_200")));
				}

				queueSize2.setOnPreferenceClickListener(preference -> {

                    String[] values = {getString(R.string.menu_queue_send), getString(R.string.refresh), getString(R.string.menu_queue_delete)};

                    ArrayList<String> names = new ArrayList<>();
                    Collections.addAll(names, values);

                    Dialog dialog = Commons.init_alert(requireContext(), requireActivity(), R.layout.dlg_list_with_apply);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), R.layout.simple_list_text_row, names) {
                        @NonNull
                        @Override
                        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            // Set the height
                            params.height = parent.getHeight() / 3;
                            view.setLayoutParams(params);
                            // each row takes 1/3 of the list view
                            return view;
                        }
                    };

                    Button btnClose = dialog.findViewById(R.id.apply_btn_dlg);
                    btnClose.setText(getString(com.lgt.updater.R.string.close));
                    btnClose.setOnClickListener(view -> {
                        dialog.dismiss();
                    });

                    ListView itemsList = dialog.findViewById(R.id.list_dlg);
                    itemsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					itemsList.setAdapter(adapter);
					
                    itemsList.setOnItemClickListener((parent, view, position, id) -> {
                        String item = parent.getItemAtPosition(position).toString();

                        if (item.equals(getString(R.string.menu_queue_send))) {

							if (!Service_Manager.isServiceRunning(requireContext(), requireActivity().getPackageName(), "com.app.realtimetracker.Service_Send")) {
								Logger.i(Tag, "init Send", true);
								ComponentName componentName = new ComponentName(requireActivity().getPackageName(), Service_Send.class.getName());
								Intent intent = new Intent();
								intent.putExtra("stopself", true);
                                intent.putExtra("tracker_type", 5);
                                intent.setComponent(componentName);
                                intent.setPackage(requireContext().getPackageName());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    CustomTools.startForegroundService(requireContext(), intent);
                                } else {
                                    //noinspection deprecation
                                    requireActivity().startService(intent);
                                }
							} else {
								Logger.i(Tag, "Send is already started. Send message.", true);
								Intent intent = new Intent();
								intent.setAction("send_by_alarm_intent");
								intent.setPackage(requireContext().getPackageName());
								requireActivity().sendBroadcast(intent);
							}
							dialog.dismiss();

                        } else if (item.equals(getString(R.string.menu_queue_delete))) {
							new AlertDialog.Builder(getActivity())
									.setCancelable(false)
									.setTitle(getText(R.string.clear_queue_title_dlg))
									.setMessage(getText(R.string.clear_queue_message_dlg))
									.setPositiveButton(getText(R.string.yes), (confirmDialog, which) -> {
                                        if (protocol_type == 0) {
                                            ProtocolCache.deleteAllCacheItems(ProtocolCache.APP_DATABASE, "wialon");
                                        }
                                        if (protocol_type == 1) {
                                            ProtocolCache.deleteAllCacheItems(ProtocolCache.APP_DATABASE, "mt_60");
                                        }
                                        if (protocol_type == 2) {
                                            ProtocolCache.deleteAllCacheItems(ProtocolCache.APP_DATABASE, "tk_102");
                                        }
                                        if (protocol_type == 3) {
                                            ProtocolCache.deleteAllCacheItems(ProtocolCache.APP_DATABASE, "gl_200");
                                        }
                                        queueSize2.setSummary("0");
                                        confirmDialog.cancel();
                                        dialog.dismiss();
                                    }).setNegativeButton(getText(R.string.no), (confirmDialog, which) -> {
										confirmDialog.cancel();
										dialog.dismiss();
									}).show();

						} else if (item.equals(getString(R.string.refresh))) {
							if (protocol_type == 0) {
								queueSize2.setSummary(String.valueOf(ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, "wialon")));
							}
							if (protocol_type == 1) {
								queueSize2.setSummary(String.valueOf(ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, "mt_60")));
							}
							if (protocol_type == 2) {
								queueSize2.setSummary(String.valueOf(ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, "tk_102")));
							}
							if (protocol_type == 3) {
								queueSize2.setSummary(String.valueOf(ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, "gl_200")));
							}
							dialog.dismiss();
						}
					});

					dialog.show();

					return true;
				});
			} else {
				queueSize2.setLayoutResource(R.layout.queue_size2);
				queueSize2.setOnPreferenceClickListener(preference -> {
					CustomTools.ShowToast(getContext(), getString(R.string.server_enable_hint));
					return true;
				});
				queueSize2.setSummary("0");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void initFileTrackMode() {

		// Opens Activity_Settings_File restricted to this package.
		Preference btnFile = findPreference("pref_file_mode");
		if (btnFile != null) {
			btnFile.setOnPreferenceClickListener(preference -> {
				Intent i = new Intent(getActivity(), Activity_Settings_File.class);
				i.setPackage(requireContext().getPackageName());
				startActivity(i);
				return true;
			});
		}

	}

	private void initCheckState() {
		// Opens Activity_Settings_CheckState restricted to this package.
		Preference btnCheck = findPreference("sos_checkstate");
		if (btnCheck != null) {
			try {
				btnCheck.setOnPreferenceClickListener(preference -> {
					Intent i = new Intent(getActivity(), Activity_Settings_CheckState.class);
					i.setPackage(requireContext().getPackageName());
					startActivity(i);
					return true;
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	private void initSosSettings() {
		// Opens ChannelsActivity restricted to this package.
		Preference btnSos = findPreference("pref_sos_managment");
		if (btnSos != null) {
			try {
				btnSos.setOnPreferenceClickListener(preference -> {
					Intent i = new Intent(requireActivity(), ChannelsActivity.class);
					i.setPackage(requireContext().getPackageName());
					startActivity(i);
					return true;
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The summary always shows the fixed pref_passwd_message, not the password; pref_passwd is in
	 * the keep-summary list of onPreferenceChange, so the typed text never becomes the summary.
	 */
	private void initSettingsPassword() {

		EditTextPreference pref = findPreference("pref_passwd");

		if (pref != null) {
			try {
				pref.setSummary(getString(R.string.pref_passwd_message));

				pref.setOnPreferenceChangeListener(this);

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Offers five actions in a list dialog, matched by displayed text: local export, local import,
	 * server export, server import and defaults. Local actions need write permission and go
	 * through Activity_Export_Categories with start_type 0, 1 or 2; import and defaults snapshot
	 * old_parPrefs before launching so importSettingsLauncher can detect a changed secondary
	 * protocol.
	 */
	private void initSettingsExportImport() {
		Preference btnExpImp = findPreference("settings_expimp");

		if (btnExpImp != null) {
			btnExpImp.setOnPreferenceClickListener(preference -> {

                String[] itemsArr = {
                    getString(R.string.pref_settings_export),
                    getString(R.string.pref_settings_import),
                    getString(R.string.pref_settings_export_server),
                    getString(R.string.pref_settings_import_server),
                    getString(R.string.pref_settings_defaults)
                };

                ArrayList<String> list_items = new ArrayList<>();
                Collections.addAll(list_items, itemsArr);

                Dialog dialog = Commons.init_alert(requireActivity(), requireActivity(), R.layout.dlg_list_with_apply);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), R.layout.simple_list_text_row, list_items) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        // Set the height
                        params.height = parent.getHeight() / list_items.size();
                        view.setLayoutParams(params);
                        return view;
                    }
                };

                Button btnClose = dialog.findViewById(R.id.apply_btn_dlg);
                btnClose.setText(getString(com.lgt.updater.R.string.close));
                btnClose.setOnClickListener(v -> dialog.dismiss());

                ListView itemsList = dialog.findViewById(R.id.list_dlg);
                itemsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                itemsList.setAdapter(adapter);

                itemsList.setOnItemClickListener((adapterView, view, i, l) -> {

                    String item = adapterView.getItemAtPosition(i).toString();

                    if (item.equals(getString(R.string.pref_settings_export))) {

                        dialog.dismiss();
                        if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            Intent categoriesIntent = new Intent(getActivity(), Activity_Export_Categories.class);
                            categoriesIntent.putExtra("start_type", 0);
                            categoriesIntent.setPackage(requireContext().getPackageName());
                            startActivity(categoriesIntent);
                        }  else {
                            Intent intent = PermissionActivity.getIntent(requireActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            exportLauncher.launch(intent);
                        }
                    } else if (item.equals(getString(R.string.pref_settings_import))) {
                        dialog.dismiss();
                        if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Intent categoriesIntent = new Intent(getActivity(), Activity_Export_Categories.class);
                            categoriesIntent.putExtra("start_type", 1);
                            categoriesIntent.setPackage(requireContext().getPackageName());
                            old_parPrefs = new ConnectionParams(getContext());
                            importSettingsLauncher.launch(categoriesIntent);
                        } else{
                            Intent intent = PermissionActivity.getIntent(requireActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            importLauncher.launch(intent);
                        }
                    } else if (item.equals(getString(R.string.pref_settings_export_server))) {

                        // Server export needs settings access allowed by PincodeParams, a stored
                        // login and password, and reg_state 0 or less; otherwise showWarinig. Only
                        // tarif_type 1 may export; other values get showWarinigTariff.
                        if (!new Commons.PincodeParams(getContext()).isSettingsDeny()) {
                            int reg_state = preferences.getInt("reg_state", -1);
                            String lgt_login = preferences.getString("pref_lgt_login", "");
                            String lgt_passwd = preferences.getString("pref_lgt_passwd", "");

                            dialog.dismiss();

                            if (lgt_login.equals("") || lgt_passwd.equals("") || reg_state > 0) {
                                showWarinig();
                            } else {
                                if (preferences.getInt("tarif_type", 0) == 1) {
                                    // Runs off the UI thread. The export call gets two false flags
                                    // and then true for the rest; the JSON text goes as the single
                                    // Jkey parameter with command "22", and only a result code of
                                    // "1000" shows the success dialog, other answers show nothing.
                                    // The dialog is posted back only while the fragment is
                                    // attached.
                                    new Thread(() -> {
                                        Logger.i(Tag, "export settings", true);

                                        Settings_Export export = new Settings_Export(getContext());

                                        String jkey = export.export(false, false, true, true,
                                            true, true, true, true, true, true,
                                            true, true, true, true, true, true,
                                            true, true, true, true, true, true,
                                            true, true, true, true, true, true,
                                            true, true).toString();

                                        ArrayList<GCMIntentService.PostParams> post = new ArrayList<>();
                                        GCMIntentService.PostParams par = new GCMIntentService.PostParams();
                                        par.SetParamName("Jkey");
                                        par.SetParamValue(jkey);
                                        post.add(par);

                                        String answer = GCMIntentService.connect_to_lgt(getContext(), "22", post);
                                        Logger.i(Tag, "answer = " + answer, false);
                                        if (isAdded()) {
                                            requireActivity().runOnUiThread(() -> {
                                                String result = GCMIntentService.GetServerAnswerCode(getContext(), answer, "result");
                                                if (result.equals("1000")) {
                                                    Dialog dlg = Commons.init_alert(requireActivity(), requireActivity(), R.layout.alert_message_ok);

                                                    TextView msg = dlg.findViewById(R.id.textview_message);
                                                    msg.setText(getString(R.string.pref_settings_export_server_ok));

                                                    Button btnCloseMsg = dlg.findViewById(R.id.btn_alert_close);
                                                    btnCloseMsg.setOnClickListener(v -> dlg.dismiss());
                                                    dlg.show();
                                                }
                                            });
                                        }
                                    }).start();
                                } else {
                                    showWarinigTariff();
                                }
                            }
                        } else {
                            Commons.showAlertDialog(getActivity(), getString(com.app.lgtregistration.R.string.pincode_error));
                        }
                    } else if (item.equals(getString(R.string.pref_settings_import_server))) {

                        // Server import has no PincodeParams check, unlike export; the same login,
                        // reg_state and tariff rules apply.
                        int reg_state = preferences.getInt("reg_state", -1);
                        String lgt_login = preferences.getString("pref_lgt_login", "");
                        String lgt_passwd = preferences.getString("pref_lgt_passwd", "");

                        dialog.dismiss();
                        if (lgt_login.equals("") || lgt_passwd.equals("") || reg_state > 0) {
                            showWarinig();
                        } else {
                            if (preferences.getInt("tarif_type", 0) == 1) {
                                // The import still runs if the user leaves the screen meanwhile.
                                Context appContext = requireContext().getApplicationContext();
                                new Thread(() -> {
                                    // Command "12" fetches the settings text, which is imported
                                    // with its first two flags false and the rest true. A
                                    // non-empty answer shows the success dialog, and closing it
                                    // recreates the activity so every screen reloads; an empty
                                    // answer shows nothing.
                                    String settings = GCMIntentService.connect_to_lgt(appContext, "12", null);
                                    Logger.i("", "answer = " + settings, false);

                                    Logger.i(Tag, "get settings from server", true);

                                    Settings_Import imp = new Settings_Import(appContext);
                                    imp.import_settings(settings, false, false, true,
                                        true, true, true, true, true, true,
                                        true, true, true, true, true, true,
                                        true, true, true, true, true, true,
                                        true, true, true, true, true, true,
                                        true, true, true);
                                    Logger.i(Tag, "settings loaded", true);
                                    if (isAdded()) {
                                        requireActivity().runOnUiThread(() -> {
                                            if (!settings.equals("")) {
                                                Dialog dlg = Commons.init_alert(requireActivity(), requireActivity(), R.layout.alert_message_ok);

                                                TextView msg = dlg.findViewById(R.id.textview_message);
                                                msg.setText(getString(R.string.pref_settings_import_server_ok));

                                                Button btnCloseMsg = dlg.findViewById(R.id.btn_alert_close);
                                                btnCloseMsg.setOnClickListener(v -> {
                                                    dlg.dismiss();
                                                    requireActivity().recreate();
                                                });
                                                dlg.show();
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                showWarinigTariff();
                            }
                        }
                    } else if (item.equals(getString(R.string.pref_settings_defaults))) {
                        // Defaults use start_type 2 and the same result path as import, so a
                        // secondary protocol changed by the reset is handled the same way.
                        dialog.dismiss();
                        Intent categoriesIntent = new Intent(getActivity(), Activity_Export_Categories.class);
                        categoriesIntent.putExtra("start_type", 2);
                        old_parPrefs = new ConnectionParams(getContext());
                        categoriesIntent.setPackage(requireContext().getPackageName());
                        importSettingsLauncher.launch(categoriesIntent);
                    }
                });

                dialog.show();
                return true;
            });
		}

	}

	/**
	 * Summary from the stored pref_autostart_new, default "1", through translateAutostart; changes
	 * go to onPreferenceChange.
	 */
	private void initBootupStart() {

		ListPreference pref = findPreference("pref_autostart_new");

		if (pref != null) {
			try {

				CharSequence summary = translateAutostart(Integer.parseInt(preferences.getString("pref_autostart_new", "1")));

				pref.setSummary(summary);

				pref.setOnPreferenceChangeListener(this);

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

	}

	private void initTrayNotification() {

		// Changes go to onPreferenceChange; from Android 8.0 the entry is hidden.
		CheckBoxPreference pref = findPreference("pref_notification");

		if (pref != null) {
			try {

				pref.setOnPreferenceChangeListener(this);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					pref.setVisible(false);
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The stop button option cannot be turned on while is_buttons_blocked is set: the box is reset
	 * and false rejects the change, so nothing is stored. Otherwise the tracker is asked to redraw
	 * its notification, and 500 ms later tracker type 2 with pref_notification on and
	 * Service_OneTimeGps not running gets the grey sleep notification with id 100005 posted here.
	 */
	private void initStopBtnTray() {

		CheckBoxPreference pref = findPreference("stop_btn_notification");

		if (pref != null) {

			pref.setOnPreferenceChangeListener((preference, newValue) -> {

                if ((boolean) newValue && preferences.getBoolean("is_buttons_blocked", false)) {
                    ((CheckBoxPreference) preference).setChecked(false);
                    CustomTools.ShowToast(getContext(), getString(R.string.notify_block));
                    return false;
                }

                Intent intent = new Intent();
                intent.setAction("show_notification_intent");
				intent.setPackage(requireContext().getPackageName());
				requireActivity().sendBroadcast(intent);

                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    int tracker_type = preferences != null ? preferences.getInt("Service_start_type", 0) : 0;
					if (tracker_type == 2 && preferences.getBoolean("pref_notification", false)) {
                        NotificationManager notificationManager = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        Intent stopTracker = new Intent(getActivity(), StopService.class);
                        stopTracker.setPackage(requireContext().getPackageName());
                        if (!Service_Manager.isServiceRunning(requireActivity(), requireActivity().getPackageName(), "com.app.realtimetracker.Service_OneTimeGps")) {
                            // Below Android 8.0 CustomTools.ShowNotification posts it; from 8.0 a
                            // notification for channel "Service_TimeGPS" is built and posted under
                            // the same id, replacing any notification already shown with that id.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                CustomTools.ShowNotification(
                                        getActivity(),
                                        new Intent(getActivity(), Activity_RealTimeTracker.class).setPackage(requireContext().getPackageName()),
                                        notificationManager,
									    R.drawable.gps_indicator_grey,
                                        R.drawable.gps_indicator_large_grey,
                                        getText(R.string.mode_onetime).toString(),
                                        getText(R.string.notification_gps_sleep).toString(),
                                        100005,
                                        false,
                                        true,
                                        stopTracker
                                );
                            } else {
                                notificationManager.notify(100005, CustomTools.get_chanel_notification(
                                        getActivity(),
                                    "Service_TimeGPS",
                                        new Intent(getActivity(), Activity_RealTimeTracker.class).setPackage(requireContext().getPackageName()),
                                        R.drawable.gps_indicator_grey,
                                        R.drawable.gps_indicator_large_grey,
                                        getText(R.string.mode_onetime).toString(),
                                        getText(R.string.notification_gps_sleep).toString(),
                                        false,
                                        true,
                                        stopTracker
                                    )
                                );
                            }
                        }
                    }
                }, 500);
                return true;
            });
		}

	}

    /**
     * The summary shows app_folder. With write permission a click opens the tree picker on the
     * newer storage API or FileActivity on the older one; without it appFolderLauncher asks first
     * and then opens the same picker. folderLauncher stores the choice.
     */
    private void initAppFolder() {

        appFolder = findPreference("pref_app_folder");

        if (appFolder != null) {
            try {
                appFolder.setSummary(preferences.getString("app_folder", ""));

                appFolder.setOnPreferenceClickListener(preference -> {
                    if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (FileUtils.isNewApiRequired()) {
                            if (FileUtils.getAppStorage(requireContext()).length() == 0){
                                FileUtils.openStorageFolder(requireActivity(), folderLauncher);
                            } else {
                                FileUtils.openStorageFolder(requireActivity(), Uri.parse(FileUtils.getAppStorage(requireContext())), folderLauncher);
                            }
                        } else {
                            FileActivity.start(requireActivity(), preferences.getString("app_folder", ""), folderLauncher, false);
                        }
                    }  else {
                        Intent perm = PermissionActivity.getIntent(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        appFolderLauncher.launch(perm);
                    }
                    return true;
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the permission screen, continues the local import exactly like the direct path,
     * snapshot included, or shows a toast when permission is still missing.
     */
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent categoriesIntent = new Intent(getActivity(), Activity_Export_Categories.class);
                    categoriesIntent.putExtra("start_type", 1);
                    categoriesIntent.setPackage(requireContext().getPackageName());
                    old_parPrefs = new ConnectionParams(getContext());
                    importSettingsLauncher.launch(categoriesIntent);
                } else{
                    CustomTools.ShowToast(getContext(), getString(R.string.request_permission_write_map_error));
                }
            });

    /**
     * After the permission screen, opens local export with start_type 0, or shows a toast when
     * permission is still missing.
     */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Intent categoriesIntent = new Intent(getActivity(), Activity_Export_Categories.class);
                    categoriesIntent.putExtra("start_type", 0);
                    categoriesIntent.setPackage(requireContext().getPackageName());
                    startActivity(categoriesIntent);
                }  else{
                    CustomTools.ShowToast(getContext(),  getString(R.string.request_permission_write_map_error));
                }

            });

    /**
     * Result of the screen opened by Commons.checkPolicy: the log box is set to whatever
     * Commons.isPolicy reports.
     */
    private final ActivityResultLauncher<Intent> policyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result != null) {
                	logMode.setChecked(Commons.isPolicy(requireContext()));
				}
            });

    /**
     * Any result other than RESULT_OK from the device admin screen leaves the box unchecked.
     */
    private final ActivityResultLauncher<Intent> adminLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result != null) {
                	devAdmin.setChecked(result.getResultCode() == Activity.RESULT_OK);
				}
            });

    /**
     * Saves an app folder choice. Newer storage API: an OK tree URI is persisted under
     * app_folder_tree and, when a full path can be derived, stored in app_folder and shown; a
     * failed save shows param_save_error. Older API: FileActivity returns the path as the "folder"
     * extra. Cancelled results change nothing. logSend's FileActivity result also arrives here.
     */
    private final ActivityResultLauncher<Intent> folderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result != null) {
                    int resultCode = result.getResultCode();
                    Intent data = result.getData();
                    if (FileUtils.isNewApiRequired()) {
                        if (resultCode == Activity.RESULT_OK) {
                            Uri treeUri = data != null ? data.getData() : null;
                            if (treeUri != null) {
                                if (!FileUtils.writeStorageFolder(requireContext(), treeUri, "app_folder_tree")) {
                                    CustomTools.ShowToast(requireActivity(), getString(R.string.param_save_error));
                                } else {
                                    String folderPath = FileUtils.getFullPathFromTreeUri(requireContext(), treeUri);
                                    if (folderPath != null && folderPath.length() != 0) {
                                        preferences.edit().putString("app_folder", folderPath).commit();
                                        appFolder.setSummary(folderPath);
                                    }
                                }
                            }
                        }
                    } else {
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null) {
                                preferences.edit().putString("app_folder", data.getExtras().getString("folder")).commit();
                                appFolder.setSummary(preferences.getString("app_folder", ""));
                            }
                        }
                    }
                }
            });

    /**
     * After the permission screen, opens the same app folder picker as the click handler, or shows
     * a toast when permission is still missing.
     */
    private final ActivityResultLauncher<Intent> appFolderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    if (FileUtils.isNewApiRequired()) {
                        if (FileUtils.getAppStorage(requireContext()).length() == 0){
                            FileUtils.openStorageFolder(requireActivity(), folderLauncher);
                        } else {
                            FileUtils.openStorageFolder(requireActivity(), Uri.parse(FileUtils.getAppStorage(requireContext())), folderLauncher);
                        }
                    } else {
                        FileActivity.start(requireActivity(), preferences.getString("app_folder", ""), folderLauncher, false);
                    }
                } else {
                    CustomTools.ShowToast(getContext(),  getString(R.string.request_permission_write_map_error));
                }

            });


    /**
     * Ends the logging flow started in logStart when a folder dialog had to be shown: a saved tree
     * re-checks the log box, points Logger at the tree on Android 11 and later, turns file logging
     * on and prunes old logs. A failed save shows a toast and leaves logging off.
     */
    private final ActivityResultLauncher<Intent> appTreeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result != null) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        Uri treeUri = data != null ? data.getData() : null;
                        if (treeUri != null) {
                            if (!FileUtils.writeStorageFolder(requireContext(), treeUri, "app_folder_tree")) {
                                CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
                            } else {
                                logMode.setChecked(true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    Logger.setLogFolder(treeUri);
                                }
                                Logger.setFileLogging(true);
                                deleteLogs();
                            }
                        }
                    }
				}
            });

    /**
     * Permission result for the map cache picker: on grant it sets TYPE_CACHE again and opens the
     * same picker as the click handler, starting from pref_map_folder.
     */
    private final ActivityResultLauncher<Intent> mapFolderPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    CustomTools.ShowToast(getContext(), getString(R.string.request_permission_write_map_error));
                } else {

                    map_folder_type = TYPE_CACHE;

                    if (FileUtils.isNewApiRequired()) {
                        if (FileUtils.getAppStorage(requireContext()).length() == 0){
                            FileUtils.openStorageFolder(requireActivity(), this.mapFolderLauncher);
                        } else {
                            FileUtils.openStorageFolder(requireActivity(), Uri.parse(FileUtils.getAppStorage(requireContext())), this.mapFolderLauncher);
                        }
                    } else {
                        String folder;
                        if (preferences.getString("pref_map_folder", "").length() != 0) {
                            folder = preferences.getString("pref_map_folder", "");
                        } else {
                            File sdcard = Environment.getExternalStorageDirectory();
                            folder = sdcard.getAbsolutePath();
                        }

                        FileActivity.start(requireActivity(), folder, this.mapFolderLauncher, false);
                    }

                }
            });

    /**
     * Stores a map folder choice in the preference selected by map_folder_type. Newer API: the
     * tree is saved under map_folder_tree or mapsforge_folder_tree and the full path under
     * pref_map_folder or pref_mapsforge_folder. Older API: the path comes from the "folder" extra.
     * Example: TYPE_MAPSFORGE with an OK result saves mapsforge_folder_tree and updates
     * mapforge_folder's summary.
     */
    private final ActivityResultLauncher<Intent> mapFolderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
				if (result != null) {
					int resultCode = result.getResultCode();
					Intent data = result.getData();
                    if (FileUtils.isNewApiRequired()) {
						if (resultCode == Activity.RESULT_OK && data != null) {
							Uri treeUri = data.getData();
							if (map_folder_type == TYPE_CACHE) {
								if (!FileUtils.writeStorageFolder(requireContext(), treeUri, "map_folder_tree")) {
									CustomTools.ShowToast(requireActivity(), getString(R.string.param_save_error));
								} else {
									String folderPath = FileUtils.getFullPathFromTreeUri(requireContext(), treeUri);
									if (folderPath != null && folderPath.length() != 0) {
										preferences.edit().putString("pref_map_folder", folderPath).commit();
										map_folder.setSummary(folderPath);
									}
								}
							} else {
								if (map_folder_type == TYPE_MAPSFORGE) {
									if (!FileUtils.writeStorageFolder(requireContext(), treeUri, "mapsforge_folder_tree")) {
										CustomTools.ShowToast(requireActivity(), getString(R.string.param_save_error));
									} else {
										String folderPath = FileUtils.getFullPathFromTreeUri(requireContext(), treeUri);
										if (folderPath != null && folderPath.length() != 0) {
											preferences.edit().putString("pref_mapsforge_folder", folderPath).commit();
											mapforge_folder.setSummary(folderPath);
										}
									}
								}
							}
						}
					} else {
						if (resultCode == Activity.RESULT_OK) {
							try {
								if (map_folder_type == TYPE_CACHE) {
									if (data != null) {
										preferences.edit().putString("pref_map_folder", data.getExtras().getString("folder")).commit();
										map_folder.setSummary(data.getExtras().getString("folder"));
									}
								} else {
									if (map_folder_type == TYPE_MAPSFORGE) {
										if (data != null) {
											preferences.edit().putString("pref_mapsforge_folder", data.getExtras().getString("folder")).commit();
											mapforge_folder.setSummary(data.getExtras().getString("folder"));
										}
									}
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
					}
				}
            });

    /**
     * Mapsforge counterpart of mapFolderPermissionLauncher; it sets TYPE_MAPSFORGE before reopening the
     * picker.
     */
    private final ActivityResultLauncher<Intent> mapsforgeFolderPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    CustomTools.ShowToast(getContext(), getString(R.string.request_permission_write_map_error));
                } else {

                    map_folder_type = TYPE_MAPSFORGE;

                    if (FileUtils.isNewApiRequired()) {
                        if (FileUtils.getAppStorage(requireContext()).length() == 0){
                            FileUtils.openStorageFolder(requireActivity(), mapFolderLauncher);
                        } else {
                            FileUtils.openStorageFolder(requireActivity(), Uri.parse(FileUtils.getAppStorage(requireContext())), mapFolderLauncher);
                        }
                    } else {
                        String pref_mapsforge_folder;
                        if (preferences.getString("pref_mapsforge_folder", "").length() != 0) {
                            pref_mapsforge_folder = preferences.getString("pref_mapsforge_folder", "");
                        } else {
                            File sdcard = Environment.getExternalStorageDirectory();
                            pref_mapsforge_folder = sdcard.getAbsolutePath();
                        }

                        FileActivity.start(requireActivity(), pref_mapsforge_folder, mapFolderLauncher, false);
                    }
                }
            });

    /**
     * Same as the download click once permission is granted; here the intent is also restricted to
     * this package.
     */
    private final ActivityResultLauncher<Intent> mapsforgeDownloadPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    CustomTools.ShowToast(getContext(), getString(R.string.request_permission_write_map_error));
                } else {
                    Intent myIntent = new Intent(getContext(), Activity_Web.class);
                    Uri intentData = Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/");

                    myIntent.setData(intentData);
                    myIntent.putExtra("map_folder", preferences.getString("pref_mapsforge_folder", getMapFolder()));
                    myIntent.setPackage(requireContext().getPackageName());
                    startActivity(myIntent);

                }
            });

    /**
     * Continues enabling logs after the permission screen. Newer storage API: logStart runs again
     * with true and the URI from Commons.getLogFolderUri, so the folder dialog can still step in.
     * Older API: the box is checked, logging enabled and old logs pruned directly. Still denied: a
     * toast, and the box stays off.
     */
    private final ActivityResultLauncher<Intent> writeLogLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

				if (CustomTools.check_permission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    if (FileUtils.isNewApiRequired()) {
						Uri logFolderUri = Commons.getLogFolderUri(requireContext());
						logStart(true, logFolderUri);
                    } else {
						logMode.setChecked(true);
                        Logger.setFileLogging(true);
                        deleteLogs();
                    }
                } else {
                    CustomTools.ShowToast(getContext(),  getString(R.string.request_permission_write_map_error));
                    logMode.setChecked(false);
                }

            });

    private void initScreensList() {
        // Commons.loadScreens runs before Activity_Settings_Screens opens.
        Preference screensPref = findPreference("pref_screens");
        if (screensPref != null) {
            try {
                screensPref.setOnPreferenceClickListener(preference -> {

                    Commons.loadScreens(getContext());

                    Intent i = new Intent(getActivity(), Activity_Settings_Screens.class);
                    i.setPackage(requireContext().getPackageName());
                    startActivity(i);
                    return true;
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only on API 23 itself is the entry shown normally with the version prefix; on every other
     * version it is recolored with pref_api23_summary. The click opens Activity_Settings_API23 on
     * all versions.
     */
    private void initApi23Settings() {

        Preference settings = findPreference("pref_api23");

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            if (settings != null) {
                SpannableString spannableString = new SpannableString(settings.getTitle());
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString.length(), 0);
                settings.setTitle(spannableString);

                SpannableString spannableString2 = new SpannableString(getString(R.string.pref_api23_summary) + " ");
                spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString2.length(), 0);
                settings.setSummary(spannableString2);
            }
        } else {
            if (settings != null) {
                settings.setSummary(getString(R.string.my_version_os) + "\n\n" + settings.getSummary());
            }
        }

        if (settings != null) {
            try {
                settings.setOnPreferenceClickListener(preference -> {
                    Intent i = new Intent(requireContext(), Activity_Settings_API23.class);
                    i.setPackage(requireContext().getPackageName());
                    startActivity(i);
                    return true;
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hidden when a monitoring platform is set and is not the main domain. A click needs a stored
     * login: with apppass "0" ShareSettingsActivity opens; a 9-character pincode whose ninth
     * character is '1' shows pincode_error; other pincodes open nothing. Without a login a dialog
     * offers the login form. apppass is read once when the screen is built.
     */
    private void initShareFriends() {

        Preference shareFriends = findPreference("pref_share_friends");

        if (shareFriends != null) {
			if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
				shareFriends.setVisible(false);
			}
            String pincode_preferences = preferences.getString("apppass", "0");
            shareFriends.setOnPreferenceClickListener(preference -> {

                if(preferences.getString("pref_lgt_login", "").length() != 0) {
                    if (pincode_preferences.equals("0")) {
                        Intent i = new Intent(getActivity(), ShareSettingsActivity.class);
                        i.setPackage(requireContext().getPackageName());
                        startActivity(i);
                    } else {
                        char[] pin = pincode_preferences.toCharArray();
                        if (pin.length == 9 && pin[8] == '1') {
                            Commons.showAlertDialog(getActivity(), getString(com.app.lgtregistration.R.string.pincode_error));
                        }
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.warning_title));
                    builder.setMessage(getString(R.string.server2_auth_error));
                    builder.setPositiveButton(getString(R.string.auth_button), (dialog, id) -> {

                        // The login form gets reg_not_confirm for reg_state 2,
                        // start_from_settings, the hosting flag and a caption: hosting users get
                        // login_form_caption, others login_form_caption_lgt with the platform name
                        // from WebApi.
                        int reg_state = preferences.getInt("reg_state", -1);
                        Intent loginIntent = Commons.get_login_form_params(getActivity());
                        loginIntent.putExtra("reg_not_confirm", reg_state == 2);
                        loginIntent.putExtra("start_from_settings", true);
                        String login_caption = getString(R.string.login_form_caption_lgt, WebApi.getMonitoringPlatformName(requireContext()));
                        boolean hostingUser = Commons.isHostingUser(getContext());
                        if (hostingUser) {
                            login_caption = getString(R.string.login_form_caption);
                        }
                        loginIntent.putExtra("reg_hosting", hostingUser);
                        loginIntent.putExtra("login_caption", login_caption);

                        startActivity(loginIntent);

                    });
                    builder.setNegativeButton(getString(com.lgt.updater.R.string.cancel), (dialog, id) -> {

                    });

                    builder.show();
                }

                return true;
            });
        }
    }

    /**
     * reg_state 2 with stored credentials shows a dialog offering the login form with
     * reg_not_confirm. Credentials in any other state open Activity_Link unless
     * PincodeParams.getLinkDeny() returns 1. Missing credentials show a dialog offering the login
     * form.
     */
    private void initLinks() {

        Preference lgtLink = findPreference("pref_lgt_link");

        if (lgtLink != null) {
            try {
                lgtLink.setOnPreferenceClickListener(preference -> {

                    int state = preferences.getInt("reg_state", -1);

                    if (state == 2 && !preferences.getString("pref_lgt_login", "").equals("") && !preferences.getString("pref_lgt_passwd", "").equals("")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.mainscreen_share_nosettings_title));
                        builder.setMessage(getString(R.string.mainscreen_share_noconfirm));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                            Intent loginIntent = Commons.get_login_form_params(getActivity());
                            loginIntent.putExtra("reg_not_confirm", true);
                            String login_caption = getString(R.string.login_form_caption_lgt, WebApi.getMonitoringPlatformName(requireContext()));
                            boolean hostingUser = Commons.isHostingUser(getContext());
                            if (hostingUser) {
                                login_caption = getString(R.string.login_form_caption);
                            }
                            loginIntent.putExtra("reg_hosting", hostingUser);
                            loginIntent.putExtra("login_caption", login_caption);

                            startActivity(loginIntent);
                        });
                        builder.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());

                        builder.show();

                    } else if (!preferences.getString("pref_lgt_login", "").equals("") && !preferences.getString("pref_lgt_passwd", "").equals("")) {

						if (new Commons.PincodeParams(getContext()).getLinkDeny() != 1) {
							Intent i = new Intent(getContext(), Activity_Link.class);
							i.setPackage(requireContext().getPackageName());
							startActivity(i);

						} else {
							Commons.showAlertDialog(getActivity(), getString(com.app.lgtregistration.R.string.pincode_error));
						}
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.mainscreen_share_nosettings_title));
						builder.setMessage(getString(R.string.mainscreen_share_nosettings));
						builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
							Intent loginIntent = Commons.get_login_form_params(getActivity());
							String login_caption = getString(R.string.login_form_caption_lgt, WebApi.getMonitoringPlatformName(requireContext()));
							boolean hostingUser = Commons.isHostingUser(getContext());
							if (hostingUser) {
								login_caption = getString(R.string.login_form_caption);
							}
							loginIntent.putExtra("reg_hosting", hostingUser);
							loginIntent.putExtra("login_caption", login_caption);

							startActivity(loginIntent);
						});
						builder.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());

						builder.show();
					}
					return true;
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	private void initServerControl() {
		// Opens Activity_Settings_Server_Control restricted to this package.
		Preference btnRemote = findPreference("pref_remote_server");

		if (btnRemote != null) {
			try {
				btnRemote.setOnPreferenceClickListener(preference -> {
					Intent i = new Intent(getActivity(), Activity_Settings_Server_Control.class);
					i.setPackage(requireContext().getPackageName());
					startActivity(i);
					return true;
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	private void initSmsSettings() {
		// Hands the click to SmsUtils.showSmsParams.
		Preference btnSms = findPreference("pref_sms_managment");

		if (btnSms != null) {
			try {
				btnSms.setOnPreferenceClickListener(preference -> {
					SmsUtils.showSmsParams(getActivity());

					return true;
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * widgets_states holds one character per widget in the order buttons, SOS, custom text; "111"
	 * is used and stored when it is empty. The dialog lists the widgets with those states; OK
	 * rebuilds the string from the checkboxes and calls Commons.Widget_State with 1 for each
	 * checked and 2 for each unchecked widget.
	 */
	private void initWidgetsActivity() {
		Preference btnWidgets = findPreference("pref_widgets");

		if (btnWidgets != null) {
			btnWidgets.setOnPreferenceClickListener(preference -> {

                String states = preferences.getString("widgets_states", "111");
                if (states == null || states.equals("")) {
                    states = "111";
                    preferences.edit().putString("widgets_states", states).commit();
                }
                Dialog dialog = Commons.init_alert(requireActivity(), requireActivity(), R.layout.dlg_list_with_apply);

                ArrayList<WidgetInfo> items = new ArrayList<>();
                // A string shorter than three stops adding at the first missing character.
                // Example: "10" lists only the first two widgets.
                try {
                    items.add(getWidgetInfo(getString(R.string.widget_btns_caption), "com.app.rtt.widgets.Widget_Buttons", states.charAt(0)));
                    items.add(getWidgetInfo(getString(R.string.widget_sos_caption), "com.app.rtt.widgets.Widget_SOS", states.charAt(1)));
                    items.add(getWidgetInfo(getString(R.string.widget_ctext_caption), "com.app.rtt.widgets.Widget_CustomText", states.charAt(2)));
                } catch (StringIndexOutOfBoundsException e) {
                    Logger.e(Tag, "", e, false);
                }

                Adapter_Widgets_MultiSelect sa = new Adapter_Widgets_MultiSelect(dialog.getContext(), R.layout.days_list_row, items);

                ListView lv = dialog.findViewById(R.id.list_dlg);
                lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                lv.setAdapter(sa);

                lv.setOnItemClickListener((parent, itemView, pos, id) -> {
                    Logger.i(Tag, "Item.click", false);
                    WidgetInfo item = (WidgetInfo) parent.getItemAtPosition(pos);
                    item.setChecked(!item.getChecked());
                    sa.notifyDataSetChanged();
                });

                Button btnOk = dialog.findViewById(R.id.apply_btn_dlg);
                btnOk.setOnClickListener(v -> {

                    StringBuilder newStates = new StringBuilder();
                    for(int i=0; i < lv.getAdapter().getCount(); i++) {
                        try {
                            WidgetInfo item = sa.getItem(i);
                            if(item.getChecked()) {
                                newStates.append("1");
                                Commons.Widget_State(getActivity(), item.getWidgetClass(), 1);
                            } else {
                                newStates.append("0");
                                Commons.Widget_State(getActivity(), item.getWidgetClass(), 2);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    // Pads the result to at least two characters with "1". Example: only the
                    // buttons widget listed and left unchecked gives "0", stored as "01".
                    if (newStates.length() < 2) {
                        int length = 2 - newStates.length();
                        for (int i = 0; i < length; i++) {
                            newStates.append("1");
                        }
                    }

                    preferences.edit().putString("widgets_states", newStates.toString()).commit();
                    dialog.dismiss();
                });

                dialog.show();
                return true;
            });
		}

	}

    /**
     * '0' unchecks and '1' checks; any other character leaves WidgetInfo's own default state.
     */
    private WidgetInfo getWidgetInfo(String caption, String className, char checkedState) {
        WidgetInfo widgetInfo = new WidgetInfo();
        widgetInfo.setWidgetName(caption);
        widgetInfo.setWidgetClass(className);
        if (checkedState == '0') {
            widgetInfo.setChecked(false);
        } else {
            if (checkedState == '1') {
                widgetInfo.setChecked(true);
            }
        }
        return widgetInfo;
    }

	/**
	 * From Android 8.0 a click opens the system notification settings for this package, and a
	 * failure to start it is only logged; below 8.0 the entry is hidden.
	 */
	private void initNotify() {

		Preference btnNotify = findPreference("pref_system_notifications");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			if (btnNotify != null) {
				btnNotify.setVisible(false);
			}

		} else {
			if (btnNotify != null) {

				try {
					btnNotify.setOnPreferenceClickListener(preference -> {
						Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
								.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());

						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}

						return true;
					});
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		}


	}

	private void showAdaptiveHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.pref_about_adaptive));
		builder.setMessage(getString(R.string.pref_about_adaptive_message));

		builder.setPositiveButton(getString(R.string.agree_button), (dialog, id) -> {

		});

		builder.show();
	}

    /**
     * Raises custom_send_time_all to the minimum Commons.GetMinSendTime computes from the stored
     * send time and the given interval, and never lowers it. Example: stored "20" with a minimum
     * of 30 writes "30" and sets that summary; stored "45" stays. A non-numeric stored value
     * counts as 0, so any positive minimum replaces it.
     */
    private void setNewSendValue(String time) {
		String sendTime = preferences.getString("custom_send_time_all", "0");
		int sendTimeVal = 0;
		try {
			sendTimeVal = Integer.parseInt(sendTime);
		} catch (NumberFormatException e) {
			// a non-numeric value counts as 0
		}
		int min = Commons.GetMinSendTime(sendTime, time);
		if (sendTimeVal < min) {
			EditTextPreference pref = getPreferenceManager().findPreference("custom_send_time_all");
            if (pref != null) {
                pref.setSummary(String.valueOf(min));
            }
            preferences.edit().putString("custom_send_time_all", String.valueOf(min)).commit();
		}
	}

	/**
	 * Agreeing and cancelling both store 40 for send_interval_custom and show it, so once the
	 * dialog closes the adaptive minimum is in place whatever was typed.
	 */
	private void showAdaptiveWarinig() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.pref_tariff_info_title));
		builder.setMessage(getString(R.string.adaptive_time_warning));

		builder.setOnCancelListener(dialogInterface -> {
			updateTime.setSummary("40");
			updateTime.setText("40");
			preferences.edit().putString("send_interval_custom", "40").commit();
		});

		builder.setPositiveButton(getString(R.string.agree_button), (dialog, id) -> {
			updateTime.setSummary("40");
			updateTime.setText("40");
			preferences.edit().putString("send_interval_custom", "40").commit();
		});

		builder.show();
	}

	/**
	 * Maps 0, 1 and 2 to the boot_up_start entries; other values give "".
	 */
	private String translateAutostart(int val) {
		String[] entries = getResources().getStringArray(R.array.boot_up_start);
		String summary = "";
		try {
			if (val == 0) {
				summary = entries[0];
			} else if (val == 1) {
				summary = entries[1];
			} else if (val == 2) {
				summary = entries[2];
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return summary;
	}

	/**
	 * Shown when server export or import is requested on a tarif_type other than 1.
	 */
	private void showWarinigTariff() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.pref_tariff_info_title));
		builder.setMessage(getString(R.string.pref_tariff_info_hint));

		builder.setPositiveButton(getString(com.lgt.updater.R.string.close), (dialog, id) -> {

		});

		builder.show();
	}

	/**
	 * Shown when login, password or reg_state block server export or import; Go opens the login
	 * form with the same extras as in initShareFriends.
	 */
	private void showWarinig() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.pref_auth_info_title));
		builder.setMessage(getString(R.string.account_error_message));

		builder.setPositiveButton(getString(R.string.go_btn_text), (dialog, id) -> {

			int reg_state = preferences.getInt("reg_state", -1);
			Intent i = Commons.get_login_form_params(getActivity());
			i.putExtra("reg_not_confirm", reg_state == 2);
			i.putExtra("start_from_settings", true);
			String login_caption = getString(R.string.login_form_caption_lgt, WebApi.getMonitoringPlatformName(requireContext()));
			boolean hostingUser = Commons.isHostingUser(getContext());
			if (hostingUser) {
				login_caption = getString(R.string.login_form_caption);
			}
			i.putExtra("reg_hosting", hostingUser);
			i.putExtra("login_caption", login_caption);

			startActivity(i);
		});

		builder.setNegativeButton(getString(android.R.string.cancel), (dialog, id) -> {

		});

		builder.show();
	}

	/**
	 * Asks what to do with the cached points of the old secondary protocol, passed as position,
	 * after an import changed it. Send runs sendData; Delete drops the old table and recreates;
	 * the neutral button writes position back to server2_protocol, so only the protocol part of
	 * the import is undone, then recreates.
	 */
	private void cacheAlertDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.pref_tariff_info_title));
		builder.setMessage(getString(R.string.cache_not_empty));

		builder.setPositiveButton(R.string.send_button, (dialog, id) -> sendData());

		builder.setNegativeButton(R.string.menu_delete, (dialog, id) -> {

            if (position == 0) {
                ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "wialon");
            }

            if (position == 1) {
                ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "mt_60");
            }

            if (position == 2) {
                ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "tk_102");
            }

            if (position == 3) {
                ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "gl_200");
            }

            CustomTools.recreateActivityCompat(getActivity());


        });

		builder.setNeutralButton(com.lgt.updater.R.string.cancel, (dialog, id) -> {

            preferences.edit().putInt("server2_protocol", position).commit();

            CustomTools.recreateActivityCompat(getActivity());

        });

		AlertDialog alert = builder.create();
		alert.show();

	}

    /**
     * Flushes the cache of the secondary protocol that was active before an import, using the
     * old_parPrefs snapshot, so the data goes to the old server, port and IMEI and not to the
     * newly imported ones. The network work runs on a plain thread. The result dialog is posted
     * back only if the fragment is still attached. send_result is 1 when something was sent and
     * no row is left in the table.
     */
    private void sendData() {

        // Without a network connection only a toast is shown and the cache stays as it is.
        if(CustomTools.haveNetworkConnection(requireContext(), Tag)) {

            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress_send_package));
            progressDialog.show();

            new Thread(() -> {

                // Stays 0 unless at least one packet is accepted; the row count check at the end
                // may set it back to 0.
                int send_result = 0;

                // Sending is attempted only when the old secondary server was enabled and its
                // server, port and IMEI are all non-empty. Otherwise nothing is sent and the
                // failure dialog is shown.
                try {
                if (old_parPrefs.isSecondaryServerEnable() && !old_parPrefs.getSecondaryServer().equals("") && !old_parPrefs.getSecondaryPort().equals("") && !old_parPrefs.getSecondaryImei().equals("")) {

                    // Only the block matching this number runs; the protocol blocks below re-read
                    // getSecondaryProtocol from the same snapshot and so agree with it.
                    int protocol_type = old_parPrefs.getSecondaryProtocol();
                    if (protocol_type == 0) {

                        ArrayList<ProtocolCache.Cache> wCacheList = ProtocolCache.getAllCacheItems(ProtocolCache.APP_DATABASE, "wialon");

                        if (wCacheList.size() != 0) {
                            // A port that is not a number ends the send in the catch below, as a failure.
                            Wialon wialon = new Wialon(getContext(), old_parPrefs.getServerName(ConnectionParams.ServerType.SECONDARY), Integer.parseInt(old_parPrefs.getSecondaryPort()));
                            // A null from openConnection skips sending; send_result stays 0 and
                            // the table is untouched.
                            if (wialon.openConnection() != null) {
                                String logRes = wialon.sendLoginPacket(old_parPrefs.getSecondaryImei(), old_parPrefs.getWialonPassword());
                                if (wialon.getLoginResult(logRes) == 1) {
                                    // A single cached item goes as a plain data packet. Only a
                                    // data result of 1 (#AD#1) counts as accepted, and only then
                                    // is the whole table emptied.
                                    if (wCacheList.size() == 1) {

                                        String dataRes = wialon.sendDataPacket(wCacheList.get(0).data);
                                        if (wialon.getDataResult(dataRes) == 1) {
                                            send_result = 1;
                                            Logger.i(Tag, "Wialon send data ok.", true);
                                            ProtocolCache.deleteAllCacheItems(ProtocolCache.APP_DATABASE, "wialon");
                                        } else {
                                            send_result = 0;
                                            Logger.e(Tag, "Wialon send data error. Data request incorrect, result:" + dataRes, true);
                                        }
                                    } else {

                                        // 15 or more items go in boxes of up to 15, joined with
                                        // "|", and the login is repeated before each further box.
                                        // Example: 32 items give boxes of 15, 15 and 2. A failed
                                        // relogin stops the loop and the remaining rows stay
                                        // cached.
                                        if (wCacheList.size() >= 15) {
                                            do {
                                                StringBuilder data = new StringBuilder();
                                                ArrayList<ProtocolCache.Cache> cacheSend = new ArrayList<>();
                                                for (int i = 0; i < Math.min(15, wCacheList.size()); i++) {
                                                    if (i > 0)
                                                        data.append("|");
                                                    data.append(wCacheList.get(i).data);
                                                    cacheSend.add(wCacheList.get(i));
                                                }
                                                // Protocol version 1 ends each box with an extra "|"
                                                // separator.
                                                if (old_parPrefs.getWialonProtocolVersion() == 1 && data.length() != 0) {
                                                    data.append("|");
                                                }
                                                String dataRes = wialon.sendBoxPacket(data.toString());
                                                // -1 from getBoxResult marks a rejected box; its
                                                // rows stay in the table, but they are still removed
                                                // from the local list so the loop moves on to the
                                                // next box.
                                                if (wialon.getBoxResult(dataRes) == -1) {
                                                    send_result = 0;
                                                    Logger.e(Tag, "Wialon send box data error. Data request incorrect", true);
                                                } else {
                                                    send_result = 1;
                                                    Logger.i(Tag, "Wialon send box data ok. Completed: " + wialon.getBoxResult(dataRes), true);
                                                    // Only the rows of this box are deleted; later
                                                    // boxes stay in the table until they are sent.
                                                    ProtocolCache.deleteCacheItems(ProtocolCache.APP_DATABASE, "wialon", cacheSend);
                                                }
                                                wCacheList.removeAll(cacheSend);
                                                cacheSend.clear();
                                                if (wCacheList.size() != 0) {
                                                    logRes = wialon.sendLoginPacket(old_parPrefs.getSecondaryImei(), old_parPrefs.getWialonPassword());
                                                    if (wialon.getLoginResult(logRes) != 1) {
                                                        Logger.e(Tag, "Wialon send data error. Login request incorrect, result:" + logRes, true);
                                                        break;
                                                    }
                                                }
                                            } while (wCacheList.size() > 0);
                                        } else {

                                            // 2 to 14 items go as one box.
                                            StringBuilder data = new StringBuilder();
                                            for (int i = 0; i < wCacheList.size(); i++) {
                                                if (i > 0)
                                                    data.append("|");
                                                data.append(wCacheList.get(i).data);
                                            }

                                            if (old_parPrefs.getWialonProtocolVersion() == 1 && data.length() != 0) {
                                                data.append("|");
                                            }

                                            String dataRes = wialon.sendBoxPacket(data.toString());
                                            if (wialon.getBoxResult(dataRes) == -1) {
                                                Logger.e(Tag, "Wialon send box data error. Data request incorrect", true);
                                            } else {
                                                send_result = 1;
                                                Logger.i(Tag, "Wialon send box data ok. Completed: " + wialon.getBoxResult(dataRes), true);
                                                // When the reported count equals the list size the
                                                // table is emptied in one call; otherwise the rows
                                                // of the list are deleted by item.
                                                if (wialon.getBoxResult(dataRes) == wCacheList.size()) {
                                                    ProtocolCache.deleteAllCacheItems(ProtocolCache.APP_DATABASE, "wialon");
                                                } else {
                                                    ProtocolCache.deleteCacheItems(ProtocolCache.APP_DATABASE, "wialon", wCacheList);
                                                }
                                            }
                                        }

                                    }

                                } else {
                                    send_result = 0;
                                    Logger.e(Tag, "Wialon send data error. Login request incorrect, result:" + logRes, true);
                                }

                                wialon.closeConnection();
                            }
                        }
                    }

                    if (old_parPrefs.getSecondaryProtocol() == 1) {

                        ArrayList<ProtocolCache.Cache> mtCacheList = ProtocolCache.getAllCacheItems(ProtocolCache.APP_DATABASE, "mt_60");

                        if (mtCacheList.size() != 0) {
                            // Rows are sent one per packet over a single connection, which is
                            // closed after the last row.
                            Mt60 mt = new Mt60(getContext(), old_parPrefs.getServerName(ConnectionParams.ServerType.SECONDARY), Integer.parseInt(old_parPrefs.getSecondaryPort()));

                            if (mt.openConnection() != null) {
                                for (ProtocolCache.Cache cache : mtCacheList) {
                                    String disp = mt.sendDataPacket(cache.data);
                                    // For protocol 1 both "DATA ACCEPT" and an empty reply count
                                    // as success. Each success deletes its own row from the table.
                                    if (disp.equals("DATA ACCEPT") || disp.equals("")) {
                                        Logger.i(Tag, "MT60 send data complete ok. " + disp, true);
                                        send_result = 1;
                                        ProtocolCache.deleteCacheItems(ProtocolCache.APP_DATABASE, "mt_60", new ArrayList<>(Collections.singletonList(cache)));
                                    } else {
                                        Logger.e(Tag, "MT60 send data error. " + disp, true);
                                    }
                                }
                                mt.closeConnection();
                            }
                        }
                    }

                    if (old_parPrefs.getSecondaryProtocol() == 3) {

                        ArrayList<ProtocolCache.Cache> glCacheList = ProtocolCache.getAllCacheItems(ProtocolCache.APP_DATABASE, "gl_200");

                        if (glCacheList.size() != 0) {
                            Gl200 gl = new Gl200(getContext(), old_parPrefs.getServerName(ConnectionParams.ServerType.SECONDARY), Integer.parseInt(old_parPrefs.getSecondaryPort()));
                            if (gl.openConnection() != null) {

                                for (ProtocolCache.Cache cache : glCacheList) {
                                    // Each reply is logged and counted as a success without
                                    // checking its text.
                                    String disp = gl.sendDataPacket(cache.data);
                                    Logger.i(Tag, "GL200 send data complete ok. " + disp, true);
                                    send_result = 1;
                                    ProtocolCache.deleteCacheItems(ProtocolCache.APP_DATABASE, "gl_200", glCacheList);
                                }
                                gl.closeConnection();
                            }
                        }
                    }

                    if (old_parPrefs.getSecondaryProtocol() == 2) {

                        ArrayList<ProtocolCache.Cache> tkCacheList = ProtocolCache.getAllCacheItems(ProtocolCache.APP_DATABASE, "tk_102");
                        if (tkCacheList.size() != 0) {
                            Tk102 tk102 = new Tk102(getContext(), old_parPrefs.getServerName(ConnectionParams.ServerType.SECONDARY), Integer.parseInt(old_parPrefs.getSecondaryPort()));
                            String disp;
                            // A failed connection is logged here, unlike the other protocols, and
                            // the table is untouched.
                            if (tk102.openConnection() != null) {
                                for (ProtocolCache.Cache cache : tkCacheList) {
                                    disp = tk102.sendDataPacket(cache.data);
                                    if (disp.equals("DATA ACCEPT")) {
                                        Logger.i(Tag, "TK102 send data complete ok. " + disp, true);
                                        send_result = 1;
                                        ProtocolCache.deleteCacheItems(ProtocolCache.APP_DATABASE, "tk_102", new ArrayList<>(Collections.singletonList(cache)));
                                    } else {
                                        Logger.e(Tag, "TK102 send data error. " + disp, true);
                                    }
                                }
                                tk102.closeConnection();
                            } else {
                                Logger.e(Tag, "TK102 send data error. ", true);
                            }
                        }
                    }

                    // Rows whose send failed are still in the table: the send counts as failed,
                    // so they are kept for a retry and not dropped with the table.
                    if (send_result == 1 && ProtocolCache.getCacheCount(ProtocolCache.APP_DATABASE, ProtocolCache.tableOf(protocol_type)) != 0)
                        send_result = 0;
                }
                } catch (Exception e) {
                    // A failed send still reaches the result dialog below.
                    Logger.e(Tag, "", e, true);
                }

                // The result dialog appears only while the fragment is attached; otherwise the
                // cache stays as the thread left it.
                if (isAdded()) {
                        int finalSend_result = send_result;
                        requireActivity().runOnUiThread(() -> {

							// Read from the same snapshot the thread used, so the table dropped or
							// offered below is the one just sent.
							int oldProtocol = old_parPrefs.getSecondaryProtocol();
                            progressDialog.dismiss();

                            // After a success the emptied cache table of the old protocol is
                            // dropped.
                            if (finalSend_result == 1) {
                                if (oldProtocol == 0) {
                                    ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "wialon");
                                }
                                if (oldProtocol == 1) {
                                    ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "mt_60");
                                }
                                if (oldProtocol == 2) {
                                    ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "tk_102");
                                }
                                if (oldProtocol == 3) {
                                    ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "gl_200");
                                }
                            }

                            String message = finalSend_result == 1 ? getString(R.string.package_sended1) : getString(R.string.package_sended_fail2);

                            // No dialog is shown while the activity is finishing.
                            if (!requireActivity().isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.package_sended_title));
                                builder.setMessage(message);

								if (finalSend_result == 1) {
                                    builder.setPositiveButton(com.app.lgtregistration.R.string.ok, (dialog, id) -> CustomTools.recreateActivityCompat(getActivity()));
                                } else {
									// Send runs the whole of sendData again with the same
									// snapshot; only rows still in the table are sent.
									builder.setPositiveButton(R.string.send_button, (dialog, id) -> sendData());

									builder.setNegativeButton(R.string.menu_delete, (dialog, id) -> {

										// delete table

                                        if (oldProtocol == 0) {
                                            ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "wialon");
                                        }
										if (oldProtocol == 1) {
                                            ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "mt_60");
                                        }
										if (oldProtocol == 2) {
                                            ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "tk_102");
                                        }
										if (oldProtocol == 3) {
                                            ProtocolCache.dropCacheTable(ProtocolCache.APP_DATABASE, "gl_200");
                                        }

                                        CustomTools.recreateActivityCompat(getActivity());
                                    });

									// Writes the old protocol back into server2_protocol, so the
									// remaining rows stay in the table of the protocol that is
									// active again, then recreates.
									builder.setNeutralButton(com.lgt.updater.R.string.cancel, (dialog, id) -> {

										// return old protocol

                                        preferences.edit().putInt("server2_protocol", old_parPrefs.getSecondaryProtocol()).commit();

                                        CustomTools.recreateActivityCompat(getActivity());
                                    });
								}

								AlertDialog alert = builder.create();
								alert.show();
							}
                        });
                    }
            }).start();

        } else {
            CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
        }


    }
}
