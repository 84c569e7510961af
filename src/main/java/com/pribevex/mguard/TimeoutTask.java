/*
 * Posts its work to the activity's UI thread, so it may be run from any thread. It does nothing if
 * the activity is already finishing or destroyed, so an ending that came first keeps its result.
 */
package com.pribevex.mguard;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.mguard.R;

/**
 * Ends a LocationReaderActivity that no fix has ended within its time, as the other failure paths
 * do.
 */
class TimeoutTask implements Runnable {

    final LocationReaderActivity activity;

    TimeoutTask(LocationReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            activity.logger.writeLog(activity, "LocationReaderActivity no location in time, returning");
            // Runs RemoveLocationUpdatesTask directly on this thread before the result is set.
            new RemoveLocationUpdatesTask(activity).run();
            if (activity.communicate) Toast.makeText(activity,
                    activity.getResources().getString(R.string.location_unable), Toast.LENGTH_LONG).show();
            Intent output = new Intent();
            output.putExtra("current latitude", activity.latitudeText);
            output.putExtra("current longitude", activity.longitudeText);
            // The result carries whatever the latitude and longitude texts hold; with no fix the
            // tests read "undefined" here.
            activity.setResult(Activity.RESULT_CANCELED, output);
            // Runs that finish after their result still send the SMS alert before finishing.
            if (activity.finishAfterResult) activity.sendSmsAlert();
            activity.finish();
        });
    }
}
