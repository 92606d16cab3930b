/*
 * Binds a statistics card that wraps an included pie graph together with a title, a
 * NotasListLayout, a progress bar and an empty-state text. The constructor finds the seven slots
 * through mapBindings, makes the pie graph binding a contained child and invalidates both
 * bindings. No variables exist, so executeBindings only clears this binding's flags and then runs
 * the pie graph's bindings. hasPendingBindings reports pending work in either binding.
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

public class NotasStatsBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = new ViewDataBinding.IncludedLayouts(7);
		// pie_graph is included inside slot 1, the RelativeLayout held in layout, and its binding
		// takes slot 2.
		sIncludes.setIncludes(1, new String[] {"pie_graph"}, new int[] {2}, new int[] { R.layout.pie_graph});
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.cardTitle, 3);
		sViewsWithIds.put(R.id.notas_estatisticas_layout, 4);
		sViewsWithIds.put(R.id.progress_notas, 5);
		sViewsWithIds.put(R.id.empty_notas, 6);
	}

	// views

	@NonNull
    public final TextView cardTitle;

	@NonNull
    public final TextView emptyView;

	@NonNull
    private final CardView card;

	@NonNull
    private final RelativeLayout layout;

	@NonNull
    public final NotasListLayout listView;

	@Nullable
    public final PieGraphBinding chartLayout;

	@NonNull
    public final ProgressBar progressView;

    private long dirtyFlags = -1;

	public NotasStatsBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 1);

		// Seven slots: card 0, layout 1, pie graph 2, then the id-mapped views at 3 to 6.
		final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
		this.cardTitle = (TextView) bindings[3];
		this.emptyView = (TextView) bindings[6];
		this.card = (CardView) bindings[0];
        this.card.setTag(null);

		this.layout = (RelativeLayout) bindings[1];
        this.layout.setTag(null);

		this.listView = (NotasListLayout) bindings[4];
		this.chartLayout = (PieGraphBinding) bindings[2];
		// Once contained, a rebind requested by the pie graph is handled through this binding.
		this.setContainedBinding(this.chartLayout);

		this.progressView = (ProgressBar) bindings[5];
		this.setRootTag(root);

		this.invalidateAll();
	}

	public void invalidateAll() {
		synchronized(this) {
			// 0x2 is this binding's own bit; chartLayout is then invalidated too, so both rebind
			// in one pass.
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
			// Reading and zeroing under the lock keeps an invalidateAll made during the pass for
			// the next one.
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0x0l;
		} // end synchronized
	 	executeBindingsOn(this.chartLayout);


	} // end executeBindings

};
