/*
 * Fills the event detail screen from an Event: the collapsing toolbar title and the discipline,
 * start date, reminder and annotation texts. It also passes the expanded flag, the NotaItem and
 * the handler into the included card_event_nota binding. Each setter stores its value, ORs a dirty
 * bit under the lock and requests a rebind; executeBindings later snapshots and clears the bits
 * and touches only the views whose inputs changed. The bits are 0x2 expanded, 0x4 handler, 0x8
 * viewModel, 0x10 event and 0x20 full invalidation, and every mask includes 0x20, so the first
 * pass after construction sets everything.
 */
package br.com.melrera.minhasnotas.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.ui.event.EventDetailFragment;
import br.com.melrera.minhasnotas.ui.model.NotaItem;

/**
 * Binds the fragment_event layout to four variables: an Event, a NotaItem, an EventDetailFragment
 * handler and an expanded flag. It also serves as the fab's click listener, and clicks arrive in
 * _internalCallbackOnClick(int, View).
 */
public class EventFragmentBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Twenty slots in all; the include registered on slot 2, the LinearLayout held as
        // mboundView1, places the card_event_nota binding in slot 8.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(20);
        sIncludes.setIncludes(2,
            new String[] {"card_event_nota"},
            new int[] {8},
            new int[] {R.layout.card_event_nota});
        sViewsWithIds = new android.util.SparseIntArray();
        // Views that have ids but no expressions take slots 9-19, and several field names differ
        // from their ids: ic_disciplina is disciplineIcon, lb_start_hour is startHourLabel and
        // ic_annotations is annotationsIcon.
        sViewsWithIds.put(R.id.appbar, 9);
        sViewsWithIds.put(R.id.toolbar, 10);
        sViewsWithIds.put(R.id.scrollView, 11);
        sViewsWithIds.put(R.id.ic_disciplina, 12);
        sViewsWithIds.put(R.id.lb_disciplina, 13);
        sViewsWithIds.put(R.id.ic_start, 14);
        sViewsWithIds.put(R.id.lb_start_hour, 15);
        sViewsWithIds.put(R.id.ic_reminder, 16);
        sViewsWithIds.put(R.id.lb_reminder, 17);
        sViewsWithIds.put(R.id.ic_annotations, 18);
        sViewsWithIds.put(R.id.lb_annotations, 19);
    }
    // views
    @Nullable
    public final br.com.melrera.minhasnotas.databinding.NotaItemBinding cardEventNota;
    @NonNull
    public final android.widget.TextView annotationsText;
    @NonNull
    public final android.support.design.widget.AppBarLayout appBar;
    @NonNull
    public final android.support.design.widget.CollapsingToolbarLayout collapsingToolbar;
    @NonNull
    public final android.widget.TextView disciplineText;
    @NonNull
    public final android.widget.ImageView annotationsIcon;
    @NonNull
    public final android.widget.ImageView disciplineIcon;
    @NonNull
    public final android.support.design.widget.FloatingActionButton fab;
    @NonNull
    public final android.widget.ImageView reminderIcon;
    @NonNull
    public final android.widget.ImageView startIcon;
    @NonNull
    public final android.widget.TextView annotationsLabel;
    @NonNull
    public final android.widget.TextView disciplineLabel;
    @NonNull
    public final android.widget.TextView reminderLabel;
    @NonNull
    public final android.widget.TextView startHourLabel;
    // variables
    @Nullable
    private boolean mExpanded;
    @Nullable
    private Event mEvent;
    @Nullable
    private EventDetailFragment mHandler;
    @Nullable
    private NotaItem mViewModel;
    /**
     * Created once in the constructor with source id 1 and attached to fab only on passes that
     * carry the full-invalidation bit.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @NonNull
    private final android.support.design.widget.CoordinatorLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    public final android.widget.TextView reminderText;
    @NonNull
    public final android.support.v4.widget.NestedScrollView scrollView;
    @NonNull
    public final android.widget.TextView startDateText;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    // state
    private long mDirtyFlags = -1;

    public EventFragmentBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // Fills slots 0-20 by tag for views with expressions and by id through sViewsWithIds; the
        // casts below rely on that slot layout.
        final Object[] bindings = mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
        this.annotationsText = (android.widget.TextView) bindings[6];
        this.annotationsText.setTag(null);
        this.appBar = (android.support.design.widget.AppBarLayout) bindings[9];
        this.cardEventNota = (br.com.melrera.minhasnotas.databinding.NotaItemBinding) bindings[8];
        // Registers the card binding as part of this one, so this binding can drive the card's
        // variables and rebinds.
        setContainedBinding(this.cardEventNota);
        this.collapsingToolbar = (android.support.design.widget.CollapsingToolbarLayout) bindings[1];
        this.collapsingToolbar.setTag(null);
        this.disciplineText = (android.widget.TextView) bindings[3];
        this.disciplineText.setTag(null);
        this.annotationsIcon = (android.widget.ImageView) bindings[18];
        this.disciplineIcon = (android.widget.ImageView) bindings[12];
        this.fab = (android.support.design.widget.FloatingActionButton) bindings[7];
        this.fab.setTag(null);
        this.reminderIcon = (android.widget.ImageView) bindings[16];
        this.startIcon = (android.widget.ImageView) bindings[14];
        this.annotationsLabel = (android.widget.TextView) bindings[19];
        this.disciplineLabel = (android.widget.TextView) bindings[13];
        this.reminderLabel = (android.widget.TextView) bindings[17];
        this.startHourLabel = (android.widget.TextView) bindings[15];
        this.mboundView0 = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[2];
        this.mboundView1.setTag(null);
        this.reminderText = (android.widget.TextView) bindings[5];
        this.reminderText.setTag(null);
        this.scrollView = (android.support.v4.widget.NestedScrollView) bindings[11];
        this.startDateText = (android.widget.TextView) bindings[4];
        this.startDateText.setTag(null);
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[10];
        setRootTag(root);
        // listeners
        mCallback1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assignment discards any earlier bits, because 0x20 alone already matches every
                // mask in executeBindings.
                mDirtyFlags = 0x20L;
        }
        // The card is invalidated too, so its own views are redone in the same cycle.
        cardEventNota.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The card's pending work counts as this binding's, even when this binding's own flags are
        // clear.
        if (cardEventNota.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    public void setExpanded(boolean Expanded) {
        this.mExpanded = Expanded;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Observers of this binding learn of the change through BR.expanded, and requestRebind
        // schedules executeBindings; the other setters repeat this pattern with their own bit and
        // BR id.
        notifyPropertyChanged(BR.expanded);
        super.requestRebind();
    }
    public void setHandler(@Nullable EventDetailFragment Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }
    public void setViewModel(@Nullable NotaItem ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    public void setEvent(@Nullable Event Event) {
        this.mEvent = Event;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.event);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case BR.expanded:
                // The variable is expected to be a Boolean, and a null argument fails when it is
                // unboxed.
                setExpanded((boolean) variable);
                return true;
            case BR.handler:
                setHandler((EventDetailFragment) variable);
                return true;
            case BR.viewModel:
                setViewModel((NotaItem) variable);
                return true;
            case BR.event:
                setEvent((Event) variable);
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean expanded = mExpanded;
        EventDetailFragment handler = mHandler;
        NotaItem viewModel = mViewModel;
        Event event = mEvent;
        java.lang.String eventGetDescriptionOrSemAnotacoes = null;
        java.lang.String eventGetName = null;
        boolean TextUtilsIsEmptyEventGetDescription = false;
        java.lang.String eventGetStartDate = null;
        java.lang.String eventGetReminderGetDescription = null;
        java.lang.String eventGetNomeDisciplina = null;
        java.lang.String eventGetDescription = null;
        Event.Reminder eventGetReminder = null;


        // 0x30 is 0x20|0x10, so the event's fields are read again only after setEvent or a full
        // invalidation.
        if ((dirtyFlags & 0x30L) != 0) {

                // With a null event every string stays null, the reminder text becomes null and
                // TextUtils.isEmpty(null) is true, so the annotations text shows the placeholder.
                if (event != null) {
                    // read event.reminder
                    eventGetReminder = event.getReminder();
                    // read event.description
                    eventGetDescription = event.getDescription();
                    // read event.getStartDate(...)
                    eventGetStartDate = event.getStartDate("EEEE, dd 'de' MMMM 'de' yyyy 'as' HH:mm 'hrs'");
                    // read event.nomeDisciplina
                    eventGetNomeDisciplina = event.getNomeDisciplina();
                    // read event.name
                    eventGetName = event.getName();
                }


                // read event.reminder != null ? event.reminder.getDescription() : null
                eventGetReminderGetDescription = (eventGetReminder) != (null) ? eventGetReminder.getDescription() : null;
                // read TextUtils.isEmpty(event.description)
                TextUtilsIsEmptyEventGetDescription = TextUtils.isEmpty(eventGetDescription);
            // Marks in the local copy of the flags, not in mDirtyFlags, which branch the
            // annotations text takes: 0x80 for an empty description, 0x40 otherwise.
            if((dirtyFlags & 0x30L) != 0) {
                if(TextUtilsIsEmptyEventGetDescription) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }


                // read TextUtils.isEmpty(event.description) ? annotations_text.resources.getString(R.string.sem_anotacoes) : event.description
                eventGetDescriptionOrSemAnotacoes = (TextUtilsIsEmptyEventGetDescription) ? annotationsText.getResources().getString(R.string.sem_anotacoes) : eventGetDescription;
        }

        if ((dirtyFlags & 0x30L) != 0) {

            // Example: a description of null or "" shows the sem_anotacoes string from resources,
            // while a description of "Prova 2" is shown as it is.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.annotationsText, eventGetDescriptionOrSemAnotacoes);
            // The event name becomes the collapsing toolbar's title rather than a TextView's text.
            this.collapsingToolbar.setTitle(eventGetName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.disciplineText, eventGetNomeDisciplina);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.reminderText, eventGetReminderGetDescription);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.startDateText, eventGetStartDate);
        }
        // 0x22 covers expanded, 0x28 covers viewModel and 0x24 covers handler, each together with
        // 0x20. Example: a lone setHandler gives flags of 0x4, which matches only 0x24, so only
        // the card's listener is reset.
        if ((dirtyFlags & 0x22L) != 0) {

            this.cardEventNota.setShowDetails(expanded);
        }
        if ((dirtyFlags & 0x28L) != 0) {

            this.cardEventNota.setNotaItem(viewModel);
        }
        if ((dirtyFlags & 0x24L) != 0) {

            this.cardEventNota.setListener(handler);
        }
        if ((dirtyFlags & 0x20L) != 0) {

            // The listener object never changes, so it is set only on full passes.
            this.fab.setOnClickListener(mCallback1);
        }
        // Runs after the card's variables are set, so the card applies them in this same pass.
        executeBindingsOn(cardEventNota);
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        EventDetailFragment handler = mHandler;
        // handler != null
        boolean handlerJavaLangObjectNull = false;



        handlerJavaLangObjectNull = (handler) != (null);
        // Without a handler the click is dropped. sourceId is not checked, because fab's listener
        // is the only one routed here.
        if (handlerJavaLangObjectNull) {


            handler.openEvent();
        }
    }

    @NonNull
    public static EventFragmentBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static EventFragmentBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The result is cast to this class, which holds only while fragment_event is bound to it.
        return android.databinding.DataBindingUtil.inflate(inflater, br.com.melrera.minhasnotas.R.layout.fragment_event, root, attachToRoot, bindingComponent);
    }
}
