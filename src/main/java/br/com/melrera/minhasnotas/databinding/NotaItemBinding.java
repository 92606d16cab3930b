/*
 * Binds one note card. A NotaItem model fills the title, the value and its color, the graph and
 * the visibility of several views; a showDetails flag shows or hides the whole card; and clicks go
 * to an EventDetailFragment listener. Each setter stores its value, sets its dirty bit and
 * requests a rebind. executeBindings then tests the collected bits against masks and updates only
 * the views those bits affect. Three callback listeners are created once with source ids 1 to 3,
 * attached on the first full pass, and route events to the two _internalCallback methods.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.ui.layout.Graph;

/**
 * The two interfaces are served by _internalCallbackOnClick(int, View) for clicks and
 * _internalCallbackOnLongClick(int, View) for the long click at the end of the file.
 */
public class NotaItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener, android.databinding.generated.callback.OnLongClickListener.Listener {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// Only these two views need an id mapping; slots 0 to 6 are views that carry bindings and
		// are found by their tags.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.cardNotaTitle, 7);
		sViewsWithIds.put(R.id.linha_vertical, 8);
	}

	// views
	@NonNull
    public final TextView cardNotaTitle;

	@NonNull
    public final View linhaVertical;

	@NonNull
    public final CardView content;

	@NonNull
    public final Graph graph;

	@NonNull
    public final ImageView icon;

	@NonNull
    public final TextView notaDescricao;

	@NonNull
    public final TextView notaTitulo;

	@NonNull
    public final TextView notaValor;

	@NonNull
    public final GridLayout gridLayout;

	/**
	 * The three listeners are built once in the constructor and are final; only the listener field
	 * they call into can change.
	 */
	@Nullable
    private final View.OnClickListener onClickItem;

	@Nullable
    private final View.OnLongClickListener onLongClickItem;

	@Nullable
    private final View.OnClickListener onClickAction;

	// dirty bits: 0x1 showDetails, 0x2 listener, 0x4 notaItem, 0x8 click listeners
    private long dirtyFlags = -1;

	@Nullable
    private br.com.melrera.minhasnotas.ui.model.NotaItem notaItem;
	@Nullable
    private br.com.melrera.minhasnotas.ui.event.EventDetailFragment listener;
	@Nullable
    private boolean showDetails;

	public NotaItemBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 0);

		// Nine slots: the card at 0, the bound views at 1 to 6, and the two id-mapped views at 7
		// and 8.
		final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
		this.cardNotaTitle = (TextView) bindings[7];
		this.notaDescricao = (TextView) bindings[6];
        this.notaDescricao.setTag(null);

		this.icon = (ImageView) bindings[1];
        this.icon.setTag(null);

		this.linhaVertical = (View) bindings[8];
		this.content = (CardView) bindings[0];
        this.content.setTag(null);

		this.graph = (Graph) bindings[4];
        this.graph.setTag(null);

		this.notaTitulo = (TextView) bindings[3];
        this.notaTitulo.setTag(null);

		this.notaValor = (TextView) bindings[5];
        this.notaValor.setTag(null);

		this.gridLayout = (GridLayout) bindings[2];
        this.gridLayout.setTag(null);

		this.setRootTag(root);
		// listeners
		this.onClickItem = new android.databinding.generated.callback.OnClickListener(this, 1);
		this.onLongClickItem = new android.databinding.generated.callback.OnLongClickListener(this, 3);
		this.onClickAction = new android.databinding.generated.callback.OnClickListener(this, 2);

		// The listeners exist before this call, so the first pass it triggers can attach them.
		this.invalidateAll();
	}

	public void invalidateAll() {
		synchronized(this) {
			// 0x8 is in every mask used in executeBindings(): 0x9, 0xc and 0x8. This one bit makes the next pass
			// set every view property and attach the listeners.
			this.dirtyFlags = 0x8l;
		} // end synchronized
		this.requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if(this.dirtyFlags != 0x0) {
				return true;
			}
		} // end synchronized
		return false;
	}

	public void setShowDetails(boolean showDetails) {
		// The value is written outside the lock; only the dirty bit is guarded, and the next
		// executeBindings reads the field.
		this.showDetails = showDetails;
		synchronized(this) {
			this.dirtyFlags |= 0x1l;
		} // end synchronized
		this.notifyPropertyChanged(BR.showDetails);
		super.requestRebind();
	}

	public void setListener(@Nullable br.com.melrera.minhasnotas.ui.event.EventDetailFragment listener) {
		this.listener = listener;
		synchronized(this) {
			// No mask in executeBindings includes 0x2: the callbacks read this.listener when a
			// click happens, so a new listener needs no view update.
			this.dirtyFlags |= 0x2l;
		} // end synchronized
		this.notifyPropertyChanged(BR.listener);
		super.requestRebind();
	}

	public void setNotaItem(@Nullable br.com.melrera.minhasnotas.ui.model.NotaItem notaItem) {
		this.notaItem = notaItem;
		synchronized(this) {
			this.dirtyFlags |= 0x4l;
		} // end synchronized
		this.notifyPropertyChanged(BR.notaItem);
		super.requestRebind();
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object variable) {
		// Returns true only for the three declared ids. A null value for BR.showDetails fails when
		// it is unboxed to boolean.
		switch (variableId) {
			case BR.showDetails:
				setShowDetails((boolean) variable);
				return true;
			case BR.listener:
				setListener((br.com.melrera.minhasnotas.ui.event.EventDetailFragment) variable);
				return true;
			case BR.notaItem:
				setNotaItem((br.com.melrera.minhasnotas.ui.model.NotaItem) variable);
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

		long dirtyFlags;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0x0l;
		} // end synchronized
		boolean showDetails = this.showDetails;
		br.com.melrera.minhasnotas.ui.event.EventDetailFragment listener = this.listener;
		br.com.melrera.minhasnotas.ui.model.NotaItem notaItem = this.notaItem;
		int notaItemScheduledVisibility = 0;
		int showDetailsCardNotaVisibility = 0;
		int notaItemNormalVisibility = 0;
		java.lang.String notaItemValor = null;
		java.lang.String notaItemTitulo = null;
		Nota notaItemNota = null;
		int notaItemColor = 0;

		// 0x9 matches a showDetails change (0x1) or a full invalidate (0x8).
		if(((dirtyFlags & 0x9l) != 0)) {

				if(((dirtyFlags & 0x9l) != 0)) {
					if(showDetails) {
							dirtyFlags |= 0x20l;
					}
					else {
							dirtyFlags |= 0x10l;
					}
				}


						// read showDetails ? View.VISIBLE : View.GONE
						showDetailsCardNotaVisibility = ((showDetails) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
		}
		// 0xc matches a notaItem change (0x4) or a full invalidate. Example: after only
		// setNotaItem the flags are 0x4. 0x4 & 0xc is nonzero, so the item views update. 0x4 & 0x9
		// and 0x4 & 0x8 are zero, so the card visibility and the listeners are left alone.
		if(((dirtyFlags & 0xcl) != 0)) {

				// With a null notaItem the defaults stand: visibilities of 0, which is
				// View.VISIBLE, null texts, a text color of 0 and a null Nota for the graph.
				if(notaItem != null) {
					notaItemNormalVisibility = notaItem.getNormalVisibility();
					notaItemValor = notaItem.getValueText();
					notaItemScheduledVisibility = notaItem.getScheduledVisibility();
					// The color is resolved against the root view's Context.
					notaItemColor = notaItem.getColor(this.getRoot().getContext());
					notaItemTitulo = notaItem.getTitleText();
					notaItemNota = notaItem.getNota();
				}
		}






		if(((dirtyFlags & 0xcl) != 0)) {

			this.notaDescricao.setVisibility(notaItemScheduledVisibility);
			this.icon.setVisibility(notaItemScheduledVisibility);
			this.graph.setNota(notaItemNota);
			android.databinding.adapters.TextViewBindingAdapter.setText(this.notaTitulo, notaItemTitulo);
			this.notaValor.setTextColor(notaItemColor);
			android.databinding.adapters.TextViewBindingAdapter.setText(this.notaValor, notaItemValor);
			this.gridLayout.setVisibility(notaItemNormalVisibility);
		}
		// Listeners are attached only when 0x8 is set, that is on a full invalidate such as the
		// one in the constructor.
		if(((dirtyFlags & 0x8l) != 0)) {

			this.icon.setOnClickListener(this.onClickItem);
			this.notaTitulo.setOnClickListener(this.onClickAction);
			this.notaTitulo.setOnLongClickListener(this.onLongClickItem);
		}
		if(((dirtyFlags & 0x9l) != 0)) {

			// content is the root card, so GONE hides the whole item when showDetails is false.
			this.content.setVisibility(showDetailsCardNotaVisibility);
		}
	}
	// Listener Stub Implementations


	@Override
	public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // The listener is copied once, so the null check and the call use the same reference even
        // if setListener runs in between.
        final br.com.melrera.minhasnotas.ui.event.EventDetailFragment listener = this.listener;

        // 1 is the icon click and 2 is the notaTitulo click. Any other id does nothing.
        switch(sourceId) {
            case 1: {
                // listener != null
                boolean listenerJavaLangObjectNull = false;
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                // A null listener makes the click do nothing.
                if (listenerJavaLangObjectNull) {
                    listener.addNota();
                }
                break;
            }
            case 2: {
                // listener != null
                boolean listenerJavaLangObjectNull = false;
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.showNotaDialog();
                }
                break;
            }
        }
    }
	/**
	 * The only long-click listener is on notaTitulo (id 3), so sourceId is not checked.
	 */
	@Override
	public final boolean _internalCallbackOnLongClick(int sourceId , android.view.View callbackArg_0) {
        final br.com.melrera.minhasnotas.ui.event.EventDetailFragment listener = this.listener;
        // listener != null
        boolean listenerJavaLangObjectNull = false;

        // listener != null
        listenerJavaLangObjectNull = (listener) != (null);
        if (listenerJavaLangObjectNull) {
            // The listener's result tells Android whether the long click was consumed; with no
            // listener it is reported as not consumed.
            return listener.confirmDeleteNota();
        }
        return false;
    }
}
