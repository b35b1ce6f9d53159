/*
 * Checks the activation screen. The device ID is shown in upper case and the version is shown. A
 * wrong key or an empty field must leave nothing saved, start no activity and keep the screen
 * open. Each test starts from Host.prepare, so the device's ANDROID_ID is known.
 */
package com.renlara.camera.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.renlara.camera.Host;
import com.renlara.camera.R;
import com.renlara.camera.preference.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The activation screen, behind which every other screen starts. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    private LicenseActivity activity;

    @Before
    public void setUp() {
        Host.prepare();
        // setup() runs the activity to resumed, so its views are filled before each test reads
        // them.
        activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
    }

    @Test
    public void showsDeviceIdAndVersionAndRefusesAnotherDeviceName() {
        // The screen shows the ANDROID_ID in upper case.
        assertEquals(Host.ANDROID_ID.toUpperCase(),
                ((TextView) activity.findViewById(R.id.textDeviceID)).getText().toString());
        assertEquals("Versione 2.0.4", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());

        ((EditText) activity.findViewById(R.id.textDeviceKey)).setText("another-device");
        // A key that does not match the device shows the activation error toast and changes
        // nothing else.
        activity.findViewById(R.id.buttonConfirmKey).performClick();

        assertEquals(activity.getString(R.string.activation_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // The device name is only saved after a successful activation.
        assertNull(PreferenceUtils.getDeviceName(activity));
    }

    @Test
    public void emptyNameDoesNothing() {
        // With the key field left empty, the click shows no toast at all.
        activity.findViewById(R.id.buttonConfirmKey).performClick();

        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyNotComputedForTheIdSavesAndStartsNothing() {
        String id = Host.ANDROID_ID.toUpperCase();
        // The key computed for this ID with one extra character appended does not match, so
        // neither the ID nor the key may be saved.
        activity.confirmKey(id, LicenseUtils.CalcolaCodice(id) + "0");

        assertNull(PreferenceUtils.getDeviceID(activity));
        assertNull(PreferenceUtils.getDeviceKey(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
