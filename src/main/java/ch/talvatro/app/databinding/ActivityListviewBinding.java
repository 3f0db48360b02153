/*
 * Holds the views of activity_listview in two public final fields and gives the static ways to get
 * a binding for that layout. Each inflate overload without a component adds DataBindingUtil's
 * default component and passes the call on, so every inflate ends in inflateInternal with the same
 * layout id. bind wraps a view tree that is already inflated. The object that comes back is an
 * ActivityListviewBindingImpl, which finds the toolbar and frame and passes them to the protected
 * constructor.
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
 * Typed holder for the activity_listview layout: the toolbar and the frame that takes the fragment.
 */
public abstract class ActivityListviewBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout activityListviewFrameLayout;

  @NonNull
  public final Toolbar activityListviewToolbar;

  protected ActivityListviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout activityListviewFrameLayout, Toolbar activityListviewToolbar) {
    // The subclass passes zero local fields, because this layout observes nothing.
    super(_bindingComponent, _root, _localFieldCount);
    this.activityListviewFrameLayout = activityListviewFrameLayout;
    this.activityListviewToolbar = activityListviewToolbar;
  }

  @NonNull
  public static ActivityListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // With attachToRoot true the root view is added to the given parent, as LayoutInflater does.
    // The binding is returned in both cases.
    return ViewDataBinding.<ActivityListviewBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.activity_listview, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityListviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // The parent is null and attachToRoot is false, so the caller must place the returned root
    // itself.
    return ViewDataBinding.<ActivityListviewBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.activity_listview, null, false, bindingComponent);
  }

  public static ActivityListviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityListviewBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The cast holds only for a view tree that was inflated from activity_listview.
    return (ActivityListviewBinding)bind(bindingComponent, view, ch.talvatro.app.R.layout.activity_listview);
  }
}
