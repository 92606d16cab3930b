/*
 * Binds the import screen: a RelativeLayout root holds a LinearLayout, the universidade Spinner,
 * the login and password MaterialEditText fields, a sign-in button, progress views and an info
 * card, all exposed as fields. The constructor finds all eleven views in one mapBindings call,
 * clears the lookup tags on the two layouts and starts a first rebind. The layout declares no
 * variables, so a rebind pass only resets the dirty flags. The static inflate methods build the
 * binding from R.layout.activity_import.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;

import com.rengwuxian.materialedittext.MaterialEditText;

public class ImportActivityBinding extends ViewDataBinding{

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// Maps each view id to its slot in the bindings array. Slots 0 and 1 are the two layouts,
		// which are found without an id entry.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.email_sign_in_button, 2);
		sViewsWithIds.put(R.id.login_progress, 3);
		sViewsWithIds.put(R.id.progress, 4);
		sViewsWithIds.put(R.id.login_form, 5);
		sViewsWithIds.put(R.id.universidade, 6);
		sViewsWithIds.put(R.id.login, 7);
		sViewsWithIds.put(R.id.password, 8);
		sViewsWithIds.put(R.id.info_card, 9);
		sViewsWithIds.put(R.id.info_importador, 10);
	}

	// views
	@Nullable
    public final View emailSignInButton;

	@NonNull
    public final CardView infoCard;

	@NonNull
    public final TextView infoImportador;

	@NonNull
    public final MaterialEditText login;

	@NonNull
    public final ScrollView loginForm;

	@NonNull
    public final ProgressBar loginProgress;

	@NonNull
    private final RelativeLayout root;

	@NonNull
    private final LinearLayout contentRoot;

	@NonNull
    public final MaterialEditText password;

	@NonNull
    public final TextView progressText;

	@NonNull
    public final Spinner universidade;

    /**
     * Starts with every bit set, so the binding reports pending work until the first
     * executeBindings pass clears it.
     */
    private long dirtyFlags = -1;

	public ImportActivityBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		super(bindingComponent, root, 0);

		// 11 is the slot count: the highest index used, 10, plus one.
		final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
		this.emailSignInButton = (View) bindings[2];
		this.infoCard = (CardView) bindings[9];
		this.infoImportador = (TextView) bindings[10];
		this.login = (MaterialEditText) bindings[7];
		this.loginForm = (ScrollView) bindings[5];
		this.loginProgress = (ProgressBar) bindings[3];
		this.root = (RelativeLayout) bindings[0];
        // Clears the tag that was used to find this view during mapBindings.
        this.root.setTag(null);

		this.contentRoot = (LinearLayout) bindings[1];
        this.contentRoot.setTag(null);

		this.password = (MaterialEditText) bindings[8];
		this.progressText = (TextView) bindings[4];
		this.universidade = (Spinner) bindings[6];
		// Stores this binding on the root view so it can be looked up from that view later.
		this.setRootTag(root);

		this.invalidateAll();
	}

	/**
	 * Only bit 0x1 is set because nothing else is tracked; requestRebind then schedules
	 * executeBindings.
	 */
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

	@Override
	protected void executeBindings() {

		long dirtyFlags;
		synchronized(this) {
			// The flags are read and zeroed under the lock, so an invalidateAll made during the
			// pass is kept for the next pass.
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0x0l;
		} // end synchronized

	} // end executeBindings

    /**
     * With attachToRoot false the view is returned unattached, and root, if given, still supplies
     * the layout parameters.
     */
    @NonNull
	public static ImportActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
		// Uses the default DataBindingComponent held by DataBindingUtil, which is passed on as it
		// is, including null.
		return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
	}

    @NonNull
	public static ImportActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
		// The result is cast to this class, which fails with ClassCastException if the binding made
		// for activity_import is not this class.
		return android.databinding.DataBindingUtil.inflate(inflater, R.layout.activity_import, root, attachToRoot, bindingComponent);
	}

};
