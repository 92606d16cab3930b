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

/**
 * The root RelativeLayout holds the toolbar include (slot 1), the SwipeRefreshLayout (slot 2) and
 * the container FrameLayout (slot 3).
 */
public class SwipeContainerBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// 4 is the slot count, 0 through 3. The include belongs to slot 0, the root.
		sIncludes = new ViewDataBinding.IncludedLayouts(4);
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
		this.b(this.toolbar);

		this.root = (RelativeLayout) bindings[0];
        this.root.setTag(null);

		this.swipeContainer = (SwipeRefreshLayout) bindings[2];
		this.a(root);

		this.markDirty();
	}

	public void markDirty() {
		synchronized(this) {
			// This binding's own bit is set first, then the included toolbar is marked, so both
			// report work in c().
			this.dirtyFlags = 0x2l;
		} // end synchronized
		this.toolbar.markDirty();
		this.e();
	}

	@Override
	public boolean c() {
		synchronized(this) {
			if(this.dirtyFlags != 0x0) {
				return true;
			}
		} // end synchronized
		// A toolbar with pending bits keeps this binding reported as dirty even after its own
		// flags are zero.
		if(this.toolbar.c()) {
			return true;
		}
		return false;
	}

	@Override
	protected void b() {

		long dirtyFlags;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0x0l;
		} // end synchronized
	 	this.a(this.toolbar);


	} // end executeBindings

};
