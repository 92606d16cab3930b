/*
 * Binds the views of the fragment_agenda_day layout: a root FrameLayout, a sticky-header list, an
 * empty-state text and an included ic_add layout whose binding is nested here as icAdd. The
 * constructor maps the inflated view tree into a four-slot array once, keeps typed references to
 * the slots, and marks everything dirty. The layout declares no variables of its own, so a rebind
 * only forwards to the nested add-button binding. The two inflate helpers are the entry points;
 * both end in DataBindingUtil with this layout's id.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AgendaDayBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    private long dirtyFlags = -1L;
    @NonNull
    public final TextView empty;
    @Nullable
    public final AddButtonBinding icAdd;
    @NonNull
    public final StickyListHeadersListView list;
    @NonNull
    private final FrameLayout frameLayout;

    static {
        // The slot count 4 matches the array mapBindings fills; the include is registered under
        // slot 0 (the root) and its binding is placed in slot 1.
        includes = new ViewDataBinding.IncludedLayouts(4);
        includes.setIncludes(0, new String[]{"ic_add"}, new int[]{1}, new int[]{R.layout.ic_add});
        // Views that have ids but no expressions get fixed slots 2 and 3, which is why the
        // constructor can cast bindings[2] and bindings[3] directly.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.list, 2);
        viewsWithIds.put(R.id.empty, 3);
    }

    public AgendaDayBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // Slot numbers here must agree with the static tables; a mismatch surfaces as a
        // ClassCastException on the casts below.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, includes, viewsWithIds);
        this.empty = (TextView)bindings[3];
        this.icAdd = (AddButtonBinding) bindings[1];
        // Registers icAdd as a child of this binding, so its rebinds run through executeBindingsOn
        // below.
        setContainedBinding(this.icAdd);
        this.list = (StickyListHeadersListView)bindings[2];
        this.frameLayout = (FrameLayout)bindings[0];
        // The root's binding tag is cleared once it has been found; setRootTag then stores this
        // binding on the root.
        this.frameLayout.setTag(null);

        setRootTag(root);
        // Marking everything dirty makes the first rebind pass apply the whole layout, nested
        // binding included.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x2 is the refresh-everything bit; no variable bits exist in this layout.
            this.dirtyFlags = 0x2L;
        }
        // The nested binding is invalidated as well, otherwise a full refresh would stop at this
        // level.
        this.icAdd.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included layout also counts, so callers waiting on this binding also
        // wait on icAdd.
        if (this.icAdd.hasPendingBindings()) {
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
            // Flags are read and cleared under the lock, so a setter that runs after this point
            // leaves fresh bits for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Each pass ends by running the nested binding's own pending work.
        executeBindingsOn(this.icAdd);
    }
    @NonNull
    public static AgendaDayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent) {
        // Uses the app-wide default component when the caller has none.
        return inflate(inflater, root, attachToParent, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static AgendaDayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_agenda_day, root, attachToParent, bindingComponent);
    }
}
