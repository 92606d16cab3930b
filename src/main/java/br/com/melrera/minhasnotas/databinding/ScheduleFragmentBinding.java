/*
 * Binds fragment_horario: a FrameLayout root with a row of day headers, one ListView per weekday,
 * an empty-text view and an included add-button layout held as an AddButtonBinding. Two boolean
 * variables drive visibility: firstVisible shows or hides the Saturday header and list, and
 * secondVisible does the same for the Sunday pair. Setters record a dirty bit and request a
 * rebind. executeBindings then applies only the pairs whose bit, or the full-invalidation bit 0x8,
 * is set, and finally lets the button binding run its own pass.
 */
package br.com.melrera.minhasnotas.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.melrera.minhasnotas.BR;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.util.AppUtils;

public class ScheduleFragmentBinding extends ViewDataBinding  {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Fifteen slots in all; include index 0 makes ic_add a direct child of the root, and its
        // binding lands in slot 5.
        sIncludes = new IncludedLayouts(15);
        sIncludes.setIncludes(0,
            new String[] {"ic_add"},
            new int[] {5},
            new int[] {R.layout.ic_add});
        // Views that have ids but no expressions take slots 6-14. Field names differ from the ids:
        // R.id.empty is emptyText.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.content, 6);
        sViewsWithIds.put(R.id.header_days, 7);
        sViewsWithIds.put(R.id.days_divider, 8);
        sViewsWithIds.put(R.id.monday_list, 9);
        sViewsWithIds.put(R.id.tuesday_list, 10);
        sViewsWithIds.put(R.id.wednesday_list, 11);
        sViewsWithIds.put(R.id.thursday_list, 12);
        sViewsWithIds.put(R.id.friday_list, 13);
        sViewsWithIds.put(R.id.empty, 14);
    }
    // views
    @NonNull
    public final RelativeLayout content;
    /**
     * Comes from R.id.days_divider, slot 8.
     */
    @NonNull
    public final View divider;
    @Nullable
    public final br.com.melrera.minhasnotas.databinding.AddButtonBinding addButton;
    @NonNull
    public final android.widget.TextView saturdayHeader;
    @NonNull
    public final android.widget.TextView sundayHeader;
    @NonNull
    public final android.widget.ListView fridayList;
    @NonNull
    public final android.widget.TextView emptyText;
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    public final android.widget.LinearLayout headerDays;
    @NonNull
    public final android.widget.ListView mondayList;
    @NonNull
    public final android.widget.ListView saturdayList;
    @NonNull
    public final android.widget.ListView sundayList;
    @NonNull
    public final android.widget.ListView thursdayList;
    @NonNull
    public final android.widget.ListView tuesdayList;
    @NonNull
    public final android.widget.ListView wednesdayList;
    // variables
    @Nullable
    private boolean mFirstVisible;
    @Nullable
    private boolean mSecondVisible;
    // state
    private long mDirtyFlags = -1;

    public ScheduleFragmentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds);
        this.content = (android.widget.RelativeLayout) bindings[6];
        this.divider = (android.view.View) bindings[8];
        this.emptyText = (android.widget.TextView) bindings[14];
        this.fridayList = (android.widget.ListView) bindings[13];
        this.headerDays = (android.widget.LinearLayout) bindings[7];
        this.addButton = (br.com.melrera.minhasnotas.databinding.AddButtonBinding) bindings[5];
        // Registers the button binding as part of this one, so this binding can run its pending
        // work through executeBindingsOn.
        setContainedBinding(this.addButton);
        // Slot order runs from Sunday to Saturday: sundayHeader is 1, saturdayHeader 2, sundayList
        // 3 and saturdayList 4.
        this.saturdayHeader = (android.widget.TextView) bindings[2];
        this.saturdayHeader.setTag(null);
        this.sundayHeader = (android.widget.TextView) bindings[1];
        this.sundayHeader.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mondayList = (android.widget.ListView) bindings[9];
        this.saturdayList = (android.widget.ListView) bindings[4];
        this.saturdayList.setTag(null);
        this.sundayList = (android.widget.ListView) bindings[3];
        this.sundayList.setTag(null);
        this.thursdayList = (android.widget.ListView) bindings[12];
        this.tuesdayList = (android.widget.ListView) bindings[10];
        this.wednesdayList = (android.widget.ListView) bindings[11];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Only 0x8 is set, which is enough because both visibility masks include it.
                mDirtyFlags = 0x8L;
        }
        // Resets the button binding's flags as well, so both bindings are redone together.
        addButton.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included button counts as this binding's.
        if (addButton.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    public void setFirstVisible(boolean FirstVisible) {
        this.mFirstVisible = FirstVisible;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Observers learn of the change through BR.firstVisible, and requestRebind schedules
        // executeBindings.
        notifyPropertyChanged(BR.firstVisible);
        super.requestRebind();
    }
    public void setSecondVisible(boolean SecondVisible) {
        this.mSecondVisible = SecondVisible;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.secondVisible);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case BR.firstVisible:
                // The variable is expected to be a Boolean, and a null argument fails when it is
                // unboxed.
                setFirstVisible((boolean) variable);
                return true;
            case BR.secondVisible:
                setSecondVisible((boolean) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is registered, so no field change reaches this binding.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Clearing under the lock means a setter called during the pass sets fresh bits and
            // schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean firstVisible = mFirstVisible;
        boolean secondVisible = mSecondVisible;

        // 0xa is 0x8|0x2. Example: after setFirstVisible(true) alone the flags are 0x2; 0x2 & 0xa
        // is nonzero, so the Saturday views update, while 0x2 & 0xc is 0, so the Sunday views are
        // left alone.
        if ((dirtyFlags & 0xaL) != 0) {

            this.saturdayHeader.setVisibility(AppUtils.toVisibility(firstVisible));
            this.saturdayList.setVisibility(AppUtils.toVisibility(firstVisible));
        }
        // 0xc is 0x8|0x4, so the Sunday pair follows secondVisible only after setSecondVisible or
        // a full invalidation.
        if ((dirtyFlags & 0xcL) != 0) {

            this.sundayHeader.setVisibility(AppUtils.toVisibility(secondVisible));
            this.sundayList.setVisibility(AppUtils.toVisibility(secondVisible));
        }
        // Runs the button binding's pending pass after this binding's own views are set.
        executeBindingsOn(addButton);
    }

    @NonNull
    public static ScheduleFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ScheduleFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // The result is cast to this class, which holds only while fragment_horario is bound to it.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_horario, root, attachToRoot, bindingComponent);
    }
}
