/*
 * Exposes the current Activity and lets a component register listeners for activity results, new
 * intents and permission results. The nested StateListener receives a Bundle when state is saved
 * and when it is restored.
 */
package app.activity;

import plugin.ActivityResultListener;
import plugin.NewIntentListener;
import plugin.RequestPermissionsListener;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityBinding {

  void addActivityResultListener(ActivityResultListener activityResultListener);

  void removeActivityResultListener(ActivityResultListener activityResultListener);

  void addNewIntentListener(NewIntentListener newIntentListener);

  void removeRequestPermissionsListener(RequestPermissionsListener requestPermissionsListener);

  void addRequestPermissionsListener(RequestPermissionsListener requestPermissionsListener);

  Activity getActivity();

  interface StateListener {

    void onRestoreState(Bundle bundle);

    void onSaveState(Bundle bundle);
  }
}
