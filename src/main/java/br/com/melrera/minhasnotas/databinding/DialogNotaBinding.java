/*
 * Binds the fragment_dialog_nota form: a GridLayout with a name field and a grade field that are
 * always shown, and an initial and a final grade field whose visibility follows the boolean
 * variable visible. setVisible sets bit 0x1 and invalidateAll sets 0x2; executeBindings applies
 * the one value to both range fields when either bit is set. Unlike the other dialogs, inflation
 * uses LayoutInflater directly with no parent, and bind checks the root's layout tag before
 * building the binding.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.rengwuxian.materialedittext.MaterialEditText;

public class DialogNotaBinding extends ViewDataBinding {

    /**
     * This layout has no includes, so mapBindings is given null.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    private long dirtyFlags = -1L;
    @Nullable
    private boolean visible;
    @NonNull
    private final GridLayout root;
    @NonNull
    public final MaterialEditText nomeAvaliacao;
    @NonNull
    public final MaterialEditText nota;
    @NonNull
    public final MaterialEditText notaInicial;
    @NonNull
    public final MaterialEditText notaFinal;

    static {
        // Slots 3 and 4 are views found by id; slots 1 and 2 hold the two fields whose visibility
        // is bound, and slot 0 holds the root.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.nome_avaliacao, 3);
        viewsWithIds.put(R.id.nota, 4);
    }

    public DialogNotaBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Five slots cover indices 0 to 4.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includes, viewsWithIds);
        this.root = (GridLayout)bindings[0];
        this.root.setTag(null);
        this.nomeAvaliacao = (MaterialEditText)bindings[3];
        this.nota = (MaterialEditText)bindings[4];
        this.notaInicial = (MaterialEditText)bindings[1];
        this.notaInicial.setTag(null);
        this.notaFinal = (MaterialEditText)bindings[2];
        this.notaFinal.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x2 lies inside the 0x3 mask checked in executeBindings, so a full refresh reapplies
            // visible.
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
        // The value is stored before the bit is set, so the pass that sees the bit reads it.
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
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            // Flags are cleared under the lock, so a later setter leaves its bit for the next
            // pass.
            this.dirtyFlags = 0;
        }
        boolean visible = this.visible;

        // For example, setVisible(true) gives flags 0x1, and 0x1 & 0x3 is nonzero, so both range
        // fields receive AppUtils.toVisibility(true).
        if ((dirtyFlags & 0x3L) != 0) {

            this.notaInicial.setVisibility(AppUtils.toVisibility(visible));

            this.notaFinal.setVisibility(AppUtils.toVisibility(visible));
        }
    }
    @NonNull
    public static DialogNotaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogNotaBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // The view is inflated with no parent and is not attached, so the returned view is the
        // layout root itself, without parent-derived layout params.
        return bind(inflater.inflate(R.layout.fragment_dialog_nota, null, false), bindingComponent);
    }
    @NonNull
    public static DialogNotaBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // equals is called on the literal, so a null tag does not throw here; any tag other than
        // this layout's marker, null included, raises RuntimeException before a binding is
        // created.
        if (!"layout/fragment_dialog_nota_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogNotaBinding(bindingComponent, view);
    }
}
