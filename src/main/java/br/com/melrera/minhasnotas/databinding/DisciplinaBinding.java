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
    public final MaterialEditText disciplina;

	@NonNull
    private final LinearLayout root;

    /**
     * -1 sets every bit, so c() reports pending work even before markDirty narrows the flags to
     * 0x1.
     */
    private long dirtyFlags = -1;

	public DisciplinaBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 0);

		final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
		this.disciplina = (MaterialEditText) bindings[1];
		this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

		this.a(root);

		this.markDirty();
	}

	public void markDirty() {
		synchronized(this) {
			this.dirtyFlags = 0x1l;
		} // end synchronized
		this.e();
	}

	/**
	 * Returns true while any bit is set. The whole check is done under the same lock the writers
	 * use.
	 */
	@Override
	public boolean c() {
		synchronized(this) {
			if(this.dirtyFlags != 0x0) {
				return true;
			}
		} // end synchronized
		return false;
	}

	/**
	 * This layout has no variables, so the pass only takes a snapshot of the flags and resets them
	 * to zero under the lock.
	 */
	@Override
	protected void b() {

		long dirtyFlags;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0x0l;
		} // end synchronized

	} // end executeBindings

};
