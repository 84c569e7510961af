/*
 * Drives the panic flow under Robolectric: alternating screen-off and screen-on broadcasts act as
 * button presses, and each activity the app starts is then built by hand so that its code runs and
 * starts the next one. The first test follows four presses through MainActivity and PanicCaller to
 * a call and a location text, then checks the speaker once the phone goes off-hook. The other two
 * check that nothing starts during a call or after eleven presses, and that going idle ends the
 * emergency.
 */
package com.pribevex.mguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PanicTest {

    final MGuardApplication app = (MGuardApplication) RuntimeEnvironment.getApplication();
    final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Even indices send SCREEN_OFF, so press(4) sends off, on, off, on; idling after each one lets
     * the receiver handle a broadcast before the next is sent.
     */
    void press(int times) {
        for (int i = 0; i < times; i++) {
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Sleeps 50 ms between checks, at most 100 times (about five seconds of real time), and
     * returns null if nothing was started; the second test relies on that null.
     */
    Intent nextStarted() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void fourPressesCallThePanicNumberOnTheSpeakerAndSendTheAlert() throws Exception {
        LocationReaderTest.writeFile(app, "mGuardSettings.txt", "PANIC BUTTON = +381641112223\n");
        press(4);
        Thread.sleep(3000);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("+381641112223", main.getStringExtra("number to call"));

        // Building MainActivity from the captured intent runs its code, and two seconds of looper
        // time let it start PanicCaller.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent panic = nextStarted();
        assertEquals(PanicCaller.class.getName(), panic.getComponent().getClassName());

        PanicCaller caller = Robolectric.buildActivity(PanicCaller.class, panic).setup().get();
        // PanicCaller starts the location reader at once, and the call only after a further second
        // of looper time.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationReaderActivity.class.getName(), alert.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+381641112223", call.getDataString());
        assertTrue(caller.isFinishing());

        // A fresh LocationReaderTest supplies its phone setup and its fixAt helper, so the fix
        // below reaches the reader and triggers the text to the panic number.
        LocationReaderTest phone = new LocationReaderTest();
        phone.phoneWithPlayServicesAndLocation();
        Robolectric.buildActivity(LocationReaderActivity.class, alert).setup();
        phone.fixAt(44.8125, 20.4612, null, null);
        assertEquals("+381641112223", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().contains("44.8125"));

        // The speaker comes on only when the phone goes off-hook during this emergency; the last
        // test shows that an ordinary call leaves it off.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    @Test
    public void noCallDuringACallNorForElevenPresses() throws Exception {
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        press(4);
        Thread.sleep(3000);
        assertNull(nextStarted());

        // Back to idle, eleven presses, more than four, must start nothing either.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        press(11);
        Thread.sleep(3000);
        assertNull(nextStarted());
    }

    @Test
    public void idleEndsTheEmergencyAndAnOrdinaryCallGetsNoSpeaker() {
        app.setEmergency(true);
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isEmergency());
        assertFalse(app.isCallInProgress());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isCallInProgress());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
