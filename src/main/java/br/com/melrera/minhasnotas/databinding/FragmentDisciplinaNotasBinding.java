/*
 * Holds typed references to the nineteen views of fragment_disciplina_notas, among them three
 * Graph views, a NotasListLayout, a CardView, an ImageButton, several TextViews and several line
 * views. The constructor lets mapBindings fill a nineteen-slot array. Slot 0 is the root
 * FrameLayout and slots 1 to 18 come from the id table in the static block, so each cast index has
 * to agree with that table. Callers reach the views through the public final fields. invalidateAll
 * and executeBindings only set and clear the single dirty flag.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.layout.Graph;
import br.com.melrera.minhasnotas.ui.layout.NotasListLayout;

/**
 * Holds the views of fragment_disciplina_notas. There are no variables, so executeBindings() binds
 * nothing and only clears the flags.
 */
public class FragmentDisciplinaNotasBinding extends ViewDataBinding {
    /**
     * The layout has no include tags, so mapBindings receives no include table.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot index. The root takes slot 0 and is not listed.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final CardView cardNotasDisciplina;
    @NonNull
    public final Graph disciplinasGraph;
    @NonNull
    public final Graph graphFinal;
    @NonNull
    public final Graph graphMediaFinal;
    @NonNull
    public final ImageButton icAddNota;
    @NonNull
    public final View linhaHorizontalFinal;
    @NonNull
    public final View linhaHorizontalMediaFinal;
    @NonNull
    public final View linhaVertical;
    @NonNull
    public final View linhaVerticalMediaFinal;
    @NonNull
    public final View linhaVerticalProvaFinal;
    @NonNull
    private final FrameLayout rootLayout;
    @NonNull
    public final TextView mediaFinal;
    @NonNull
    public final TextView mediaFinalValor;
    @NonNull
    public final TextView notaEmpty;
    @NonNull
    public final TextView notaNome;
    @NonNull
    public final TextView notaValor;
    @NonNull
    public final NotasListLayout notasListLayout;
    @NonNull
    public final TextView provaFinal;
    @NonNull
    public final TextView provaFinalValor;
    // 19 views count

    private long mDirtyFlags = -1L;

    /**
     * Expects root to be the inflated fragment_disciplina_notas tree. If a slot holds a view of
     * another type, the matching cast below throws ClassCastException.
     */
    public FragmentDisciplinaNotasBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 19 is the eighteen public or private view fields plus the root. A slot with no id entry
        // and no tag stays null.
        Object[] bindings = mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds);
        this.cardNotasDisciplina = (CardView)bindings[1];
        this.disciplinasGraph = (Graph)bindings[5];
        this.graphFinal = (Graph)bindings[10];
        this.graphMediaFinal = (Graph)bindings[15];
        this.icAddNota = (ImageButton)bindings[18];
        this.linhaHorizontalFinal = (View)bindings[7];
        this.linhaHorizontalMediaFinal = (View)bindings[12];
        this.linhaVertical = (View)bindings[4];
        this.linhaVerticalMediaFinal = (View)bindings[14];
        this.linhaVerticalProvaFinal = (View)bindings[9];
        this.rootLayout = (FrameLayout)bindings[0];
        // This constructor resets only the root's tag; it does not touch the tags of the other
        // views.
        this.rootLayout.setTag(null);
        this.mediaFinal = (TextView)bindings[13];
        this.mediaFinalValor = (TextView)bindings[16];
        this.notaEmpty = (TextView)bindings[17];
        this.notaNome = (TextView)bindings[3];
        this.notaValor = (TextView)bindings[6];
        this.notasListLayout = (NotasListLayout)bindings[2];
        this.provaFinal = (TextView)bindings[8];
        this.provaFinalValor = (TextView)bindings[11];
        this.setRootTag(root);
        // Marks the new binding dirty so that the first executeBindings pass runs.
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 1 is the only flag used, and any non-zero value makes hasPendingBindings() report
            // pending work.
            this.mDirtyFlags = 1L;
        }

        // Schedules executeBindings instead of running it now. A caller that needs the pass to
        // finish at once calls executePendingBindings.
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only this binding's own flag counts, because it holds no child bindings.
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
        // Reading and clearing under the lock means a flag set by another thread after this point
        // waits for the next pass instead of being lost.
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        
    }

    @NonNull
    public static FragmentDisciplinaNotasBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentDisciplinaNotasBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // When attachToRoot is false, root serves only to supply layout params to the inflated
        // tree.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_disciplina_notas, root, attachToRoot, bindingComponent);
    }

    static {
        // Indices 1 to 18 must match the constructor casts. For example, R.id.ic_add_nota maps to
        // 18, which is cast to icAddNota.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cardNotasDisciplina, 1);
        sViewsWithIds.put(R.id.notas_list_layout, 2);
        sViewsWithIds.put(R.id.nota_nome, 3);
        sViewsWithIds.put(R.id.linha_vertical, 4);
        sViewsWithIds.put(R.id.disciplinas_graph, 5);
        sViewsWithIds.put(R.id.nota_valor, 6);
        sViewsWithIds.put(R.id.linha_horizontal_final, 7);
        sViewsWithIds.put(R.id.prova_final, 8);
        sViewsWithIds.put(R.id.linha_vertical_prova_final, 9);
        sViewsWithIds.put(R.id.graph_final, 10);
        sViewsWithIds.put(R.id.prova_final_valor, 11);
        sViewsWithIds.put(R.id.linha_horizontal_media_final, 12);
        sViewsWithIds.put(R.id.media_final, 13);
        sViewsWithIds.put(R.id.linha_vertical_media_final, 14);
        sViewsWithIds.put(R.id.graph_media_final, 15);
        sViewsWithIds.put(R.id.media_final_valor, 16);
        sViewsWithIds.put(R.id.nota_empty, 17);
        sViewsWithIds.put(R.id.ic_add_nota, 18);
    }
}
