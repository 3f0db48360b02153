/*
 * Gives callers a typed binding for the fragment_list_view layout. The static inflate and bind
 * methods hand the layout id to ViewDataBinding, which builds the binding and returns it, and the
 * constructor stores the ListView it is given. Each overload without a component argument fetches
 * the default component from DataBindingUtil and calls the deprecated overload that takes one, so
 * both paths end in the same inflateInternal or bind call.
 */
package ch.talvatro.app.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Typed holder for the fragment_list_view layout. Its only view is the ListView, kept as a final,
 * non-null field.
 */
public abstract class FragmentListViewBinding extends ViewDataBinding {
  @NonNull
  public final ListView fragmentListViewListView;

  /**
   * _localFieldCount is the number of observed fields; the subclass passes 0 because the layout
   * has no expressions. The list view is set once here, and the final field keeps it from ever
   * being replaced.
   */
  protected FragmentListViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ListView fragmentListViewListView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentListViewListView = fragmentListViewListView;
  }

  @NonNull
  public static FragmentListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // The generic type argument only fixes the return type; the binding that comes back is built
    // by ViewDataBinding from the layout id.
    return ViewDataBinding.<FragmentListViewBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.fragment_list_view, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static FragmentListViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // This form inflates with no parent and attachToRoot false, so the caller must add getRoot()
    // to a view hierarchy itself.
    return ViewDataBinding.<FragmentListViewBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.fragment_list_view, null, false, bindingComponent);
  }

  public static FragmentListViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentListViewBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // Binds a view that is already inflated. The cast fits only a view from fragment_list_view.
    return (FragmentListViewBinding)bind(bindingComponent, view, ch.talvatro.app.R.layout.fragment_list_view);
  }
}
