/*
 * Shows one preference screen and reports back to its caller through a shared result Intent. The
 * activity sets the static NoSQLite handle and the static returnIntent before the nested static
 * fragment can run, because the fragment reads both fields. Clicking the text-size preference puts
 * SETTINGS_TEXT_RESULT into returnIntent. Back, or the toolbar's up button, then hands that Intent
 * back with RESULT_OK, so the caller knows to reapply its text size. The other preferences open
 * dialogs that clear stored data through NoSQLite and refresh the cache-size summary, or show
 * information.
 */
package com.dallanix.thenationapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.dallanix.thenationapp.utils.Definitions;
import com.dallanix.thenationapp.utils.NoSQLite;

import java.io.File;

/**
 * Settings screen that shows the app's main preferences.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
	/**
	 * Static so the nested static fragment can reach it. It is assigned before any fragment is
	 * created.
	 */
	static NoSQLite db;

	//logging tag
	private static final String TAG = "SettingsActivity";
	/**
	 * Static so the fragment's click listener can add extras. A fresh Intent is made when a visit
	 * starts, so extras from an earlier visit don't carry over; a rotation keeps them.
	 */
	private static Intent returnIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate, because on recreation super.onCreate restores the
		// fragment, and the fragment's onCreate reads db straight away.
		db = new NoSQLite(getApplicationContext());

		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A null savedInstanceState means a new visit, so any extras left from an earlier visit
		// are dropped. On rotation the existing Intent is kept, unless the static was cleared, for
		// example after the process was restarted.
		if (savedInstanceState == null || returnIntent == null) {
			returnIntent = new Intent();
		}

		// Using replace rather than add means only one fragment sits in the content view, even
		// when restored fragments are recreated.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new MainPreferenceFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//Back button
		if(id == android.R.id.home) {
			// The up button goes through onBackPressed, so it returns the same result as the
			// hardware back key.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener
			sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// If the stored value is not among the list's entry values, findIndexOfValue
				// returns -1 and the summary below is set to null.
				int index = listPreference.findIndexOfValue(stringValue);

				preference.setSummary(
						index >= 0
								? listPreference.getEntries()[index]
								: null);
			} else {
				preference.setSummary(stringValue);
			}

			// Returning true lets the new value be saved; the listener only updates the summary.
			return true;
		}
	};

	private static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Calling the listener once by hand fills in the summary from the stored value when the
		// screen opens, not only after a change. An unset key gives "", which for a list
		// preference matches no entry and leaves the summary empty.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, returnIntent);
		this.finish();
	}

	/**
	 * This fragment shows main preferences only.
	 */
	public static class MainPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_main);

			Preference PrefTextSize = findPreference(getString(R.string.pref_text_size_key));
			bindPreferenceSummaryToValue(PrefTextSize);
			PrefTextSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The extra is set when the preference is clicked, before any choice is made,
					// so cancelling its dialog still counts as a change. The caller simply reads
					// the preference again.
					returnIntent.putExtra(Definitions.SETTINGS_TEXT_RESULT, "changed");
					// Returning false leaves the click unhandled, so the preference still opens
					// its own selection dialog.
					return false;
				}
			});

			final Preference cacheFlush = findPreference(getString(R.string.key_flush_cache));
			// The size is read once when the fragment is created; both delete dialogs below read
			// it again after their work so the summary stays current.
			cacheFlush.setSummary("Cache size: " + db.getCacheSize());
			cacheFlush.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainPreferenceFragment.this.getActivity());
					builder.setIcon(R.mipmap.ic_delete_empty);
					builder.setTitle(R.string.flush_cache_title);
					builder.setMessage(R.string.flush_cache_question);
					builder.setPositiveButton(R.string.flush_pos_btn,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							db.flushCache();
							cacheFlush.setSummary("Cache size: " + db.getCacheSize());
						}
					});
					builder.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
					return false;
				}
			});

			// The path is built once, from the external storage root plus APP_DATA_PATH, and the
			// delete dialog below captures it.
			final File AppDataFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Definitions.APP_DATA_PATH);

			Preference DelAppCache = findPreference(getString(R.string.key_del_app_cache));
			DelAppCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainPreferenceFragment.this.getActivity());
					builder.setIcon(R.mipmap.ic_delete_empty);
					builder.setTitle(R.string.del_app_cache_title);
					builder.setMessage(R.string.del_app_cache_question);
					builder.setPositiveButton(R.string.del_app_cache_pos_btn,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// After deleting the app data directory, this updates the summary on
							// the cache-flush preference, not on this preference.
							db.delDir(AppDataFile, null);
							cacheFlush.setSummary("Cache size: " + db.getCacheSize());
						}
					});
					builder.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();

					return false;
				}
			});

			Preference AboutApp = findPreference(getString(R.string.key_about));
			AboutApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainPreferenceFragment.this.getActivity());
					builder.setIcon(R.mipmap.ic_information_outline);
					builder.setTitle(R.string.about_app);
					builder.setMessage("Daily News App v1.0\nhttps://www.news.example");

					AlertDialog alert = builder.create();
					alert.show();

					return false;
				}
			});

			Preference Credits = findPreference(getString(R.string.key_credits));
			Credits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainPreferenceFragment.this.getActivity());
					builder.setIcon(R.mipmap.ic_crown);
					builder.setTitle(R.string.app_credit);
					builder.setMessage("");

					AlertDialog alert = builder.create();
					alert.show();

					return false;
				}
			});
		}
	}
}
