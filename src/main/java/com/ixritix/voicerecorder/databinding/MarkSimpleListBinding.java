/*
 * Holds typed references to the views of the mark simple list layout for the Android data binding
 * library. mapBindings walks the inflated root and fills a five-slot array, where slot 0 is the
 * root and slots 1 to 4 are the views that sViewsWithIds maps to them. The constructor casts each
 * slot into a public field. The layout declares no variables, so the binding only tracks a
 * pending-work flag: invalidateAll sets it and requests a rebind, and executeBindings clears it.
 */
package com.ixritix.voicerecorder.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sheldon.base.voicerecorder.R;

public class MarkSimpleListBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Keys are view ids and values are slot indices in the array mapBindings returns; the count of
     * 5 passed there covers these four slots plus the root.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.layout_mark_bg, 1);
        sViewsWithIds.put(R.id.text_simple_time, 2);
        sViewsWithIds.put(R.id.text_simple_title, 3);
        sViewsWithIds.put(R.id.btn_simple_delete_flag, 4);
    }

    public final ImageButton deleteFlagButton;
    public final RelativeLayout layoutMarkBg;
    public final RelativeLayout root;
    public final TextView textSimpleTime;
    public final TextView textSimpleTitle;

    /**
     * Any non-zero value means a rebind is pending; executeBindings resets it to 0.
     */
    private long mDirtyFlags = -1L;

    public MarkSimpleListBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.deleteFlagButton = (ImageButton) bindings[4];
        this.layoutMarkBg = (RelativeLayout) bindings[1];
        this.root = (RelativeLayout) bindings[0];
        // The root's layout tag, which bind checks, is cleared once the views are mapped;
        // setRootTag then attaches this binding to the root view.
        this.root.setTag(null);
        this.textSimpleTime = (TextView) bindings[2];
        this.textSimpleTitle = (TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // 0x2 marks a full rebind as pending. hasPendingBindings() reports pending work while the flags are
            // non-zero.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and cleared under the same lock invalidateAll uses, so an invalidate
        // that lands after this block leaves the flag set again for the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // With no layout variables, every id is reported as not handled.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public static MarkSimpleListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static MarkSimpleListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.layout_mark_simple_list, root, attachToRoot, bindingComponent);
    }
    public static MarkSimpleListBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Throws RuntimeException for a view inflated from any other layout, or one whose tag an
        // earlier binding's constructor already cleared.
        if (!"layout/layout_mark_simple_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new MarkSimpleListBinding(bindingComponent, view);
    }
}
