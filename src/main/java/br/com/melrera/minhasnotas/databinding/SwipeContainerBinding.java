/*
 * Binds a RelativeLayout screen holding an included toolbar, a SwipeRefreshLayout and a
 * FrameLayout container, and exposes them as fields. The constructor finds the four slots with
 * mapBindings, makes the toolbar binding a contained child and invalidates both. The layout has no
 * variables, so each rebind only clears this binding's flags and then runs the toolbar's bindings
 * through executeBindingsOn.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import br.com.melrera.minhasnotas.R;

public class SwipeContainerBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = new ViewDataBinding.IncludedLayouts(4);
		// The toolbar layout sits directly in the root at slot 0, and its binding is placed in
		// slot 1.
		sIncludes.setIncludes(0, new String[] {"toolbar"}, new int[] {1}, new int[] { R.layout.toolbar});
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.swipe_container, 2);
		sViewsWithIds.put(R.id.container, 3);
	}

	// views

	@NonNull
    public final FrameLayout container;

	@Nullable
    public final ToolbarBinding toolbar;

	@NonNull
    private final RelativeLayout root;

	@NonNull
    public final SwipeRefreshLayout swipeContainer;

    private long dirtyFlags = -1;

	public SwipeContainerBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 1);

		final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
		this.container = (FrameLayout) bindings[3];
		this.toolbar = (ToolbarBinding) bindings[1];
		this.setContainedBinding(this.toolbar);

		this.root = (RelativeLayout) bindings[0];
        // Drops the tag that was used to locate the root during mapBindings.
        this.root.setTag(null);

		this.swipeContainer = (SwipeRefreshLayout) bindings[2];
		this.setRootTag(root);

		this.invalidateAll();
	}

	public void invalidateAll() {
		synchronized(this) {
			// This binding's own bit is set first, then the included toolbar is marked, so both
			// report work in hasPendingBindings().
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
		// A pending toolbar alone is enough to report this binding as pending.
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
	 	// The toolbar's bindings run within this pass, after this binding's flags have been
	 	// cleared.
	 	executeBindingsOn(this.toolbar);


	} // end executeBindings

};
