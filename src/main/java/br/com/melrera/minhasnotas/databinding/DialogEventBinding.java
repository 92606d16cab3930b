/*
 * Binds the fragment_dialog_event form: a LinearLayout root with a toolbar, name and annotation
 * fields, discipline and reminder spinners, date and hour fields, icons and labels, plus one
 * boolean variable, visible. setVisible stores the value, sets bit 0x1 and asks for a rebind;
 * invalidateAll sets 0x2. executeBindings shows or hides the name icon, the name label and the
 * switch together whenever either bit is set. There is no included layout, so pending work is
 * tracked only by this binding's own flags.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.rengwuxian.materialedittext.MaterialEditText;

public class DialogEventBinding extends ViewDataBinding {

    /**
     * No include in this layout, so mapBindings is given null for it.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    private long dirtyFlags = -1L;
    @NonNull
    public final MaterialEditText annotations;
    @NonNull
    public final EditText date;
    @NonNull
    public final Spinner disciplinaSpinner;
    @NonNull
    public final EditText endHour;
    @NonNull
    public final TextView endLabel;
    @NonNull
    public final ImageView icAnnotations;
    @NonNull
    public final ImageView icDisciplina;
    @NonNull
    public final ImageView icReminder;
    @NonNull
    public final ImageView icStart;
    @NonNull
    public final ImageView icNomeAvaliacao;
    @Nullable
    private boolean visible;
    @NonNull
    public final TextView lbDate;
    @NonNull
    public final TextView lbDisciplina;
    @NonNull
    public final TextView lbStart;
    @NonNull
    public final TextView lbNomeAvaliacao;
    @NonNull
    private final LinearLayout root;
    @NonNull
    public final MaterialEditText nomeAvaliacao;
    @NonNull
    public final TextView reminderLabel;
    @NonNull
    public final Spinner reminderSpinner;
    @NonNull
    public final EditText startHour;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final SwitchCompat switchCompat;

    static {
        // Slots 4 to 20 hold views found by id; slots 1 to 3 are the views whose visibility is
        // bound and slot 0 is the root.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 4);
        viewsWithIds.put(R.id.nome_avaliacao, 5);
        viewsWithIds.put(R.id.ic_annotations, 6);
        viewsWithIds.put(R.id.annotations, 7);
        viewsWithIds.put(R.id.ic_disciplina, 8);
        viewsWithIds.put(R.id.lb_disciplina, 9);
        viewsWithIds.put(R.id.disciplina_spinner, 10);
        viewsWithIds.put(R.id.lb_date, 11);
        viewsWithIds.put(R.id.date, 12);
        viewsWithIds.put(R.id.ic_start, 13);
        viewsWithIds.put(R.id.lb_start, 14);
        viewsWithIds.put(R.id.start_hour, 15);
        viewsWithIds.put(R.id.end_lb, 16);
        viewsWithIds.put(R.id.end_hour, 17);
        viewsWithIds.put(R.id.ic_reminder, 18);
        viewsWithIds.put(R.id.reminder_lb, 19);
        viewsWithIds.put(R.id.reminder_spinner, 20);
    }

    public DialogEventBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 0 local observable fields are reserved, since nothing here is observed.
        super(bindingComponent, root, 0);
        // 21 matches the highest slot, 20, plus one.
        final Object[] bindings = mapBindings(bindingComponent, root, 21, includes, viewsWithIds);
        this.annotations = (MaterialEditText)bindings[7];
        this.date = (EditText)bindings[12];
        this.disciplinaSpinner = (Spinner)bindings[10];
        this.endHour = (EditText)bindings[17];
        this.endLabel = (TextView)bindings[16];
        this.icAnnotations = (ImageView)bindings[6];
        this.icDisciplina = (ImageView)bindings[8];
        this.icReminder = (ImageView)bindings[18];
        this.icStart = (ImageView)bindings[13];
        this.icNomeAvaliacao = (ImageView)bindings[1];
        // Tags on views located through binding tags are cleared after lookup, as with
        // lbNomeAvaliacao and switchCompat below.
        this.icNomeAvaliacao.setTag(null);
        this.lbDate = (TextView)bindings[11];
        this.lbDisciplina = (TextView)bindings[9];
        this.lbStart = (TextView)bindings[14];
        this.lbNomeAvaliacao = (TextView)bindings[2];
        this.lbNomeAvaliacao.setTag(null);
        this.root = (LinearLayout)bindings[0];
        this.root.setTag(null);
        this.nomeAvaliacao = (MaterialEditText)bindings[5];
        this.reminderLabel = (TextView)bindings[19];
        this.reminderSpinner = (Spinner)bindings[20];
        this.startHour = (EditText)bindings[15];
        this.toolbar = (Toolbar)bindings[4];
        this.switchCompat = (SwitchCompat)bindings[3];
        this.switchCompat.setTag(null);
        // This root is the constructor parameter, not the LinearLayout field of the same name.
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x2 lies inside the 0x3 mask, so a full refresh reapplies the visible value.
            this.dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Without nested bindings, only this binding's flags decide whether work is pending.
            return this.dirtyFlags != 0;
        }
    }

    public void setVisible(boolean visible) {
        // The value is stored before the bit is set, so the next pass reads it.
        this.visible = visible;
        synchronized(this) {
            this.dirtyFlags |= 0x1L;
        }
        // Listeners on this binding for BR.visible are notified before the rebind is scheduled.
        notifyPropertyChanged(BR.visible);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case BR.visible:
                // A null variable fails when unboxed, and a non-Boolean fails the cast.
                setVisible((boolean) variable);
                return true;
        }
        // Any id other than BR.visible is refused with false.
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
            // Flags are cleared under the lock; a setter that runs after this sets its bit again
            // for the next pass.
            this.dirtyFlags = 0;
        }
        boolean visible = this.visible;

        // 0x3 covers the variable bit and the refresh bit. For example, setVisible(false) leaves
        // flags at 0x1, and 0x1 & 0x3 is nonzero, so all three views receive
        // AppUtils.toVisibility(false).
        if ((dirtyFlags & 0x3L) != 0) {

            this.icNomeAvaliacao.setVisibility(AppUtils.toVisibility(visible));

            this.lbNomeAvaliacao.setVisibility(AppUtils.toVisibility(visible));

            // The icon, label and switch always share one visibility value.
            this.switchCompat.setVisibility(AppUtils.toVisibility(visible));
        }
    }
    @NonNull
    public static DialogEventBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent) {
        return inflate(inflater, root, attachToParent, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogEventBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_dialog_event, root, attachToParent, bindingComponent);
    }
}
