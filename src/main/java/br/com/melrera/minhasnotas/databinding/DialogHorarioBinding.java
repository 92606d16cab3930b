/*
 * Binds the fragment_dialog_horario form: a RelativeLayout root with a toolbar, a discipline
 * spinner, room and sigla fields, start and end hour fields, a color view, and a GridLayout that
 * includes the dias_da_semana layout, nested here as diasDaSemana. The layout declares no
 * variables, so this binding holds typed view references, and a rebind only forwards to the
 * weekday binding. Invalidation and pending checks also reach into the nested binding, so callers
 * see one combined state.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;

import com.rengwuxian.materialedittext.MaterialEditText;

public class DialogHorarioBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    private long dirtyFlags = -1L;
    @NonNull
    public final View color;
    @NonNull
    public final Spinner disciplinaSpinner;
    @NonNull
    public final EditText endHour;
    @Nullable
    public final DiasDaSemanaBinding diasDaSemana;
    @NonNull
    public final TextView lbDisciplina;
    @NonNull
    public final TextView lbStartHour;
    @NonNull
    private final RelativeLayout root;
    @NonNull
    private final GridLayout gridLayout;
    @NonNull
    public final MaterialEditText room;
    @NonNull
    public final MaterialEditText sigla;
    @NonNull
    public final EditText startHour;
    @NonNull
    public final Toolbar toolbar;

    static {
        // 12 slots; the dias_da_semana include sits inside slot 1, the GridLayout, and its binding
        // is placed in slot 2.
        includes = new ViewDataBinding.IncludedLayouts(12);
        includes.setIncludes(1, new String[]{"dias_da_semana"}, new int[]{2}, new int[]{R.layout.dias_da_semana});
        // Slots 3 to 11 hold views found by id; the constructor casts each slot to the view type
        // it expects there.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 3);
        viewsWithIds.put(R.id.lb_disciplina, 4);
        viewsWithIds.put(R.id.disciplina_spinner, 5);
        viewsWithIds.put(R.id.room, 6);
        viewsWithIds.put(R.id.sigla, 7);
        viewsWithIds.put(R.id.lb_start_hour, 8);
        viewsWithIds.put(R.id.start_hour, 9);
        viewsWithIds.put(R.id.end_hour, 10);
        viewsWithIds.put(R.id.color, 11);
    }

    public DialogHorarioBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // One local field is reserved in the base class.
        super(bindingComponent, root, 1);
        // The array length 12 must cover slot 11, the color view.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, includes, viewsWithIds);
        this.color = (View)bindings[11];
        this.disciplinaSpinner = (Spinner)bindings[5];
        this.endHour = (EditText)bindings[10];
        this.diasDaSemana = (DiasDaSemanaBinding) bindings[2];
        // The weekday binding becomes a child of this one, so its rebinds run from
        // executeBindingsOn below.
        setContainedBinding(this.diasDaSemana);
        this.lbDisciplina = (TextView)bindings[4];
        this.lbStartHour = (TextView)bindings[8];
        this.root = (RelativeLayout)bindings[0];
        this.root.setTag(null);
        this.gridLayout = (GridLayout)bindings[1];
        // The grid was found through its binding tag, which is cleared once the reference is kept.
        this.gridLayout.setTag(null);
        this.room = (MaterialEditText)bindings[6];
        this.sigla = (MaterialEditText)bindings[7];
        this.startHour = (EditText)bindings[9];
        this.toolbar = (Toolbar)bindings[3];
        // This root is the constructor parameter, not the RelativeLayout field of the same name.
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x2 is the refresh-everything bit; this layout has no variable bits.
            this.dirtyFlags = 0x2L;
        }
        // The nested weekday binding is invalidated too, so a full refresh reaches it.
        this.diasDaSemana.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the weekday binding also counts as pending here.
        if (this.diasDaSemana.hasPendingBindings()) {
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
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Each pass hands control to the nested binding, which holds the only work there is.
        executeBindingsOn(this.diasDaSemana);
    }
    @NonNull
    public static DialogHorarioBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent) {
        return inflate(inflater, root, attachToParent, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogHorarioBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        // Inflation goes through DataBindingUtil with this layout's id and the given component.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_dialog_horario, root, attachToParent, bindingComponent);
    }
}
