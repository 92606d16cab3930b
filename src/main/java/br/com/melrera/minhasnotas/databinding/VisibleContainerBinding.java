/*
 * Binds a layout whose only view is a RelativeLayout root, which is shown or hidden according to
 * the boolean variable visible. setVisible stores the value, sets bit 0x1 and requests a rebind,
 * while invalidateAll sets 0x2. executeBindings computes the container's visibility from the
 * stored value whenever either bit is set and applies it in one call.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import br.com.melrera.minhasnotas.BR;

public class VisibleContainerBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    private long dirtyFlags = -1L;
    @Nullable
    private boolean visible;
    @NonNull
    private final RelativeLayout container;

    static {
        // No views carry ids, so the id table is null and only the root slot is mapped.
        viewsWithIds = null;
    }

    public VisibleContainerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // A single slot holds the root container.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, includes, viewsWithIds);
        this.container = (RelativeLayout)bindings[0];
        // The root's binding tag is cleared after lookup; setRootTag then attaches this binding to
        // the root.
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x2 falls inside the 0x3 mask below, so a full refresh reapplies visible.
            this.dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.dirtyFlags != 0;
        }
    }

    public void setVisible(boolean visible) {
        // The value is stored before the bit is set, so the next pass reads the new value.
        this.visible = visible;
        synchronized(this) {
            this.dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.visible);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case BR.visible:
                // A null or non-Boolean variable fails at this cast.
                setVisible((boolean) variable);
                return true;
        }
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
        // Starts at 0 (View.VISIBLE) and only becomes View.GONE when visible is false.
        int containerVisibility = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean visible = this.visible;
        // For example, setVisible(false) leaves flags at 0x1, so this branch runs and sets
        // containerVisibility to View.GONE; setVisible(true) leaves it at 0, which is
        // View.VISIBLE.
        if ((dirtyFlags & 0x3L) != 0) {
            if ((dirtyFlags & 0x3L) != 0) {
                if(visible) {
                        // Bits 0x8 and 0x4 mark on the local copy which branch was taken; the
                        // field itself stays cleared.
                        dirtyFlags |= 0x8L;
                } else {
                        dirtyFlags |= 0x4L;
                }
            }

                if (!visible) {
                    containerVisibility = View.GONE;
                }
        }
        // The same 0x3 mask as above, so the container is updated exactly when its visibility was
        // computed in this pass.
        if ((dirtyFlags & 0x3L) != 0) {
            this.container.setVisibility(containerVisibility);
        }
    }
}
