package com.pribevex.mguard;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class ChangeInfoClickListener implements View.OnClickListener {

    final GuardSettingsActivity activity;

    ChangeInfoClickListener(GuardSettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d("AHOY!", "change info button clicked");
        activity.logger.writeLog(activity, "GuardSettingsActivity change info button clicked");
        Intent intent = new Intent(activity, InfoCollectDialog.class);
        intent.putExtra("necessary", false);
        // Request code 1 tells this result apart from the reset request, which uses 2.
        activity.startActivityForResult(intent,1);
    }
}
