/*
 * Exposes the toolbar and frame layout of activity_webview as public final fields and offers
 * static factories for the layout. An inflate overload without a component gets DataBindingUtil's
 * default component and hands it on, so all inflate overloads reach inflateInternal with the same
 * layout id. bind wraps a view tree inflated elsewhere. The concrete binding is
 * ActivityWebviewBindingImpl, which finds both views and gives them to the protected constructor.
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
 * Typed holder for the activity_webview layout: the toolbar and the frame that takes the fragment.
 */
public abstract class ActivityWebviewBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout activityWebviewFragmentLayout;

  @NonNull
  public final Toolbar activityWebviewToolbar;

  protected ActivityWebviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout activityWebviewFragmentLayout, Toolbar activityWebviewToolbar) {
    // The subclass passes zero local fields, so this binding listens to nothing.
    super(_bindingComponent, _root, _localFieldCount);
    this.activityWebviewFragmentLayout = activityWebviewFragmentLayout;
    this.activityWebviewToolbar = activityWebviewToolbar;
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // attachToRoot decides whether the root joins the parent, as it does for LayoutInflater. The
    // returned binding always wraps the root.
    return ViewDataBinding.<ActivityWebviewBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.activity_webview, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // With a null parent and attachToRoot false, the new root is not attached anywhere yet.
    return ViewDataBinding.<ActivityWebviewBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.activity_webview, null, false, bindingComponent);
  }

  public static ActivityWebviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityWebviewBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The cast works only for a view that was inflated from activity_webview.
    return (ActivityWebviewBinding)bind(bindingComponent, view, ch.talvatro.app.R.layout.activity_webview);
  }
}
