package com.pribevex.mguard;

import android.util.Log;
import android.view.View;

class AboutClickListener implements View.OnClickListener {

    final GuardSettingsActivity activity;

    AboutClickListener(GuardSettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d("HEYA!", "about button clicked");
        activity.logger.writeLog(activity, "GuardSettingsActivity about button clicked");
        // Each click builds a new dialog, which can be closed by back or by an outside tap.
        AboutDialog.createAboutDialog(activity).show();
    }
}
