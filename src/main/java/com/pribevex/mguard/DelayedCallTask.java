package com.pribevex.mguard;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

class DelayedCallTask implements Runnable {

    final MainActivity activity;
    final String number;
    final String callType;

    DelayedCallTask(MainActivity activity, String number, String callType){
        this.activity = activity;
        this.number = number;
        this.callType = callType;
    }

    @Override
    public void run() {
        // prepare throws if the thread already has a Looper, so this must run on a fresh thread.
        Looper.prepare();
        Log.e("New thread started now", "waiting 2 seconds");
        //create an intent to start the panic caller
        Intent callIntent = new Intent(activity, PanicCaller.class);
        // NO_USER_ACTION keeps the switch to the caller from counting as the user leaving.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // These extra keys must match what PanicCaller reads.
        callIntent.putExtra("number to call", number);
        callIntent.putExtra("speed dial call", true);
        callIntent.putExtra("call type", callType);
        activity.log.writeLog(activity, "MainActivity starting the intent to make a call...");
        Log.e("MainActivity", "Making delayed call, starting panic intent");
        activity.startActivity(callIntent);
        Log.e("MainActivity", "Making delayed call, this is after starting panic intent");
    }
}
