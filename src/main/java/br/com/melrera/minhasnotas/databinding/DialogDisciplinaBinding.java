/*
 * Binds the fragment_dialog_disciplina form: a LinearLayout with a toolbar that includes a
 * toolbar_content layout (nested as toolbarContent), spinners, text fields, icons and two boolean
 * variables, switchVisible and extraVisible. Each setter stores its value, sets its own dirty bit,
 * notifies property listeners and asks for a rebind. executeBindings then turns those bits into
 * the visibility of the ignorarMenorNota switch and label and of extraField, and finally runs the
 * nested toolbar binding. invalidateAll sets a separate bit that both visibility checks accept, so
 * a full refresh reapplies both variables.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.rengwuxian.materialedittext.MaterialEditText;

public class DialogDisciplinaBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    /**
     * Starting at -1 sets every bit, so every mask check in executeBindings passes until the first
     * pass clears the flags.
     */
    private long dirtyFlags = -1L;
    @NonNull
    public final Spinner calculoMedia;
    @NonNull
    public final MaterialEditText details;
    @NonNull
    public final ImageView icCalculoMedia;
    @NonNull
    public final ImageView icDetails;
    @NonNull
    public final ImageView icIgnorarMenorNota;
    @NonNull
    public final ImageView icQtdeCreditos;
    @NonNull
    public final ImageView icQtdeProvas;
    @NonNull
    public final ImageView icSemestre;
    @Nullable
    public final DisciplinaBinding toolbarContent;
    @Nullable
    private boolean switchVisible;
    @Nullable
    private boolean extraVisible;
    @NonNull
    public final SwitchCompat ignorarMenorNota;
    @NonNull
    public final TextView ignorarMenorNotaLabel;
    @NonNull
    public final TextView lbCalculoMedia;
    @NonNull
    public final TextView lbSemestre;
    @NonNull
    private final LinearLayout container;
    @NonNull
    public final MaterialEditText extraField;
    @NonNull
    public final MaterialEditText qtdeCreditos;
    @NonNull
    public final MaterialEditText qtdeFaltas;
    @NonNull
    public final MaterialEditText qtdeProvas;
    @NonNull
    public final Spinner semestre;
    @NonNull
    public final Toolbar toolbar;

    static {
        // 20 slots in all; the toolbar_content include sits inside slot 1 (the toolbar) and its
        // binding is placed in slot 5.
        includes = new ViewDataBinding.IncludedLayouts(20);
        includes.setIncludes(1, new String[]{"toolbar_content"}, new int[]{5}, new int[]{R.layout.toolbar_content});
        // Slots 6 to 19 hold views found by id; slots 0 to 4 are the root, the toolbar and the
        // three views whose visibility is set in executeBindings.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.ic_details, 6);
        viewsWithIds.put(R.id.details, 7);
        viewsWithIds.put(R.id.ic_qtde_provas, 8);
        viewsWithIds.put(R.id.qtde_provas, 9);
        viewsWithIds.put(R.id.ic_qtde_creditos, 10);
        viewsWithIds.put(R.id.qtde_creditos, 11);
        viewsWithIds.put(R.id.ic_semestre, 12);
        viewsWithIds.put(R.id.lb_semestre, 13);
        viewsWithIds.put(R.id.semestre, 14);
        viewsWithIds.put(R.id.qtde_faltas, 15);
        viewsWithIds.put(R.id.ic_calculo_media, 16);
        viewsWithIds.put(R.id.lb_calculo_media, 17);
        viewsWithIds.put(R.id.calculo_media, 18);
        viewsWithIds.put(R.id.ic_ignorar_menor_nota, 19);
    }

    public DialogDisciplinaBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 20, includes, viewsWithIds);
        this.calculoMedia = (Spinner)bindings[18];
        this.details = (MaterialEditText)bindings[7];
        this.icCalculoMedia = (ImageView)bindings[16];
        this.icDetails = (ImageView)bindings[6];
        this.icIgnorarMenorNota = (ImageView)bindings[19];
        this.icQtdeCreditos = (ImageView)bindings[10];
        this.icQtdeProvas = (ImageView)bindings[8];
        this.icSemestre = (ImageView)bindings[12];
        this.ignorarMenorNota = (SwitchCompat)bindings[3];
        // Views found through binding tags have the tag cleared after lookup; the root's tag is
        // then taken over by setRootTag.
        this.ignorarMenorNota.setTag(null);
        this.toolbarContent = (DisciplinaBinding) bindings[5];
        setContainedBinding(this.toolbarContent);
        this.lbCalculoMedia = (TextView)bindings[17];
        this.ignorarMenorNotaLabel = (TextView)bindings[2];
        this.ignorarMenorNotaLabel.setTag(null);
        this.lbSemestre = (TextView)bindings[13];
        this.container = (LinearLayout)bindings[0];
        this.container.setTag(null);
        this.qtdeCreditos = (MaterialEditText)bindings[11];
        this.qtdeFaltas = (MaterialEditText)bindings[15];
        this.qtdeProvas = (MaterialEditText)bindings[9];
        this.semestre = (Spinner)bindings[14];
        this.extraField = (MaterialEditText)bindings[4];
        this.extraField.setTag(null);
        this.toolbar = (Toolbar)bindings[1];
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x8 is the refresh-everything bit; it leaves the variable bits 0x2 and 0x4 clear,
            // but both masks in executeBindings include 0x8.
            this.dirtyFlags = 0x8L;
        }
        this.toolbarContent.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        if (this.toolbarContent.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * The value is stored before the dirty bit is set, so the pass that picks up the bit reads the
     * new value.
     */
    public void setSwitchVisible(boolean switchVisible) {
        this.switchVisible = switchVisible;
        synchronized(this) {
            this.dirtyFlags |= 0x2L;
        }
        // Listeners registered on this binding for BR.switchVisible are told about the change
        // before the rebind is scheduled.
        notifyPropertyChanged(BR.switchVisible);
        super.requestRebind();
    }

    public void setExtraVisible(boolean extraVisible) {
        this.extraVisible = extraVisible;
        synchronized(this) {
            // 0x4 marks only extraVisible, so the switch and its label are not touched by this
            // change.
            this.dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.extraVisible);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case BR.switchVisible:
                // The cast unboxes the value: a null variable throws NullPointerException and a
                // non-Boolean throws ClassCastException.
                setSwitchVisible((boolean) variable);
                return true;
            case BR.extraVisible:
                setExtraVisible((boolean) variable);
                return true;
        }
        // Ids this layout does not declare return false so the caller can tell the variable was
        // not taken.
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
        int extraFieldVisibility = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Values are read after the flags are cleared; a setter running concurrently sets its bit
        // again, so its value is applied on the next pass.
        boolean switchVisible = this.switchVisible;
        boolean extraVisible = this.extraVisible;

        // 0xa is 0x2 or 0x8. For example, if only setExtraVisible ran, flags are 0x4 and 0x4 & 0xa
        // is 0, so the switch and label keep their visibility.
        if ((dirtyFlags & 0xaL) != 0) {

                // The switch and its label always receive the same visibility, computed from the
                // one switchVisible value.
                this.ignorarMenorNota.setVisibility(AppUtils.toVisibility(switchVisible));
                this.ignorarMenorNotaLabel.setVisibility(AppUtils.toVisibility(switchVisible));
        }
        // 0xc is 0x4 or 0x8, so extraField changes on its own variable or on a full refresh.
        if ((dirtyFlags & 0xcL) != 0) {
                extraFieldVisibility = AppUtils.toVisibility(extraVisible);
                this.extraField.setVisibility(extraFieldVisibility);
        }
        // The included toolbar content is rebound after this layout's own views on every pass.
        executeBindingsOn(this.toolbarContent);
    }
    @NonNull
    public static DialogDisciplinaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent) {
        return inflate(inflater, root, attachToParent, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogDisciplinaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_dialog_disciplina, root, attachToParent, bindingComponent);
    }
}
