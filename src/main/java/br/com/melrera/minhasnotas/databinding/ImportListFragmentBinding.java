/*
 * Binds fragment_import_list, a FrameLayout root that holds a StickyListHeadersListView and a
 * TextView carrying the framework empty-view id, and exposes the two children as list and
 * emptyText. The layout declares no variables, so the binding tracks only the full-invalidation
 * bit 0x1 and its rebind pass updates no view. Callers use it to reach the two views, and the
 * static inflate methods create it through DataBindingUtil.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melrera.minhasnotas.R;

public class ImportListFragmentBinding extends ViewDataBinding  {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The root takes slot 0 and the two id-only views take slots 1 and 2; android.R.id.empty
        // is the platform id and maps to emptyText.
        sViewsWithIds.put(R.id.list, 1);
        sViewsWithIds.put(android.R.id.empty, 2);
    }
    // views
    @NonNull
    public final se.emilsjolander.stickylistheaders.StickyListHeadersListView list;
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    public final android.widget.TextView emptyText;
    // state
    private long mDirtyFlags = -1;

    public ImportListFragmentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.emptyText = (android.widget.TextView) bindings[2];
        this.list = (se.emilsjolander.stickylistheaders.StickyListHeadersListView) bindings[1];
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Only the root's binding tag is cleared; list and emptyText are found by id and keep
        // their tags.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // The only bit this binding defines, so it is assigned rather than ORed.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The layout declares no variables, so no id is taken.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is registered, so no field change reaches this binding.
        return false;
    }


    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshotting and zeroing under the lock marks the binding clean, so
            // hasPendingBindings then returns false.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ImportListFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ImportListFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates fragment_import_list and returns the binding built for it,
        // which is cast to this type.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_import_list, root, attachToRoot, bindingComponent);
    }
}
