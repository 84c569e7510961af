package com.pribevex.mguard;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class ResetClickListener implements View.OnClickListener {

    final GuardSettingsActivity activity;

    ResetClickListener(GuardSettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d("HEYA!", " reset button clicked");
        activity.logger.writeLog(activity, "GuardSettingsActivity reset button clicked");
        Intent i = new Intent(activity, LocationReaderActivity.class);
        // Location may come from any provider, not only GPS.
        i.putExtra("only GPS", false);
        i.putExtra("communicate", true);
        // Request code 2 tells this result apart from the change-info request, which uses 1.
        activity.startActivityForResult(i, 2);
    }
}
