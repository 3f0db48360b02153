/*
 * Gives typed access to the single WebView in the fragment_webview layout. Instances come from the
 * inflate overloads, which create that layout, or from bind, which wraps a view already inflated
 * from it. Overloads without a component argument forward DataBindingUtil's default component to
 * the overloads that take one. The concrete subclass supplies the WebView through the protected
 * constructor.
 */
package ch.talvatro.app.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public abstract class FragmentWebviewBinding extends ViewDataBinding {
  /**
   * Assigned once in the constructor, so the same WebView is used for as long as the binding
   * exists.
   */
  @NonNull
  public final WebView fragmentWebviewWebview;

  protected FragmentWebviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      WebView fragmentWebviewWebview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentWebviewWebview = fragmentWebviewWebview;
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Inflates fragment_webview against root, attaching it when attachToRoot is true, and returns
    // the binding for the new tree.
    return ViewDataBinding.<FragmentWebviewBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.fragment_webview, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Inflates with no parent and no attaching, for callers that add the root view themselves.
    return ViewDataBinding.<FragmentWebviewBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.fragment_webview, null, false, bindingComponent);
  }

  public static FragmentWebviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentWebviewBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // Resolves the binding from the layout id, and the cast expects the view to come from
    // fragment_webview.
    return (FragmentWebviewBinding)bind(bindingComponent, view, ch.talvatro.app.R.layout.fragment_webview);
  }
}
