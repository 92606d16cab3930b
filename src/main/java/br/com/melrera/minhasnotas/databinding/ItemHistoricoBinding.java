/*
 * Binds one Horario to a timetable cell. setHorario stores the object and raises bit 0x1, and
 * requestRebind schedules executeBindings, which takes and clears the flags under the lock and
 * then writes sigla, hours, sala and colour into the views. The constructor maps the four tagged
 * views once and calls invalidateAll, so the first pass redraws every view even before a horario
 * is set. inflate goes through DataBindingUtil and DataBinderMapper, which build this class only
 * for a root tagged "layout/item_historico_0".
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
import android.widget.TextView;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Horario;

/**
 * One horário cell of the timetable: the sigla, the hours and the room on the horário's colour.
 */
public class ItemHistoricoBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewsWithIds = null;

    /**
     * Starts with every bit set until the constructor's invalidateAll replaces it with 0x2.
     */
    private long dirtyFlags = -1L;
    @Nullable
    private Horario horario;
    @NonNull
    private final LinearLayout cell;
    @NonNull
    private final TextView sigla;
    @NonNull
    private final TextView horas;
    @NonNull
    private final TextView sala;

    public ItemHistoricoBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 registers no observable fields, which is why onFieldChange is never reached.
        super(bindingComponent, root, 0);
        // Slot 0 is the root, whose background shows the colour, and slots 1-3 are the three texts.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, includes, viewsWithIds);
        this.cell = (LinearLayout)bindings[0];
        // Each view was found through its binding tag, and clearing that tag frees the plain tag
        // for other code.
        this.cell.setTag(null);
        this.sigla = (TextView)bindings[1];
        this.sigla.setTag(null);
        this.horas = (TextView)bindings[2];
        this.horas.setTag(null);
        this.sala = (TextView)bindings[3];
        this.sala.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x2 means everything is stale and 0x1 is set by setHorario. executeBindings checks
            // both through mask 0x3.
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

    public void setHorario(@Nullable Horario horario) {
        this.horario = horario;
        synchronized(this) {
            // Or-ing keeps a pending 0x2, and several calls before the next frame merge into one
            // executeBindings pass.
            this.dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.horario);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case BR.horario:
                // A value that is not a Horario throws ClassCastException here, while null is
                // accepted and clears the cell.
                setHorario((Horario) variable);
                return true;
        }
        // Returning false tells the caller that this layout has no variable with that id.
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
        // Taking and clearing the flags in one locked step means a setHorario that arrives during
        // the pass sets 0x1 again and gets its own pass.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        Horario horario = this.horario;
        String horarioSigla = null;
        String horarioHoras = null;
        String horarioSala = null;
        int horarioColor = 0;

        // After invalidateAll the flags are 0x2, and 0x2 & 0x3 = 2. After setHorario they are 0x1.
        // Either way all four views are rewritten.
        if ((dirtyFlags & 0x3L) != 0) {
            // With a null horario the texts are cleared and the colour is 0, fully transparent.
            if (horario != null) {
                horarioSigla = horario.getSigla();
                // Both values are joined as strings, so a start of 8 and an end of 10 show as "8 -
                // 10".
                horarioHoras = horario.getStart() + " - " + horario.getEnd();
                horarioSala = horario.getSala();
                horarioColor = horario.getColor();
            }

            // The int colour becomes a ColorDrawable that fills the whole cell's background.
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.cell, android.databinding.adapters.Converters.convertColorToDrawable(horarioColor));
            android.databinding.adapters.TextViewBindingAdapter.setText(this.sigla, horarioSigla);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.horas, horarioHoras);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.sala, horarioSala);
        }
    }
    @NonNull
    public static ItemHistoricoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent) {
        // Uses the app-wide default component, which may be null, because this binding needs no
        // adapter instances.
        return inflate(inflater, root, attachToParent, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemHistoricoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_historico, root, attachToParent, bindingComponent);
    }
}
