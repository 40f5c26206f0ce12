/*
 * Broadcast receiver with a no-argument constructor whose onReceive takes no action on any intent.
 */
package com.mivorio.dev842139.app997605;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

  public SoundboardIntentReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
