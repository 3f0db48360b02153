/*
 * Gives typed access to the single MapView in the fragment_maps layout. A caller gets an instance
 * in one of two ways: the inflate overloads create that layout, and bind wraps a view that was
 * already inflated from it. The overloads without a component argument pass DataBindingUtil's
 * default component on to the overloads that take one. The concrete subclass supplies the view
 * reference through the protected constructor.
 */
package ch.talvatro.app.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;

public abstract class FragmentMapsBinding extends ViewDataBinding {
  /**
   * Assigned once in the constructor and never reassigned, so it points at the same MapView for
   * the whole life of the binding.
   */
  @NonNull
  public final MapView fragmentMapsMapview;

  protected FragmentMapsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MapView fragmentMapsMapview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentMapsMapview = fragmentMapsMapview;
  }

  @NonNull
  public static FragmentMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Inflates R.layout.fragment_maps against root and, when attachToRoot is true, adds the new
    // view tree to root before returning its binding.
    return ViewDataBinding.<FragmentMapsBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.fragment_maps, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static FragmentMapsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Inflates with no parent and attachToRoot false, for callers that attach the root view
    // themselves.
    return ViewDataBinding.<FragmentMapsBinding>inflateInternal(inflater, ch.talvatro.app.R.layout.fragment_maps, null, false, bindingComponent);
  }

  public static FragmentMapsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentMapsBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The base bind resolves the binding from the layout id for an existing view, and the cast
    // expects that view to come from fragment_maps.
    return (FragmentMapsBinding)bind(bindingComponent, view, ch.talvatro.app.R.layout.fragment_maps);
  }
}
