/*
 * Static helpers around one LocalBroadcastManager shared by the app. Each method first fetches it
 * through getLocalBroadcastManager, then sends, registers or unregisters. Sends are synchronous,
 * so receivers run before the send call returns.
 */
package com.quadelio.meditation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcastUtils {

  /**
   * Cached on first use; it is built from the application context rather than the caller's
   * context.
   */
  private static LocalBroadcastManager lbm;

  /**
   * Built once and reused for every visibility broadcast.
   */
  private static final Intent visibleIntent =
      new Intent(PhoneStateController.MEDITATION_ACTIVITY_VISIBLE_ACTION);

  private static final Intent hiddenIntent =
      new Intent(PhoneStateController.MEDITATION_ACTIVITY_HIDDEN_ACTION);

  public static void sendLocalBroadcastSync(Intent intent, Context context) {
    getLocalBroadcastManager(context).sendBroadcastSync(intent);
  }

  public static LocalBroadcastManager getLocalBroadcastManager(Context context) {
    if(lbm == null)
      lbm = LocalBroadcastManager.getInstance(context.getApplicationContext());
    return lbm;
  }

  public static void sendVisibilityBroadcast(boolean visible, Context context) {
    // true sends the visible action and false the hidden one.
    getLocalBroadcastManager(context).sendBroadcastSync(visible ? visibleIntent : hiddenIntent);
  }

  public static void registerLocalBroadcastReceiver(BroadcastReceiver receiver, IntentFilter intentFilter, Context context) {
    Log.v("registered local BroadcastReceiver: " + receiver);
    getLocalBroadcastManager(context).registerReceiver(receiver, intentFilter);
  }
  
  public static void unregisterLocalBroadcastReceiver(BroadcastReceiver receiver, Context context) {
    Log.v("unregistered local BroadcastReceiver: " + receiver);
    getLocalBroadcastManager(context).unregisterReceiver(receiver);
  }
}
