package br.com.melrera.minhasnotas.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import br.com.melrera.minhasnotas.R;

/**
 * The root LinearLayout holds the included toolbar (slot 1) and a FrameLayout container (slot 2).
 */
public class ContainerToolbarBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = new ViewDataBinding.IncludedLayouts(3);
		// The include hangs off slot 0, the root. Its ToolbarBinding lands in slot 1, and 3 is the
		// total slot count, 0 through 2.
		sIncludes.setIncludes(0, new String[] {"toolbar"}, new int[] {1}, new int[] { R.layout.toolbar});
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.container, 2);
	}

	// views

	@NonNull
    public final FrameLayout container;

	@Nullable
    public final ToolbarBinding toolbar;

	@NonNull
    private final LinearLayout root;

    private long dirtyFlags = -1;

	public ContainerToolbarBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 1);

		final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
		this.container = (FrameLayout) bindings[2];
		this.toolbar = (ToolbarBinding) bindings[1];
		this.setContainedBinding(this.toolbar);

		this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

		this.setRootTag(root);

		this.invalidateAll();
	}

	public void invalidateAll() {
		synchronized(this) {
			// 0x2 is this binding's own bit. The included toolbar is marked too, so
			// hasPendingBindings() sees pending work in either one.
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
		// Pending work in the included toolbar counts as pending work for this layout.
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
	 	// The included toolbar is passed on only after the lock is released.
	 	executeBindingsOn(this.toolbar);


	} // end executeBindings

};
