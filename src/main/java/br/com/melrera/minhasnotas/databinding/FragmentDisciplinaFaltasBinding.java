/*
 * Holds the views of fragment_disciplina_faltas: a Graph, three TextViews, a plain divider View, a
 * ListView and the binding of the included ic_add layout. sIncludes gives the include's slot and
 * sViewsWithIds gives the slots of views with ids, and the constructor casts each entry of the
 * eight-slot array to its field. The outer binding declares no variables. Its lifecycle calls
 * forward to the child: invalidateAll also invalidates icAdd, hasPendingBindings also asks icAdd,
 * and executeBindings runs icAdd's pending work after clearing its own flag.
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
import android.widget.ListView;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.layout.Graph;

public class FragmentDisciplinaFaltasBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final Graph faltasGraph;
    @NonNull
    public final ListView faltasList;
    @Nullable
    public final AddButtonBinding icAdd;
    @NonNull
    public final View linhaHorizontal;
    @NonNull
    public final TextView maxFaltas;
    @NonNull
    private final FrameLayout rootLayout;
    @NonNull
    public final TextView minFaltas;
    @NonNull
    public final TextView status;
    // 8 views count

    private long mDirtyFlags = -1L;

    public FragmentDisciplinaFaltasBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.faltasGraph = (Graph)bindings[4];
        this.faltasList = (ListView)bindings[7];
        // Slot 1 is filled with the child binding because sIncludes assigns index 1 to the ic_add
        // include.
        this.icAdd = (AddButtonBinding)bindings[1];
        // icAdd is dereferenced without a null check in invalidateAll, hasPendingBindings and
        // executeBindings, so the layout must always contain this include.
        this.setContainedBinding(this.icAdd);
        this.linhaHorizontal = (View)bindings[6];
        this.maxFaltas = (TextView)bindings[5];
        this.rootLayout = (FrameLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.minFaltas = (TextView)bindings[3];
        this.status = (TextView)bindings[2];
        this.setRootTag(root);
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 2 is the only value this binding ever sets, and executeBindings does not test which
            // bit is set.
            this.mDirtyFlags = 2L;
        }

        // Invalidating the child here means a full refresh of this screen also redraws the
        // included button.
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

        // Reached only when this binding's own flag is clear, so pending work in ic_add alone
        // still makes the answer true.
        if (this.icAdd.hasPendingBindings()) {
            return true;
        } else {
            return false;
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

        // Runs the included binding's pending work in this same pass, so the child updates
        // together with this binding.
        executeBindingsOn(this.icAdd);
    }

    @NonNull
    public static FragmentDisciplinaFaltasBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentDisciplinaFaltasBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_disciplina_faltas, root, attachToRoot, bindingComponent);
    }

    static {
        // IncludedLayouts(8) matches the eight slots. Index 0 says the include sits directly in
        // the root, goes to slot 1 and uses R.layout.ic_add.
        sIncludes = new IncludedLayouts(8);
        sIncludes.setIncludes(0, new String[]{"ic_add"}, new int[]{1}, new int[]{R.layout.ic_add});
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 7 go to the views with ids, and each number must match a cast in the
        // constructor.
        sViewsWithIds.put(R.id.status, 2);
        sViewsWithIds.put(R.id.min_faltas, 3);
        sViewsWithIds.put(R.id.faltas_graph, 4);
        sViewsWithIds.put(R.id.max_faltas, 5);
        sViewsWithIds.put(R.id.linha_horizontal, 6);
        sViewsWithIds.put(R.id.faltas_list, 7);
    }
}
