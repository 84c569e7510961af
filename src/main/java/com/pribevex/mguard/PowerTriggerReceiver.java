/*
 * Counts rapid screen on/off broadcasts, as repeated power button presses produce, and on the
 * fourth quick one starts a PowerTriggerTask on a new thread that may place the panic call. The
 * task reads and resets this receiver's pressCount, callInProgress and other package-visible
 * fields.
 */
package com.pribevex.mguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerTriggerReceiver extends BroadcastReceiver
{
	/**
	 * Largest gap in milliseconds between two events that still counts as part of the same run.
	 */
	private final long pressThreshold = 1500;
	final long waitTime = 3000;
	int pressCount = 1;
	/**
	 * Starts at 0, so the first event's delay is the whole clock value and resets the count to 1.
	 */
	private long lastPressTime = 0;
	private long previousPressTime;
	private long pressDelay;
	String phoneNumber;
	PhoneBookManager phoneBookManager;
	ErrorLogger logger = new ErrorLogger();
	private final String tag = "PowerTriggerReceiver";
	boolean callInProgress;
	Context context;
	@Override public void onReceive (Context context, Intent intent)
	{
		this.context = context;

		String action = intent.getAction();
		logger.writeLog(context, "PowerTriggerReceiver onReceive with action " + action);


		Log.e(tag, "onReceive");
		if (action.equals("android.intent.action.SCREEN_OFF") || action.equals("android.intent.action.SCREEN_ON"))
		{
			previousPressTime=lastPressTime;
			lastPressTime = System.currentTimeMillis();

			pressDelay = lastPressTime-previousPressTime;
			Log.e("button pressed", "delay " + Long.toString(pressDelay));
			// Example: events at t, t+1000, t+2000 and t+2900 ms have gaps under 1500, giving
			// counts 1, 2, 3 and 4; a 1500 ms gap or more starts a new run at 1.
			if (pressDelay < pressThreshold)
			{
				pressCount ++;
				Log.e(action, "Button pressed " + Integer.toString(pressCount) + " times");
				logger.writeLog(context, "PowerTriggerReceiver panic button pressed " + Integer.toString(pressCount) + " times");

			}
			else
			{
				//reset
				pressCount = 1;
			}

			// Equality makes a run start the task once; quick presses after the fourth push the
			// count to 5 or more without starting another thread.
			if (pressCount==4)
			{
				logger.writeLog(context, "PowerTriggerReceiver counted four presses, preparing for emergency...");
				//finish waiting, then make panic call
				startPanicCall();
			}
		}
	}

	public void startPanicCall()
	{
		//new thread which will make panic call if the button was pressed enough times
		new Thread(new PowerTriggerTask(this)).start();
	}
}
