/*
 * Broadcast receiver that logs the action of each intent it receives and does nothing else.
 */
package com.veltaro.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver 
{
	@Override public void onReceive(Context contesto, Intent intento) 
	{
		Log.d("receiver",intento.getAction());
		// only logs the received intent
		Log.d("Receiver", "ricevuto intent");
	}      

}
