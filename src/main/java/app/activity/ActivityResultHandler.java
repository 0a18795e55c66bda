/*
 * Receives activity events forwarded from a host: attachment to an exclusive app component with
 * its Lifecycle, detachment, pause, user-leave, activity and permission results, state save and
 * restore, and new intents. Both result methods return a boolean.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;

public interface ActivityResultHandler {

  void onAttachedToBinding(ExclusiveAppComponent<Activity> appComponent, Lifecycle lifecycle);

  void onDetachFromBinding();

  void onPause();

  void onUserLeave();

  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

  void onRestoreState(Bundle bundle);

  void onSaveState(Bundle bundle);

  void onNewIntent(Intent intent);
}
