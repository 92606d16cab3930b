/*
 * Binds a LinearLayout screen made of an included toolbar, a ListView and an empty-state TextView.
 * The constructor finds the views through mapBindings, registers the toolbar binding as a
 * contained child and marks both bindings dirty. With no variables, each pass only resets this
 * binding's flags and then runs the toolbar's bindings. The toolbar's pending state also counts as
 * pending here.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;

public class ListEmptyBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = new ViewDataBinding.IncludedLayouts(4);
		// The toolbar layout is included directly in the root at slot 0, and its binding takes
		// slot 1; list and empty follow at slots 2 and 3.
		sIncludes.setIncludes(0, new String[] {"toolbar"}, new int[] {1}, new int[] { R.layout.toolbar});
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.list, 2);
		sViewsWithIds.put(R.id.empty, 3);
	}

	// views

	@NonNull
    public final TextView empty;

	@Nullable
    public final ToolbarBinding toolbar;

	@NonNull
    public final ListView list;

	@NonNull
    private final LinearLayout root;

    private long dirtyFlags = -1;

	public ListEmptyBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 1);

		final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
		this.empty = (TextView) bindings[3];
		this.toolbar = (ToolbarBinding) bindings[1];
		// Linking the toolbar as contained lets its rebind requests go through this binding.
		this.setContainedBinding(this.toolbar);

		this.list = (ListView) bindings[2];
		this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

		this.setRootTag(root);

		this.invalidateAll();
	}

	public void invalidateAll() {
		synchronized(this) {
			// 0x2 is this binding's own bit; the toolbar is invalidated right after, so one rebind
			// covers both.
			this.dirtyFlags = 0x2l;
		} // end synchronized
		this.toolbar.invalidateAll();
		this.requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if(this.dirtyFlags != 0x0) {
				return true;
			}
		} // end synchronized
		if(this.toolbar.hasPendingBindings()) {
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

		long dirtyFlags;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0x0l;
		} // end synchronized
	 	// Runs the toolbar's bindings in this same pass, after this binding's flags have been
	 	// cleared.
	 	executeBindingsOn(this.toolbar);


	} // end executeBindings

};
