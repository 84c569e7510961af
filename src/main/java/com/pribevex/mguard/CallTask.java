package com.pribevex.mguard;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class CallTask implements Runnable {

    final PanicCaller caller;

    CallTask(PanicCaller caller){
        this.caller = caller;
    }

    @Override
    public void run() {

        //create an intent to make the call action
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // NEW_TASK lets the call start as its own task. ACTION_CALL dials directly and needs the
        // call permission.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(Uri.parse("tel:" + caller.numberToCall));

        Log.d("number found", "about to call");
        caller.log.writeLog(caller, "PanicCaller waiting over, making call and then finishing activity");
        caller.startActivity(callIntent);
        // Finishing right away keeps PanicCaller off the back stack.
        caller.finish();
    }
}
