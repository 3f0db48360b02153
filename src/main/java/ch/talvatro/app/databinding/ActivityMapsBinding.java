/*
 * Holds the two views of activity_maps, a toolbar and a frame layout, in public final fields and
 * offers static factories for this layout. The inflate overloads without a component fill in
 * DataBindingUtil's default component, and all inflate calls meet in inflateInternal with
 * R.layout.activity_maps. bind attaches a binding to views that already exist.
 * ActivityMapsBindingImpl extends this class and supplies the views it looks up.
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
 * Typed holder for the activity_maps layout: the toolbar and the frame that takes the fragment.
 */
public abstract class ActivityMapsBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout activityMapsFragmentLayout;

  @NonNull
  public final Toolbar activityMapsToolbar;

  protected ActivityMapsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout activityMapsFragmentLayout, Toolbar activityMapsToolbar) {
    // _localFieldCount is zero from the subclass, so no observable fields are tracked.
    super(_bindingComponent, _root, _localFieldCount);
    this.activityMapsFragmentLayout = activityMapsFragmentLayout;
    this.activityMapsToolbar = activityMapsToolbar;
  }

  @NonNull
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is false, root only supplies layout parameters and the returned root stays
    // outside it, as in LayoutInflater.
    return ViewDataBinding.<ActivityMapsBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.activity_maps, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // This overload always inflates without a parent, so nothing is attached.
    return ViewDataBinding.<ActivityMapsBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.activity_maps, null, false, bindingComponent);
  }

  public static ActivityMapsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMapsBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The cast succeeds only if the view belongs to activity_maps.
    return (ActivityMapsBinding)bind(bindingComponent, view, ch.talvatro.app.R.layout.activity_maps);
  }
}
