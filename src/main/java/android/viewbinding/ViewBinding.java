package android.viewbinding;

import android.view.View;

/**
 * Implemented by ViewDataBinding: a binding hands out the root view of its layout.
 */
public interface ViewBinding {
    View getRoot();
}
