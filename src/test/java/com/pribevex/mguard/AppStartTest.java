/*
 * Checks MainActivity's routing under Robolectric. With no personal file, it starts
 * InfoCollectDialog marked "necessary" and finishes. Once the file exists, a new MainActivity
 * starts GuardSettingsActivity instead. Both halves share the application's files directory, so
 * the file must be written between the two runs.
 */
package com.pribevex.mguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunAsksForPersonalInfoLaterOpensSettings() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(InfoCollectDialog.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("necessary", false));
        assertTrue(first.isFinishing());

        // MainActivity only tests whether the file exists; the text written here is never read by
        // it.
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("mGuardPersonalFile.txt", 0)) {
            out.write("FIRST NAME = Ana\nLAST NAME = Petrovic\n".getBytes());
        }
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GuardSettingsActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
