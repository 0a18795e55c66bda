/*
 * Lifecycle callbacks for a component as an activity binding attaches, detaches, reattaches and
 * releases it.
 */
package app.activity;

public interface ActivityAttachListener {

  void onAttach(ActivityBinding activityBinding);

  void onDetach();

  void onReattach(ActivityBinding binding);

  void onRelease();
}
