/*
 * Opens one preference screen chosen by the launch source carried in the intent. An intent without
 * that extra is treated as coming from the live preview.
 */
package com.renlara.camera.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.renlara.camera.R;

/** Settings screen: shows the options of the screen that launched it. */
public class SettingsActivity extends AppCompatActivity {

    public static final String EXTRA_LAUNCH_SOURCE = "extra_launch_source";

    /** The screen the settings were opened from. */
    public enum LaunchSource {
        LIVE_PREVIEW
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A value of another Serializable type under this key would fail the cast with a
        // ClassCastException.
        LaunchSource launchSource =
                (LaunchSource) getIntent().getSerializableExtra(EXTRA_LAUNCH_SOURCE);
        if (launchSource == null) {
            launchSource = LaunchSource.LIVE_PREVIEW;
        }
        setTitle(R.string.settings_title);

        // On recreation the fragment manager restores the fragment added before, so it is only
        // added when there is no saved state.
        if (savedInstanceState == null && launchSource == LaunchSource.LIVE_PREVIEW) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new LivePreviewPreferenceFragment())
                    .commit();
        }
    }

    /** Options read by the live preview's processors. */
    public static class LivePreviewPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_live_preview);
        }
    }
}
