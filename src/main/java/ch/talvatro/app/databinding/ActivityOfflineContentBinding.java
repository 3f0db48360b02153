/*
 * Holds the views of activity_offline_content in two public final fields,
 * activitySettingsFrameLayout and activitySettingsToolbar, and offers static methods that produce
 * a binding for this layout. The overloads without a component fetch DataBindingUtil's default
 * component and forward it, so every inflate path ends in inflateInternal with
 * R.layout.activity_offline_content. The bind methods work on a view that is already inflated. The
 * instance returned is the subclass ActivityOfflineContentBindingImpl, which locates both views
 * and passes them to the protected constructor.
 */
package ch.talvatro.app.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Typed holder for the activity_offline_content layout: the toolbar and the frame that takes the fragment.
 */
public abstract class ActivityOfflineContentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout activitySettingsFrameLayout;

  @NonNull
  public final Toolbar activitySettingsToolbar;

  protected ActivityOfflineContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout activitySettingsFrameLayout, Toolbar activitySettingsToolbar) {
    // Zero comes in as the local field count, since this layout has no observed fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.activitySettingsFrameLayout = activitySettingsFrameLayout;
    this.activitySettingsToolbar = activitySettingsToolbar;
  }

  @NonNull
  public static ActivityOfflineContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityOfflineContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // If attachToRoot is true the inflated root is added to root. Either way the binding, not the
    // parent, is returned.
    return ViewDataBinding.<ActivityOfflineContentBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.activity_offline_content, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityOfflineContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityOfflineContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // No parent is given and nothing is attached, so the root must be placed by the caller.
    return ViewDataBinding.<ActivityOfflineContentBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.activity_offline_content, null, false, bindingComponent);
  }

  public static ActivityOfflineContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityOfflineContentBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The view passed in must come from activity_offline_content, or the cast fails.
    return (ActivityOfflineContentBinding)bind(bindingComponent, view, ch.talvatro.app.R.layout.activity_offline_content);
  }
}
