/*
 * Resolves data binding objects for eight layouts, mapping between layout resource ids, root view
 * tags and binding classes. getDataBinder turns a layout resource id into a small local code
 * through INTERNAL_LAYOUT_ID_LOOKUP. It then checks that the root view carries the matching
 * "layout/<name>_0" tag and builds that layout's binding. getLayoutId runs the other way, from a
 * tag string to the resource id through InnerLayoutIdLookup, and convertBrIdToString turns a
 * variable id into its name through InnerBrLookup. All tables are static, filled once when their
 * class is initialised and afterwards only read.
 */
package ch.talvatro.app;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import ch.talvatro.app.databinding.ActivityListviewBindingImpl;
import ch.talvatro.app.databinding.ActivityMapsBindingImpl;
import ch.talvatro.app.databinding.ActivityOfflineContentBindingImpl;
import ch.talvatro.app.databinding.ActivityWebviewBindingImpl;
import ch.talvatro.app.databinding.FragmentListViewBindingImpl;
import ch.talvatro.app.databinding.FragmentMapsBindingImpl;
import ch.talvatro.app.databinding.FragmentOfflineContentBindingImpl;
import ch.talvatro.app.databinding.FragmentWebviewBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes run from 1 to 8 and none is 0, because SparseIntArray.get returns 0 for a missing
   * key, which getDataBinder reads as an unknown layout.
   */
  private static final int LAYOUT_ACTIVITYLISTVIEW = 1;

  private static final int LAYOUT_ACTIVITYMAPS = 2;

  private static final int LAYOUT_ACTIVITYOFFLINECONTENT = 3;

  private static final int LAYOUT_ACTIVITYWEBVIEW = 4;

  private static final int LAYOUT_FRAGMENTLISTVIEW = 5;

  private static final int LAYOUT_FRAGMENTMAPS = 6;

  private static final int LAYOUT_FRAGMENTOFFLINECONTENT = 7;

  private static final int LAYOUT_FRAGMENTWEBVIEW = 8;

  /**
   * Maps each layout resource id to its local code, sized for the eight entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    // Filled when the class is initialised, so the table is complete before any getDataBinder call
    // can read it.
    INTERNAL_LAYOUT_ID_LOOKUP.put(ch.talvatro.app.R.layout.activity_listview, LAYOUT_ACTIVITYLISTVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(ch.talvatro.app.R.layout.activity_maps, LAYOUT_ACTIVITYMAPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(ch.talvatro.app.R.layout.activity_offline_content, LAYOUT_ACTIVITYOFFLINECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(ch.talvatro.app.R.layout.activity_webview, LAYOUT_ACTIVITYWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(ch.talvatro.app.R.layout.fragment_list_view, LAYOUT_FRAGMENTLISTVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(ch.talvatro.app.R.layout.fragment_maps, LAYOUT_FRAGMENTMAPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(ch.talvatro.app.R.layout.fragment_offline_content, LAYOUT_FRAGMENTOFFLINECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(ch.talvatro.app.R.layout.fragment_webview, LAYOUT_FRAGMENTWEBVIEW);
  }

  /**
   * Builds the binding for a single root view, or returns null when layoutId is not one of the
   * eight layouts. For a known layout the view's tag must be present and equal the layout's
   * expected tag string: a null tag throws RuntimeException and any other tag throws
   * IllegalArgumentException naming the layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // Example: R.layout.activity_maps gives 2 and leads to the activity_maps case, while an id
    // missing from the table gives 0 and falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked only after the layout is known, so an untagged view with an unknown
      // layoutId still just returns null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts exactly one tag. If layoutId is R.layout.activity_maps but the tag is
      // "layout/fragment_maps_0", the case throws instead of building a FragmentMapsBindingImpl.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYLISTVIEW: {
          // Calling equals on the literal means a tag that is not a String simply compares false
          // and reaches the throw.
          if("layout/activity_listview_0".equals(tag)) {
            return new ActivityListviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_listview is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAPS: {
          if("layout/activity_maps_0".equals(tag)) {
            return new ActivityMapsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_maps is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYOFFLINECONTENT: {
          if("layout/activity_offline_content_0".equals(tag)) {
            return new ActivityOfflineContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_offline_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWEBVIEW: {
          if("layout/activity_webview_0".equals(tag)) {
            return new ActivityWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_webview is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTLISTVIEW: {
          if("layout/fragment_list_view_0".equals(tag)) {
            return new FragmentListViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_list_view is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMAPS: {
          if("layout/fragment_maps_0".equals(tag)) {
            return new FragmentMapsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_maps is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTOFFLINECONTENT: {
          if("layout/fragment_offline_content_0".equals(tag)) {
            return new FragmentOfflineContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_offline_content is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTWEBVIEW: {
          if("layout/fragment_webview_0".equals(tag)) {
            return new FragmentWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_webview is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids outside the table, since every case either returns or throws.
    return null;
  }

  /**
   * Multi-root variant: returns null for a null or empty array and for an unknown layout, throws
   * if the first view has no tag, and otherwise also returns null, so no binding is built from a
   * view array here.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    if(INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0) {
      return null;
    }
    // Only views[0] is checked; tags on the other views are not read.
    if(views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  /**
   * Maps a root view tag back to its layout resource id, for example "layout/fragment_maps_0" to
   * R.layout.fragment_maps; a null or unknown tag gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if(tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null test comes before unboxing, so a missing key returns 0 instead of throwing
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns "_all" for id 0; for any other id SparseArray.get gives null.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Returns a one-element list holding a new instance of the data binding library's base adapters
   * mapper.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Keeps the tag-to-resource-id map in its own nested class, so under Java's class initialisation
   * rules the map is built only when getLayoutId first touches sKeys.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Keys are the same tag strings that getDataBinder compares against, so the two tables must
     * stay in step.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/activity_listview_0", ch.talvatro.app.R.layout.activity_listview);
      sKeys.put("layout/activity_maps_0", ch.talvatro.app.R.layout.activity_maps);
      sKeys.put("layout/activity_offline_content_0", ch.talvatro.app.R.layout.activity_offline_content);
      sKeys.put("layout/activity_webview_0", ch.talvatro.app.R.layout.activity_webview);
      sKeys.put("layout/fragment_list_view_0", ch.talvatro.app.R.layout.fragment_list_view);
      sKeys.put("layout/fragment_maps_0", ch.talvatro.app.R.layout.fragment_maps);
      sKeys.put("layout/fragment_offline_content_0", ch.talvatro.app.R.layout.fragment_offline_content);
      sKeys.put("layout/fragment_webview_0", ch.talvatro.app.R.layout.fragment_webview);
    }
  }

  /**
   * Holds the variable-id-to-name table, built on first use by convertBrIdToString; its one entry
   * matches BR._all.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }
}
