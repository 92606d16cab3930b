/*
 * Binds one NotaItem to a grade row. setItem stores the item and raises bit 0x1, and the scheduled
 * executeBindings reads the item's title, value and colour into the two texts. The constructor
 * maps five slots: the root and the two texts by binding tag, and the Graph and divider by id.
 * Only the tagged views are bound, and the other two stay as public fields for outside code.
 * Calling invalidateAll from the constructor makes the first pass write the texts even when no
 * item is set.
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
import br.com.melrera.minhasnotas.ui.layout.Graph;
import br.com.melrera.minhasnotas.ui.model.NotaItem;

/**
 * One grade row of the Notas tab: the item's title and value texts, with the value in the grade's
 * colour. NotaAdapter draws the bar (notaView) and the divider itself.
 */
public class ItemNotaBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewsWithIds;

    /**
     * Starts with every bit set until the constructor's invalidateAll replaces it with 0x2.
     */
    private long dirtyFlags = -1L;
    @Nullable
    private NotaItem item;
    @NonNull
    public final View divider;
    @NonNull
    public final Graph notaView;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView valueText;
    @NonNull
    private final LinearLayout row;

    static {
        // Slots 1-2 are the two bound texts; slots 3-4 are found by id only, so the size is 5.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.nota_view, 3);
        viewsWithIds.put(R.id.divider, 4);
    }

    public ItemNotaBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 registers no observable fields, so onFieldChange is never reached.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includes, viewsWithIds);
        this.row = (LinearLayout)bindings[0];
        this.row.setTag(null);
        this.titleText = (TextView)bindings[1];
        this.titleText.setTag(null);
        this.valueText = (TextView)bindings[2];
        this.valueText.setTag(null);
        // This view and the divider are found by id rather than by binding tag, so unlike the
        // slots above they keep their tags.
        this.notaView = (Graph)bindings[3];
        this.divider = (View)bindings[4];
        // Stores this binding on the root so that DataBindingUtil.getBinding can find it from the
        // view again.
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x2 means everything is stale and 0x1 is set by setItem. executeBindings checks both
            // through mask 0x3.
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

    public void setItem(@Nullable NotaItem item) {
        this.item = item;
        synchronized(this) {
            // Or-ing keeps a pending 0x2, and repeated calls before the next frame merge into one
            // pass.
            this.dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case BR.item:
                // A value that is not a NotaItem throws ClassCastException here, while null clears
                // the row.
                setItem((NotaItem) variable);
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
        // Taking and clearing the flags in one locked step means an item set during the pass
        // raises 0x1 again and gets its own pass.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        NotaItem item = this.item;
        String itemTitleText = null;
        String itemValueText = null;
        int itemColor = 0;

        // Both 0x2 from invalidateAll and 0x1 from setItem pass the mask: for example, 0x1 & 0x3 =
        // 1.
        if ((dirtyFlags & 0x3L) != 0) {
            if (item != null) {
                itemTitleText = item.getTitleText();
                itemValueText = item.getValueText();
                // getColor is given the root view's context, so the row must be built before the
                // first pass runs.
                itemColor = item.getColor(this.getRoot().getContext());
            }

            // With a null item both texts are cleared and the colour stays 0, which makes
            // valueText's text fully transparent.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, itemTitleText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.valueText, itemValueText);
            // Called directly on the view rather than through a binding adapter, so it runs on
            // every pass that the mask lets through.
            this.valueText.setTextColor(itemColor);
        }
    }
    @NonNull
    public static ItemNotaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent) {
        return inflate(inflater, root, attachToParent, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemNotaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        // DataBinderMapper builds this class for item_nota only when the inflated root carries the
        // tag "layout/item_nota_0", and otherwise it throws.
        return DataBindingUtil.inflate(inflater, R.layout.item_nota, root, attachToParent, bindingComponent);
    }
}
