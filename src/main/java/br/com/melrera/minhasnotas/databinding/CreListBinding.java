package br.com.melrera.minhasnotas.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.layout.NotasListLayout;

/**
 * Card layout with its title, list, progress bar and empty text in slots 1 to 4. Slot 0 is the
 * CardView root.
 */
public class CreListBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.cardTitle, 1);
		// listView is a NotasListLayout, so R.id.cre_list must name that view type in the layout,
		// or the cast below fails.
		sViewsWithIds.put(R.id.cre_list, 2);
		sViewsWithIds.put(R.id.progress_cre, 3);
		sViewsWithIds.put(R.id.empty_cre, 4);
	}

	// views

	@NonNull
    public final TextView cardTitle;

	@NonNull
    public final NotasListLayout listView;

	@NonNull
    public final TextView emptyView;

	@NonNull
    private final CardView root;

	@NonNull
    public final ProgressBar progressView;

    private long dirtyFlags = -1;

	public CreListBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 0);

		// 5 slots: the root plus the four id'd views.
		final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
		this.cardTitle = (TextView) bindings[1];
		this.listView = (NotasListLayout) bindings[2];
		this.emptyView = (TextView) bindings[4];
		this.root = (CardView) bindings[0];
        this.root.setTag(null);

		this.progressView = (ProgressBar) bindings[3];
		this.setRootTag(root);

		this.invalidateAll();
	}

	public void invalidateAll() {
		synchronized(this) {
			this.dirtyFlags = 0x1l;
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

	/**
	 * No variables, so the pass only resets the flags.
	 */
	@Override
	protected void executeBindings() {

		long dirtyFlags;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0x0l;
		} // end synchronized

	} // end executeBindings

};
