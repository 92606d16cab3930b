/*
 * Binds the dias_da_semana layout: a GridLayout with seven TextViews, one per weekday id, exposed
 * as public fields. The layout has no variables and no expressions, so the dirty flags only record
 * that a refresh is pending, and executeBindings clears them without touching any view. In this
 * document it is created inside DialogHorarioBinding, whose mapBindings places it in a slot and
 * which forwards invalidation and rebinds to it.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;

public class DiasDaSemanaBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    private long dirtyFlags = -1L;
    @NonNull
    public final TextView domingo;
    @NonNull
    private final GridLayout gridLayout;
    @NonNull
    public final TextView quarta;
    @NonNull
    public final TextView quinta;
    @NonNull
    public final TextView sabado;
    @NonNull
    public final TextView segunda;
    @NonNull
    public final TextView sexta;
    @NonNull
    public final TextView terca;

    static {
        // Weekday views take slots 1 to 7 and the root GridLayout takes slot 0.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.domingo, 1);
        viewsWithIds.put(R.id.segunda, 2);
        viewsWithIds.put(R.id.terca, 3);
        viewsWithIds.put(R.id.quarta, 4);
        viewsWithIds.put(R.id.quinta, 5);
        viewsWithIds.put(R.id.sexta, 6);
        viewsWithIds.put(R.id.sabado, 7);
    }

    public DiasDaSemanaBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array length 8 must cover slot 7, sabado.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, includes, viewsWithIds);
        this.domingo = (TextView)bindings[1];
        this.gridLayout = (GridLayout)bindings[0];
        // The root's binding tag is cleared after lookup; setRootTag then stores this binding on
        // it.
        this.gridLayout.setTag(null);
        this.quarta = (TextView)bindings[4];
        this.quinta = (TextView)bindings[5];
        this.sabado = (TextView)bindings[7];
        this.segunda = (TextView)bindings[2];
        this.sexta = (TextView)bindings[6];
        this.terca = (TextView)bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x1 is the only bit this binding uses, since it has no variables.
            this.dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // With no nested bindings, only these flags decide whether work is pending.
            return this.dirtyFlags != 0;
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
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            // Clearing the flags is all a pass does, which makes hasPendingBindings return false
            // afterward.
            this.dirtyFlags = 0;
        }
    }
}
