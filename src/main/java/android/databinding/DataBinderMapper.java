package android.databinding;

import android.view.View;

import com.ixritix.voicerecorder.databinding.MarkSimpleListBinding;
import com.sheldon.base.voicerecorder.R;

/**
 * The layout-to-binding map that the data binding compiler generates for an app, read by
 * DataBindingUtil and ViewDataBinding. layout_mark_simple_list is the only binding layout.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 21;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.layout_mark_simple_list) {
            return MarkSimpleListBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // No binding layout has a merge root, so none binds several views.
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/layout_mark_simple_list_0".equals(tag)) {
            return R.layout.layout_mark_simple_list;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // The layouts bind no variables, so BR holds only _all (0).
        return id == 0 ? "_all" : null;
    }
}
