/*
 * Tracks the device storage state in a static flag that a low-storage broadcast sets and a
 * storage-OK broadcast clears.
 */
package com.renritec.foodcoupons.rest.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renritec.foodcoupons.rest.common.AppLog;

/**
 * Broadcast receivers for storage (out of storage)
 * 
 */
public class MemoryReciever extends BroadcastReceiver {
	public static boolean lowStorage = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.log("MemoryReciever", "MemoryReciever: onRecieve - action = " + action);
		// Any other action leaves the flag unchanged.
		if (action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
			AppLog.log("MemoryReciever", "onRecieve - DEVICE STORAGE LOW ");
			lowStorage = true;
		} else if (action.equals(Intent.ACTION_DEVICE_STORAGE_OK)) {
			AppLog.log("MemoryReciever", "onRecieve - Device storage OK");
			lowStorage = false;
		}

	}

}
