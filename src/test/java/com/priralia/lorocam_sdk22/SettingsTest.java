/*
 * Opens the settings screen the way a user does, from the camera screen's settings button, and
 * inspects its PreferenceFragment. The setup gives the back camera an earlier stored choice and
 * the front camera only 16:9 sizes with nothing stored, so the tests can show both a kept value
 * and a default. Dialogs are read through the latest-dialog shadow. The intents their buttons
 * start are read after the main looper is idled.
 */
package com.priralia.lorocam_sdk22;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened by MainActivity's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private PreferenceFragment settings;

    @Before
    public void openSettings() throws Exception {
        // The back size is an earlier choice; the front camera has no 4:3 size and none is stored.
        Device.prepare("640x480", "");
        // Replaces the front list declared by Device with two 16:9 sizes.
        Camera.open(1).getParameters().set("preview-size-values", "1280x720,1920x1080");
        main = Device.startCamera().get();
        main.settingsClick(null);
        Intent open = shadowOf(main).getNextStartedActivity();
        Settings activity = Robolectric.buildActivity(Settings.class, open).setup().get();
        // The preferences live in a fragment placed in the activity's content view.
        settings = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    @Test
    public void resolutionListsShowTheCameraSizesLargestFirstAndKeepAnEarlierChoice() {
        ListPreference back = (ListPreference) settings.findPreference("lp_video_size_back");
        // Each entry shows width x height and its ratio; the values are the WxH strings stored in
        // preferences.
        assertArrayEquals(new CharSequence[] {"1920 x 1080 [16:9]", "1280 x 960 [4:3]",
                "1280 x 720 [16:9]", "640 x 480 [4:3]"}, back.getEntries());
        assertArrayEquals(new CharSequence[] {"1920x1080", "1280x960", "1280x720", "640x480"},
                back.getEntryValues());
        // 640x480 is not the largest entry, so this value is the stored choice, kept.
        assertEquals("640x480", back.getValue());

        ListPreference front = (ListPreference) settings.findPreference("lp_video_size_front");
        assertArrayEquals(new CharSequence[] {"1920x1080", "1280x720"}, front.getEntryValues());
        // With nothing stored and no 4:3 size, the front list takes its largest size, 1920x1080.
        assertEquals("1920x1080", front.getValue());
    }

    @Test
    public void logoCheckboxStaysOnAndItsPromptOpensThePremiumPage() {
        String market = main.getString(R.string.url_premium_market);
        CheckBoxPreference logo = (CheckBoxPreference) settings.findPreference("cb_show_video_logo");
        assertTrue(logo.isChecked());
        logo.performClick(settings.getPreferenceScreen());
        // The click does not clear the box; it opens the buy-premium prompt instead.
        assertTrue(logo.isChecked());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.buy_premium), message(prompt));
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs pending main-looper work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(market), Device.nextStartedUri());

        String https = main.getString(R.string.url_premium_https);
        // With only a browser resolving the https page, the same button opens that page instead.
        Device.onlyBrowserOpens(https);
        logo.performClick(settings.getPreferenceScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(https), Device.nextStartedUri());
    }

    @Test
    public void aboutShowsTheAboutTextAndTheEmailAddress() {
        settings.findPreference("pr_about").performClick(settings.getPreferenceScreen());
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The message is the about text, a blank line, then the email address.
        assertEquals(main.getString(R.string.about_text) + "\n\n" + main.getString(R.string.my_email),
                message((AlertDialog) about));
    }

    /**
     * Reads the dialog's message view through the platform id android.R.id.message.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
