package br.com.melrera.minhasnotas.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import br.com.melrera.minhasnotas.R;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Binds a layout with a LinearLayout root and one MaterialEditText. It has no variables, so its
 * only dirty state is the initial bit.
 */
public class DisciplinaBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		sViewsWithIds = new SparseIntArray();
		// The value is the slot in the array from mapBindings and must match bindings[1] below.
		// Slot 0 is the root, so mapBindings is given 2 slots.
		sViewsWithIds.put(R.id.disciplina, 1);
	}

	// views

	@NonNull
    public final MaterialEditText nome;

	@NonNull
    private final LinearLayout root;

    /**
     * -1 sets every bit, so hasPendingBindings() reports pending work even before invalidateAll
     * narrows the flags to 0x1.
     */
    private long dirtyFlags = -1;

	public DisciplinaBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 0);

		final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
		this.nome = (MaterialEditText) bindings[1];
		this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

		this.setRootTag(root);

		this.invalidateAll();
	}

	public void invalidateAll() {
		synchronized(this) {
			this.dirtyFlags = 0x1l;
		} // end synchronized
		this.requestRebind();
	}

	/**
	 * Returns true while any bit is set. The whole check is done under the same lock the writers
	 * use.
	 */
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
	 * This layout has no variables, so the pass only takes a snapshot of the flags and resets them
	 * to zero under the lock.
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
