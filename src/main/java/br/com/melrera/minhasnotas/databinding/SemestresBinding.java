/*
 * Binds a root FrameLayout that holds a RecyclerView, an included ic_add button and an included
 * empty_semestres container whose visibility follows the showEmpty variable. setShowEmpty stores
 * the value and sets bit 2. invalidateAll sets bit 4 and invalidates both children.
 * executeBindings passes showEmpty to emptySemestres.setVisible when either bit is set, then runs
 * both children's pending work, so a visibility change shows in the same pass.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;

public class SemestresBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @Nullable
    public final AddButtonBinding icAdd;
    /**
     * Private, so the showEmpty variable is the only way this binding changes the container.
     */
    @Nullable
    private final VisibleContainerBinding emptySemestres;
    @NonNull
    private final FrameLayout rootLayout;
    /**
     * Slot 3, found through R.id.recycler_view in the id table.
     */
    @NonNull
    public final RecyclerView semestresList;
    // 4 views count

    @Nullable
    private boolean showEmpty;
    private long mDirtyFlags = -1L;

    public SemestresBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        // Slots 1 and 2 are the includes described in sIncludes; slot 3 is the list.
        this.icAdd = (AddButtonBinding)bindings[2];
        this.setContainedBinding(this.icAdd);
        this.emptySemestres = (VisibleContainerBinding)bindings[1];
        this.setContainedBinding(this.emptySemestres);
        this.rootLayout = (FrameLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.semestresList = (RecyclerView)bindings[3];
        this.setRootTag(root);
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Bit 4 forces the visibility push in executeBindings even if showEmpty was never set,
            // so the empty container starts with the default false.
            this.mDirtyFlags = 4L;
        }

        // Both children are invalidated so that a full refresh also redraws the included layouts.
        this.emptySemestres.invalidateAll();
        this.icAdd.invalidateAll();
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }

        if (this.emptySemestres.hasPendingBindings()) {
            return true;
        } else if (this.icAdd.hasPendingBindings()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The next pass applies the new value. For example, setShowEmpty(true) on a clean binding
     * leaves flags 2; since 2 & 6 is non-zero, the pass calls setVisible(true).
     */
    public void setShowEmpty(boolean ShowEmpty) {
        this.showEmpty = ShowEmpty;
        synchronized(this) {
            this.mDirtyFlags |= 2L;
        }

        this.notifyPropertyChanged(BR.showEmpty);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case BR.showEmpty:
                // Unboxing cast: a null variable for BR.showEmpty throws NullPointerException, and
                // a non-Boolean value throws ClassCastException.
                setShowEmpty((boolean) variable);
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
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        // Read after the flags are cleared. A setShowEmpty that runs during this pass marks bit 2
        // again, so the newer value is applied on the next pass.
        boolean showEmpty = this.showEmpty;
        // Mask 6 is bit 2 (showEmpty set) plus bit 4 (full rebind).
        if ((dirtyFlags & 6L) != 0L) {
            this.emptySemestres.setVisible(showEmpty);
        }

        // The children run after setVisible, so the container's new value is bound in this same
        // pass.
        executeBindingsOn(this.emptySemestres);
        executeBindingsOn(this.icAdd);
    }

    static {
        sIncludes = new IncludedLayouts(4);
        // Both includes sit directly in the root (index 0) and take slots 1 and 2 with their
        // layouts, in that order.
        sIncludes.setIncludes(0, new String[]{"empty_semestres", "ic_add"}, new int[]{1, 2}, new int[]{R.layout.empty_semestres, R.layout.ic_add});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.recycler_view, 3);
    }
}
