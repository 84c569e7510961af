package com.pribevex.mguard;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mguard.R;

class RecommendClickListener implements View.OnClickListener {

    final GuardSettingsActivity activity;

    RecommendClickListener(GuardSettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.e("GuardSettingsActivity","recommend button clicked");
        activity.logger.writeLog(activity, "GuardSettingsActivity recommend button clicked");

        // Only empty text shows the warning. Whitespace-only input passes this check.
        if(activity.recommendNumber.getText().toString().length() >0) {
            String number = activity.recommendNumber.getText().toString();
            // The message is recommend text, then user name, then download link, joined here with
            // no separator added.
            String message = activity.getResources().getString(R.string.recommend_message) + activity.getUserName()
                    + activity.getResources().getString(R.string.download_link);
            Log.e("GuardSettingsActivity","recommend to number " + number + " the message is " + message +
                    " with length " + message.length());
            activity.sendRecommendation(number, message);
        }
        else{
            Toast.makeText(activity, activity.getResources().getString(R.string.no_number),Toast.LENGTH_SHORT).show();
        }

    }
}
