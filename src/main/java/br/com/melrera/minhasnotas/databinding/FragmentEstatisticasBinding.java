/*
 * Wraps fragment_estatisticas, a ScrollView holding a LinearLayout that includes three card
 * layouts, each with its own binding. The static block tells mapBindings that the includes sit in
 * slot 1 and land in slots 2 to 4, and the constructor casts them and registers each one with
 * setContainedBinding. The parent has no variables of its own, so its job is forwarding.
 * invalidateAll invalidates the three cards, and hasPendingBindings reports true if the parent or
 * any card is pending. executeBindings runs the cards in the order cre, disciplina, nota.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;

import br.com.melrera.minhasnotas.R;

public class FragmentEstatisticasBinding extends ViewDataBinding {
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @Nullable
    private static final IncludedLayouts sIncludes;
    /**
     * Public entry to the card_estatisticas_cre binding; that card's own variables are set through
     * this field.
     */
    @Nullable
    public final CreListBinding cardCre;
    @Nullable
    public final DisciplinasStatsBinding cardDisciplina;
    @Nullable
    public final NotasStatsBinding cardNota;
    /**
     * Slot 0, the root of the inflated tree.
     */
    @NonNull
    private final ScrollView scrollView;
    @NonNull
    private final LinearLayout contentLayout;
    // 5 views count

    private long mDirtyFlags = -1L;

    public FragmentEstatisticasBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 3);
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.cardCre = (CreListBinding)bindings[2];
        // Registers the card as a child, so its rebind requests are routed through this binding.
        this.setContainedBinding(this.cardCre);
        this.cardDisciplina = (DisciplinasStatsBinding)bindings[3];
        this.setContainedBinding(this.cardDisciplina);
        this.cardNota = (NotasStatsBinding)bindings[4];
        this.setContainedBinding(this.cardNota);
        this.scrollView = (ScrollView)bindings[0];
        this.scrollView.setTag(null);
        this.contentLayout = (LinearLayout)bindings[1];
        // Slot 1 has no id table entry, so mapBindings found it by its layout tag, and that tag is
        // reset to null here.
        this.contentLayout.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 8 is the only flag set. executeBindings() never reads it and always processes all
            // three cards.
            this.mDirtyFlags = 8L;
        }

        // The cards are invalidated before requestRebind, so their flags are already set when this
        // binding's pass runs them.
        this.cardCre.invalidateAll();
        this.cardDisciplina.invalidateAll();
        this.cardNota.invalidateAll();
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }

        // Checks the cards in order and stops at the first one that is pending; a single pending
        // card is enough.
        if (this.cardCre.hasPendingBindings()) {
            return true;
        } else if (this.cardDisciplina.hasPendingBindings()) {
            return true;
        } else if (this.cardNota.hasPendingBindings()) {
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
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        // Runs whatever dirtyFlags holds; each card's own pending state decides what that card
        // rebinds.
        executeBindingsOn(this.cardCre);
        executeBindingsOn(this.cardDisciplina);
        executeBindingsOn(this.cardNota);
    }

    @NonNull
    public static FragmentEstatisticasBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentEstatisticasBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_estatisticas, root, attachToRoot, bindingComponent);
    }

    static {
        // No view is looked up by id here. The two layout views are found through their tags, and
        // the cards through sIncludes.
        sViewsWithIds = null;
        sIncludes = new IncludedLayouts(5);
        // Parent slot 1, the LinearLayout, holds the three includes, placed in slots 2, 3 and 4
        // with their matching layouts. The three arrays are read by position, so reordering one
        // without the others casts a card to the wrong binding class.
        sIncludes.setIncludes(1, new String[]{"card_estatisticas_cre", "card_estatisticas_disciplina", "card_estatisticas_nota"}, new int[]{2, 3, 4}, new int[]{R.layout.card_estatisticas_cre, R.layout.card_estatisticas_disciplina, R.layout.card_estatisticas_nota});
    }
}
