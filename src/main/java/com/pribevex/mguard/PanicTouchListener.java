package com.pribevex.mguard;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.mguard.R;

class PanicTouchListener implements View.OnTouchListener {

    final GuardSettingsActivity activity;

    PanicTouchListener(GuardSettingsActivity activity){
        this.activity = activity;
    }

    /**
     * Runs for every MotionEvent; only the press itself (ACTION_DOWN) shows the toast.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
        String message = activity.getResources().getString(R.string.panic_number) + GuardSettingsActivity.panicContact.getNumber();
        activity.logger.writeLog(activity, "GuardSettingsActivity panic button pressed");
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        // Returning false leaves the touch unconsumed, so the view's other handling still runs.
        return false;
    }
}
