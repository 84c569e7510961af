/*
 * Runs off the receiver's thread: waits waitTime (3000 ms) so further presses can still be
 * counted, then places the panic call only if the receiver's count is from 4 to 10 and no call is
 * in progress. The call path sets the emergency flag, reads the panic number from the settings
 * file and opens MainActivity with it. At the end it sets pressCount back to 1.
 */
package com.pribevex.mguard;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

class PowerTriggerTask implements Runnable
{
	final PowerTriggerReceiver receiver;
	PowerTriggerTask (PowerTriggerReceiver powerTriggerReceiver)
	{
		receiver = powerTriggerReceiver;
	}
	@Override
	public void run ()
	{
		// Gives this new thread its own message Looper; each task runs on a fresh thread, so it is
		// prepared once.
		Looper.prepare();
		Log.e("New thread started now", "waiting 3 seconds");
		receiver.logger.writeLog(receiver.context, "PowerTriggerReceiver new thread started, waiting three seconds");

		try
		{
			Thread.sleep(receiver.waitTime);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			receiver.logger.logException(receiver.context,e);
		}

		// Read after the wait, so a call that started during the three seconds also blocks the
		// panic call.
		receiver.callInProgress = ((MGuardApplication) receiver.context.getApplicationContext()).isCallInProgress();
		if(receiver.callInProgress)
		{
			Log.e("PowerTriggerReceiver", "Call in progress, CHILL OUT!");
			receiver.logger.writeLog(receiver.context, "PowerTriggerReceiver Call in progress, CHILL OUT!");
		}
		// Example: 4 to 10 counted presses trigger the call; 11 or more presses within the wait do
		// not.
		if (receiver.pressCount >= 4 && receiver.pressCount <11 && !receiver.callInProgress){

			((MGuardApplication) receiver.context.getApplicationContext()).setEmergency(true);

			receiver.phoneBookManager = new PhoneBookManager(receiver.context);
			// Returns "112" when the settings file or its "PANIC BUTTON" line is missing.
			receiver.phoneNumber = receiver.phoneBookManager.findPanicButtonNumber();
			receiver.logger.writeLog(receiver.context, "PowerTriggerReceiverRegistered " + Integer.toString(receiver.pressCount) + " clicks, time to make panic call!");

			Log.d("PowerTriggerReceiver", "context is " + receiver.context.toString());
			Intent intent = new Intent(receiver.context, MainActivity.class);
			intent.putExtra("number to call", receiver.phoneNumber);
			// NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
			// closes any activities above an existing MainActivity in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			receiver.context.startActivity(intent);
			Log.e("PowerTriggerReceiver", "Registered " + Integer.toString(receiver.pressCount) + " clicks, this is after the activity!");
		}
		// Reset whether or not a call was made, so the next run counts from one.
		receiver.pressCount = 1;
	}
}
