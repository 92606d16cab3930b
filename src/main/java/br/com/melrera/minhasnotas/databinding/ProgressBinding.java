package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;

/**
 * Binding for the progress layout: the root LinearLayout holds the toolbar include (slot 1), the
 * progress bar (slot 2) and the progress text (slot 3).
 */
public class ProgressBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    private long dirtyFlags = -1L;
    @Nullable
    public final ToolbarBinding toolbarLayout;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView progressText;
    @NonNull
    private final LinearLayout root;

    static {
        // The toolbar include hangs off slot 0, the root, and takes slot 1. 4 covers slots 0-3.
        includes = new ViewDataBinding.IncludedLayouts(4);
        includes.setIncludes(0, new String[]{"toolbar"}, new int[]{1}, new int[]{R.layout.toolbar});
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.progressBar, 2);
        // The text's id is progress, as ImportActivity looks it up without the binding.
        viewsWithIds.put(R.id.progress, 3);
    }

    public ProgressBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, includes, viewsWithIds);
        this.toolbarLayout = (ToolbarBinding) bindings[1];
        // Registers the toolbar as a child binding, so its rebinds run from this binding's
        // executeBindings.
        setContainedBinding(this.toolbarLayout);
        this.progressBar = (ProgressBar)bindings[2];
        this.progressText = (TextView)bindings[3];
        this.root = (LinearLayout)bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            this.dirtyFlags = 0x2L;
        }
        // The layout always contains the toolbar include, so it is marked stale too.
        this.toolbarLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        // Counts as pending while either this binding or the toolbar still has work.
        if (this.toolbarLayout.hasPendingBindings()) {
            return true;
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
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // The child is rebound on every pass, even when this binding's own flags were zero.
        executeBindingsOn(this.toolbarLayout);
    }
}
