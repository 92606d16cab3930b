/*
 * Fills the fragment_disciplina_resumo screen from a DisciplinaViewModel and forwards fab clicks
 * to a ResumoListener. Each setter stores its variable, ORs its bit into mDirtyFlags and requests
 * a rebind. executeBindings then reads the flags under the lock. When the view-model bit or the
 * full-rebind bit is set, it pulls the Disciplina together with the view model's drawables and
 * title and writes them to the text and image views. The fab gets its click listener only on a
 * full rebind, which the constructor triggers through invalidateAll, and clicks then reach the
 * current listener through _internalCallbackOnClick.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.ui.binding.BindingAdapters;
import br.com.melrera.minhasnotas.ui.fragment.disciplina.ResumoListener;
import br.com.melrera.minhasnotas.ui.viewmodel.disciplina.DisciplinaViewModel;

/**
 * Binds a DisciplinaViewModel and a ResumoListener to fragment_disciplina_resumo. Fab clicks come
 * back through _internalCallbackOnClick(int, View).
 */
public class FragmentDisciplinaResumoBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * A single OnClickListener built with source id 1 that calls back into this binding; the same
     * instance serves the fab for the binding's whole life.
     */
    @Nullable
    private final View.OnClickListener clickListener;
    /**
     * Read at click time, not during executeBindings, so it may be null or be replaced after the
     * fab has been wired.
     */
    @Nullable
    private ResumoListener listener;
    /**
     * Source of all text and icons. When it is null, executeBindings writes null texts and
     * drawables and 0 counts, while detalhes shows R.string.sem_detalhes.
     */
    @Nullable
    private DisciplinaViewModel viewModel;
    @NonNull
    public final TextView titulo;
    @NonNull
    public final TextView detalhes;
    @NonNull
    public final TextView resumo;
    @NonNull
    public final ImageView icCalculoMedia;
    @NonNull
    public final ImageView icDetails;
    @NonNull
    public final FloatingActionButton fab;
    @NonNull
    public final ImageView icQtdeCreditos;
    @NonNull
    public final ImageView icQtdeProvas;
    @NonNull
    public final ImageView icon;
    @NonNull
    public final ImageView icSemestre;
    @NonNull
    public final ImageView icStatus;
    @NonNull
    public final TextView lbCalculoMedia;
    @NonNull
    public final TextView lbDetails;
    @NonNull
    public final TextView lbQtdeCreditos;
    @NonNull
    public final TextView lbQtdeProvas;
    @NonNull
    public final TextView lbSemestre;
    @NonNull
    public final TextView lbStatus;
    @NonNull
    private final FrameLayout rootLayout;
    @NonNull
    public final TextView qtdeCreditos;
    @NonNull
    public final TextView qtdeProvas;
    @NonNull
    public final NestedScrollView scrollView;
    @NonNull
    public final TextView semestre;
    @NonNull
    public final TextView status;
    // 23 views count

    // bit 1: view model changed, bit 2: listener changed, bit 4: full rebind
    private long mDirtyFlags = -1L;

    /**
     * Reserves 23 slots. Slot 0 is the root. Slots 1 to 9 are the views written by
     * executeBindings; mapBindings finds them by their layout tags, which are reset to null below.
     * Slots 10 to 22 are found only through the id table.
     */
    public FragmentDisciplinaResumoBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds);
        this.titulo = (TextView)bindings[8];
        this.titulo.setTag(null);
        this.detalhes = (TextView)bindings[3];
        this.detalhes.setTag(null);
        this.resumo = (TextView)bindings[2];
        this.resumo.setTag(null);
        this.icCalculoMedia = (ImageView)bindings[21];
        this.icDetails = (ImageView)bindings[11];
        this.fab = (FloatingActionButton)bindings[9];
        this.fab.setTag(null);
        this.icQtdeCreditos = (ImageView)bindings[19];
        this.icQtdeProvas = (ImageView)bindings[17];
        this.icon = (ImageView)bindings[1];
        this.icon.setTag(null);
        this.icSemestre = (ImageView)bindings[13];
        this.icStatus = (ImageView)bindings[15];
        this.lbCalculoMedia = (TextView)bindings[22];
        this.lbDetails = (TextView)bindings[12];
        this.lbQtdeCreditos = (TextView)bindings[20];
        this.lbQtdeProvas = (TextView)bindings[18];
        this.lbSemestre = (TextView)bindings[14];
        this.lbStatus = (TextView)bindings[16];
        this.rootLayout = (FrameLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.qtdeCreditos = (TextView)bindings[7];
        this.qtdeCreditos.setTag(null);
        this.qtdeProvas = (TextView)bindings[6];
        this.qtdeProvas.setTag(null);
        this.scrollView = (NestedScrollView)bindings[10];
        this.semestre = (TextView)bindings[4];
        this.semestre.setTag(null);
        this.status = (TextView)bindings[5];
        this.status.setTag(null);
        this.setRootTag(root);
        // Must be assigned before invalidateAll, because the full-rebind bit makes
        // executeBindings() attach this field to the fab.
        this.clickListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 4 is the full-rebind bit. It makes executeBindings() refresh every bound view and
            // attach the fab listener.
            this.mDirtyFlags = 4L;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    /**
     * No observer is registered on the view model, so changes made inside it appear only after
     * another setViewModel call or an invalidateAll.
     */
    public void setViewModel(@Nullable DisciplinaViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // Bit 1 alone makes executeBindings refresh every view-model-driven view, because that
            // method tests the mask 5, which covers bits 1 and 4.
            this.mDirtyFlags |= 1L;
        }

        this.notifyPropertyChanged(BR.viewModel);
        // Calls made before the pass runs accumulate in mDirtyFlags. For example, setting both
        // variables on a clean binding leaves flags 3, and both are handled by one
        // executeBindings.
        super.requestRebind();
    }

    public void setListener(@Nullable ResumoListener listener) {
        this.listener = listener;
        synchronized(this) {
            // No view depends on bit 2 in executeBindings(). The click handler reads this.listener
            // at click time, so a new listener applies without rebinding.
            this.mDirtyFlags |= 2L;
        }

        this.notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Lets generic code set variables by BR id. A value of the wrong type for an id throws
        // ClassCastException, and an unknown id returns false.
        switch (variableId) {
            case BR.viewModel:
                setViewModel((DisciplinaViewModel) variable);
                return true;
            case BR.listener:
                setListener((ResumoListener) variable);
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
        // The defaults stand for the no-data case: null strings and drawables and 0 counts.
        // disciplinaDetailsIsNull stays false unless the view-model block computes it.
        int disciplinaQuantidadeProvas = 0;
        String disciplinaResumo = null;
        int disciplinaCreditos = 0;
        String disciplinaDetails = null;
        String disciplinaStatusToString = null;
        Drawable viewModelIconBackground = null;
        String viewModelTitulo = null;
        Drawable viewModelIcon = null;
        String disciplinaSemestre = null;
        boolean disciplinaDetailsIsNull = false;
        String semDetalhesText = null;
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            // Takes a snapshot of the flags and clears them under the lock. The variables are then
            // read outside the lock, so a setter that runs at the same time marks its bit again
            // for the next pass.
            this.mDirtyFlags = 0L;
        }

        DisciplinaViewModel viewModel = this.viewModel;
        ResumoListener listener = this.listener;
        // Mask 5 is bit 1 (view model set) plus bit 4 (full rebind). For example, flags 2 from
        // setListener alone give 0 here, and every view update is skipped.
        long dirtyFlagsViewModel = dirtyFlags & 5L;
        if (dirtyFlagsViewModel != 0L) {
            Disciplina disciplina = null;
            if (viewModel != null) {
                disciplina = viewModel.getDisciplina();
                // The three view-model calls take the root's Context to resolve resources, and
                // they run only when viewModel is non-null.
                viewModelIconBackground = viewModel.getIconBackground(this.getRoot().getContext());
                viewModelIcon = viewModel.getIcon(this.getRoot().getContext());
                viewModelTitulo = viewModel.getTitulo(this.getRoot().getContext());
            }

            Disciplina.Status disciplinaStatus = null;
            if (disciplina != null) {
                disciplinaCreditos = disciplina.getCreditos();
                disciplinaResumo = disciplina.getResumo();
                disciplinaQuantidadeProvas = disciplina.getQuantidadeProvas();
                disciplinaSemestre = disciplina.getSemestre();
                disciplinaStatus = disciplina.getStatus();
                disciplinaDetails = disciplina.getDetails();
            }

            // The status text is the status's toString(); it stays null when the Disciplina or its
            // status is missing.
            if (disciplinaStatus != null) {
                disciplinaStatusToString = disciplinaStatus.toString();
            }

            // This is also true when there is no Disciplina at all, so the placeholder text
            // appears for a missing view model as well.
            disciplinaDetailsIsNull = disciplinaDetails == null;
            // Bit 16 marks the no-details branch and bit 8 the details branch, but only in the
            // local copy. mDirtyFlags has already been cleared, so these bits last for this pass
            // only.
            if ((dirtyFlagsViewModel != 0L) && disciplinaDetailsIsNull) {
                dirtyFlags |= 16L;
            } else {
                dirtyFlags |= 8L;
            }
        }

        if ((dirtyFlags & 5L) != 0L && disciplinaDetailsIsNull) {
            // The placeholder is loaded from resources only in the branch that shows it, through
            // the detalhes view's Resources.
            semDetalhesText = this.detalhes.getResources().getString(R.string.sem_detalhes);
        }

        long dirtyFlagsViewModel3 = dirtyFlags & 5L;
        String detalhesText = null;
        // Example: getDetails() returning "x" gives detalhesText "x"; returning null gives the
        // sem_detalhes string.
        if (dirtyFlagsViewModel3 != 0L) {
            if (disciplinaDetailsIsNull) {
                detalhesText = semDetalhesText;
            } else {
                detalhesText = disciplinaDetails;
            }
        }

        if (dirtyFlagsViewModel3 != 0L) {
            // Every view-model-driven view is written in this one block, so no view keeps data
            // from an earlier Disciplina after a refresh.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titulo, viewModelTitulo);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.detalhes, detalhesText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.resumo, disciplinaResumo);
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.icon, viewModelIcon);
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.icon, viewModelIconBackground);
            // setNumber is an app adapter from BindingAdapters that takes an int, and it receives
            // 0 when there is no Disciplina.
            BindingAdapters.setNumber(this.qtdeCreditos, disciplinaCreditos);
            BindingAdapters.setNumber(this.qtdeProvas, disciplinaQuantidadeProvas);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.semestre, disciplinaSemestre);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.status, disciplinaStatusToString);
        }

        // Bit 4 comes only from invalidateAll. The fab listener is therefore attached after
        // construction and after any later invalidateAll, and never on passes triggered by the
        // setters alone.
        if ((dirtyFlags & 4L) != 0L) {
            this.fab.setOnClickListener(this.clickListener);
        }

    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View view) {
        ResumoListener listener = this.listener;
        boolean listenerJavaLangObjectNull = listener != null;
        if (listenerJavaLangObjectNull) {
            listener.onFabClick();
        }

    }

    @NonNull
    public static FragmentDisciplinaResumoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentDisciplinaResumoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_disciplina_resumo, root, attachToRoot, bindingComponent);
    }

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scrollView, 10);
        sViewsWithIds.put(R.id.ic_details, 11);
        sViewsWithIds.put(R.id.lb_details, 12);
        sViewsWithIds.put(R.id.ic_semestre, 13);
        sViewsWithIds.put(R.id.lb_semestre, 14);
        sViewsWithIds.put(R.id.ic_status, 15);
        sViewsWithIds.put(R.id.lb_status, 16);
        sViewsWithIds.put(R.id.ic_qtde_provas, 17);
        sViewsWithIds.put(R.id.lb_qtde_provas, 18);
        sViewsWithIds.put(R.id.ic_qtde_creditos, 19);
        sViewsWithIds.put(R.id.lb_qtde_creditos, 20);
        sViewsWithIds.put(R.id.ic_calculo_media, 21);
        sViewsWithIds.put(R.id.lb_calculo_media, 22);
    }
}
