/*
 * Turns the received broadcast intent itself into the service's start intent by setting its
 * component, so every extra of the push message reaches the service unchanged.
 */
package com.seldetix.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.seldetix.services.GcmIntentService;

/**
 * Hands each GCM message to GcmIntentService under a wake lock, which the service releases with
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
  }
}
