/*
 * Holds direct references to the five views of fragment_disciplina: a LinearLayout root, a
 * toolbar, a title, tabs and a view pager. The constructor has mapBindings walk the inflated tree
 * once and fill a five-slot array, using sViewsWithIds to place each view that has an id, then
 * casts each slot to its field. The layout declares no variables, so the dirty-flag cycle only
 * marks and clears state: invalidateAll sets a flag and requests a rebind, and executeBindings
 * clears it with nothing to write.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;

public class FragmentDisciplinaBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array. Slot 0 is the root and has no entry;
     * slots 1 to 4 are listed in the static block and must match the casts in the constructor.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    public final TabLayout tabs;
    @NonNull
    public final TextView title;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final ViewPager viewPager;
    // 5 views count

    private long mDirtyFlags = -1L;

    /**
     * Receives an already inflated root, normally through the inflate methods below, which hand
     * R.layout.fragment_disciplina to DataBindingUtil.
     */
    public FragmentDisciplinaBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout)bindings[0];
        // Slot 0 has no id entry, so mapBindings located it by its layout tag, and that tag is
        // reset to null here.
        this.rootLayout.setTag(null);
        this.tabs = (TabLayout)bindings[3];
        this.title = (TextView)bindings[2];
        this.toolbar = (Toolbar)bindings[1];
        this.viewPager = (ViewPager)bindings[4];
        this.setRootTag(root);
        // Ends construction marked dirty with a rebind requested, so hasPendingBindings reports
        // true until the first pass runs.
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 1L;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from construction until executeBindings() clears the flags.
            return this.mDirtyFlags != 0L;
        }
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
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        
    }

    @NonNull
    public static FragmentDisciplinaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default DataBindingComponent, which is null when none has been set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentDisciplinaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_disciplina, root, attachToRoot, bindingComponent);
    }

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.tabs, 3);
        sViewsWithIds.put(R.id.viewpager, 4);
    }
}
