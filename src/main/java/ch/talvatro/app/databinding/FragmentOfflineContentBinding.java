/*
 * Holds typed references to five views of the fragment_offline_content layout: one progress bar,
 * two image buttons and two text views. Instances come from the inflate overloads, which create
 * that layout, or from bind, which wraps a view that was already inflated from it. Overloads
 * without a component argument delegate with DataBindingUtil's default component. The protected
 * constructor receives the views in a fixed order that the concrete subclass must follow.
 */
package ch.talvatro.app.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class FragmentOfflineContentBinding extends ViewDataBinding {
  /**
   * All five view fields are final and set only in the constructor.
   */
  @NonNull
  public final ProgressBar fragmentDownloadProgressbar;

  @NonNull
  public final ImageButton fragmentOfflineCancelButton;

  @NonNull
  public final ImageButton fragmentOfflineContentDownloadButton;

  @NonNull
  public final TextView fragmentOfflineContentProgressTextview;

  @NonNull
  public final TextView fragmentOfflineContentTextview;

  /**
   * Parameters are matched by position. Two ImageButtons or two TextViews given in swapped order
   * would still compile, but the fields would then refer to the wrong widgets.
   */
  protected FragmentOfflineContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ProgressBar fragmentDownloadProgressbar,
      ImageButton fragmentOfflineCancelButton, ImageButton fragmentOfflineContentDownloadButton,
      TextView fragmentOfflineContentProgressTextview, TextView fragmentOfflineContentTextview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentDownloadProgressbar = fragmentDownloadProgressbar;
    this.fragmentOfflineCancelButton = fragmentOfflineCancelButton;
    this.fragmentOfflineContentDownloadButton = fragmentOfflineContentDownloadButton;
    this.fragmentOfflineContentProgressTextview = fragmentOfflineContentProgressTextview;
    this.fragmentOfflineContentTextview = fragmentOfflineContentTextview;
  }

  @NonNull
  public static FragmentOfflineContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentOfflineContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Inflates fragment_offline_content against root, attaches it when attachToRoot is true, and
    // returns the binding for the new tree.
    return ViewDataBinding.<FragmentOfflineContentBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.fragment_offline_content, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static FragmentOfflineContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentOfflineContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Inflates with no parent and without attaching, for callers that add the root view
    // themselves.
    return ViewDataBinding.<FragmentOfflineContentBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.fragment_offline_content, null, false, bindingComponent);
  }

  public static FragmentOfflineContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentOfflineContentBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // The base bind looks up the binding by layout id, and the cast expects the view to come from
    // fragment_offline_content.
    return (FragmentOfflineContentBinding)bind(bindingComponent, view, ch.talvatro.app.R.layout.fragment_offline_content);
  }
}
