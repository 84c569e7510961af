/*
 * Clicks or touches each control of GuardSettingsActivity and checks what follows: a dialog with
 * links, an activity started for result with its request code and extras, a toast, or an SMS. A
 * fresh activity is built before each test, and Robolectric resets app files between tests, so a
 * personal file written in one test does not carry into another.
 */
package com.pribevex.mguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mguard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import android.telephony.SmsManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    GuardSettingsActivity settings;

    @Before
    public void openSettings() throws Exception {
        settings = Robolectric.buildActivity(GuardSettingsActivity.class).setup().get();
    }

    @Test
    public void aboutShowsLinkedText() {
        settings.findViewById(R.id.about).performClick();
        // At least two clickable URL spans must survive in the dialog's message text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) shadowOf(dialog).getView();
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), URLSpan.class);
        assertTrue(links.length >= 2);
    }

    @Test
    public void changeInfoOpensOptionalInfoDialog() {
        settings.findViewById(R.id.change_info).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(InfoCollectDialog.class.getName(), started.intent.getComponent().getClassName());
        // The default of true means a missing extra fails the test; the info form must be asked
        // for with false explicitly.
        assertFalse(started.intent.getBooleanExtra("necessary", true));
        assertEquals(1, started.requestCode);
    }

    @Test
    public void panicTouchShowsTextAndNumber() {
        // The panic button answers a touch-down, not a click; with no settings file, the toast
        // shows the label followed by 112.
        settings.findViewById(R.id.panic).dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(settings.getString(R.string.panic_number) + "112", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recommendSendsSmsOrWarns() throws Exception {
        // With the number field empty, the click only warns and sends no SMS.
        settings.findViewById(R.id.recommend).performClick();
        assertEquals(settings.getString(R.string.no_number), ShadowToast.getTextOfLatestToast());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        try (FileOutputStream out = settings.openFileOutput("mGuardPersonalFile.txt", 0)) {
            // The last name's ć comes out as a plain c in the expected message.
            out.write("FIRST NAME = Ana\nLAST NAME = Petrović\n".getBytes("UTF-8"));
        }
        // recommendNumber is reachable from the test because it is not private.
        settings.recommendNumber.setText("+381641234567");
        settings.findViewById(R.id.recommend).performClick();
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+381641234567", sent.getDestinationAddress());
        // Joined together, the multipart parts give the message text, the full name and the
        // download link, separated by single spaces.
        assertEquals(settings.getString(R.string.recommend_message) + " Ana Petrovic "
                + settings.getString(R.string.download_link), String.join("", sent.getParts()));
    }

    @Test
    public void resetReadsLocationAndTellsTheUser() {
        settings.findViewById(R.id.reset).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LocationReaderActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request codes differ, 1 for the info form and 2 here, so the activity can tell which
        // result comes back.
        assertTrue(started.intent.getBooleanExtra("communicate", false));
        assertEquals(2, started.requestCode);
    }
}
