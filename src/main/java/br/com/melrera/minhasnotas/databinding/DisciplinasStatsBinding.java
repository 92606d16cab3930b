/*
 * Binds a statistics card whose RelativeLayout holds an included pie graph, a title, a
 * NotasListLayout, a progress bar and an empty-state text, and exposes those views as fields. The
 * constructor finds every view once through mapBindings, links the pie graph binding as a
 * contained child, and calls invalidateAll. The layout declares no variables, so each rebind pass
 * only clears this binding's dirty flags and then runs the pie graph's own bindings through
 * executeBindingsOn.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.layout.NotasListLayout;

public class DisciplinasStatsBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// Seven slots in all: the root card at 0, the content layout at 1, the pie graph at 2 and
		// the four id-mapped views at 3 to 6. This is the same count passed to mapBindings.
		sIncludes = new ViewDataBinding.IncludedLayouts(7);
		// The pie_graph layout is included inside slot 1, the RelativeLayout, and its binding
		// lands in slot 2.
		sIncludes.setIncludes(1, new String[] {"pie_graph"}, new int[] {2}, new int[] { R.layout.pie_graph});
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.cardTitle, 3);
		sViewsWithIds.put(R.id.disciplinas_estatisticas_layout, 4);
		sViewsWithIds.put(R.id.progress_disciplinas, 5);
		sViewsWithIds.put(R.id.empty_disciplinas, 6);
	}

	// views

	@NonNull
    public final TextView cardTitle;

	@NonNull
    public final NotasListLayout listView;

	@Nullable
    public final PieGraphBinding chartLayout;

	@NonNull
    public final TextView emptyView;

	@NonNull
    private final CardView root;

	@NonNull
    private final RelativeLayout contentLayout;

	@NonNull
    public final ProgressBar progressView;

    private long dirtyFlags = -1;

	public DisciplinasStatsBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 1);

		final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
		this.cardTitle = (TextView) bindings[3];
		this.listView = (NotasListLayout) bindings[4];
		this.chartLayout = (PieGraphBinding) bindings[2];
		// The included pie graph binding is passed to setContainedBinding(...) as soon as it is read.
		this.setContainedBinding(this.chartLayout);

		this.emptyView = (TextView) bindings[6];
		this.root = (CardView) bindings[0];
        this.root.setTag(null);

		this.contentLayout = (RelativeLayout) bindings[1];
        this.contentLayout.setTag(null);

		this.progressView = (ProgressBar) bindings[5];
		this.setRootTag(root);

		this.invalidateAll();
	}

	public void invalidateAll() {
		synchronized(this) {
			this.dirtyFlags = 0x2l;
		} // end synchronized
		this.chartLayout.invalidateAll();
		this.requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if(this.dirtyFlags != 0x0) {
				return true;
			}
		} // end synchronized
		// This is checked after this binding's own flags, so a pending pie graph reports this
		// binding as pending even when its own flags are zero.
		if(this.chartLayout.hasPendingBindings()) {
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
			// Copying and zeroing the flags under the lock means an invalidateAll that arrives
			// during this pass sets new bits for the next pass.
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0x0l;
		} // end synchronized
	 	executeBindingsOn(this.chartLayout);


	} // end executeBindings

};
