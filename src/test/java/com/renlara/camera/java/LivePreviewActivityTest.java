/*
 * Tests the camera screen through Host. The preview must start and show an empty status line. The
 * zoom bar must drive the camera and persist its value across a new screen, and must not fail
 * without a camera. The settings button must open the live preview options, whose switches change
 * what PreferenceUtils reports.
 */
package com.renlara.camera.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlara.camera.Host;
import com.renlara.camera.R;
import com.renlara.camera.preference.PreferenceUtils;
import com.renlara.camera.preference.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera screen with its status lines, zoom bar and settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewActivityTest {

    @Before
    public void setUp() {
        // Each test begins as a fresh app start with emptied singletons and no permissions
        // granted.
        Host.prepare();
    }

    @Test
    public void opensTheCameraAndTheZoomBarMovesAndKeepsTheZoom() {
        LivePreviewActivity activity = Host.startLivePreview(null);

        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());
        assertEquals("Read: 0 - Last: --", ((TextView) activity.findViewById(R.id.textStatus)).getText().toString());

        ((SeekBar) activity.findViewById(R.id.seekBarZoom)).setProgress(40);
        // Progress 40 is a percentage of Host's max zoom of 50, so the camera zoom becomes 20.
        assertEquals(20, Host.camera(activity).getParameters().getZoom());
        // The bar value itself, not the camera zoom, is what gets stored.
        assertEquals(40, PreferenceUtils.getZoom(activity));

        // A new screen reads the stored 40 and reapplies it to both the bar and the camera.
        LivePreviewActivity next = Host.startLivePreview(null);
        assertEquals(40, ((SeekBar) next.findViewById(R.id.seekBarZoom)).getProgress());
        assertEquals(20, Host.camera(next).getParameters().getZoom());
    }

    @Test
    public void zoomBarMovesWithoutACamera() {
        // Built directly rather than through Host.startLivePreview, so no permissions are granted
        // and no surface callbacks run; the test only requires setProgress not to throw.
        LivePreviewActivity activity = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();

        ((SeekBar) activity.findViewById(R.id.seekBarZoom)).setProgress(40);
    }

    @Test
    public void settingsButtonOpensTheOptionsThatTheProcessorsRead() {
        LivePreviewActivity activity = Host.startLivePreview(null);

        activity.findViewById(R.id.settings_button).performClick();

        // Skips any started intents that lack a component or name another class.
        Intent intent = Host.nextStarted(SettingsActivity.class);
        // The key literal equals SettingsActivity.EXTRA_LAUNCH_SOURCE.
        assertEquals(SettingsActivity.LaunchSource.LIVE_PREVIEW, intent.getSerializableExtra("extra_launch_source"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The live preview preference screen holds four entries.
        assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());

        // Before any change these read PreferenceUtils' defaults: grouping on, language tag off.
        assertTrue(PreferenceUtils.shouldGroupRecognizedTextInBlocks(activity));
        assertFalse(PreferenceUtils.showLanguageTag(activity));
        ((TwoStatePreference) fragment.findPreference(settings.getString(R.string.pref_key_group_recognized_text_in_blocks))).setChecked(false);
        ((TwoStatePreference) fragment.findPreference(settings.getString(R.string.pref_key_show_language_tag))).setChecked(true);
        // Checking the switches writes the default shared preferences, which PreferenceUtils reads
        // through the activity's context.
        assertFalse(PreferenceUtils.shouldGroupRecognizedTextInBlocks(activity));
        assertTrue(PreferenceUtils.showLanguageTag(activity));
    }
}
