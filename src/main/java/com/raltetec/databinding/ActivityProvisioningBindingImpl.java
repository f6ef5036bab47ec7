/*
 * Binds the provisioning screen's views to a provisioning view model by observing the model's
 * LiveData values and pushing them into the views. Each observed LiveData owns one bit of
 * mDirtyFlags: a change sets that bit, a rebind is scheduled, and executeBindings takes a snapshot
 * of the bits and updates only the views whose masks they match. Three edit texts are two-way:
 * their text watchers write typed text back into the matching MutableLiveData. Clicks on the save
 * button and the two floating action buttons arrive through numbered callbacks that call into the
 * view model, and do nothing when no view model is set.
 */
package com.raltetec.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltetec.R;
import com.raltetec.generated.callback.OnClickListener;

/**
 * Implements OnClickListener.Listener so the three click callbacks built in the constructor can
 * route back here, by source id, into _internalCallbackOnClick.
 */
public class ActivityProvisioningBindingImpl extends ActivityProvisioningBinding implements com.raltetec.generated.callback.OnClickListener.Listener {

    /**
     * There are no included layouts, so mapBindings has no nested bindings to create.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Lists views that carry an id but no binding expression; mapBindings uses this table to place
     * them in array slots after the bound views.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slots 15 to 18 follow the bound views 0 to 14. The toolbar, device list, guideline and
        // status layout are only stored here; executeBindings never updates them.
        sViewsWithIds.put(R.id.toolbar_provisioning, 15);
        sViewsWithIds.put(R.id.data_provisioning, 16);
        sViewsWithIds.put(R.id.guideline_provisioning_bottom, 17);
        sViewsWithIds.put(R.id.layout_provisioning_status, 18);
    }
    // views
    @NonNull
    private final com.google.android.material.textfield.TextInputEditText mboundView11;
    /**
     * Status image whose visibility depends only on whether the current provisioning state value
     * is a TurnOnDeviceState.
     */
    @NonNull
    private final android.widget.ImageView mboundView2;
    /**
     * Shows the text of viewModel.getStatus().
     */
    @NonNull
    private final android.widget.TextView mboundView3;
    /**
     * Shows the text of viewModel.getStatusDescription().
     */
    @NonNull
    private final android.widget.TextView mboundView4;
    /**
     * Two-way field for firstDevice: executeBindings writes into it, and
     * mboundView7androidTextAttrChanged reads it back into the model.
     */
    @NonNull
    private final com.google.android.material.textfield.TextInputEditText mboundView7;
    /**
     * Two-way field for secondDevice, paired with mboundView9androidTextAttrChanged.
     */
    @NonNull
    private final com.google.android.material.textfield.TextInputEditText mboundView9;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener mboundView11androidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Runs on each text change of mboundView11 and copies the current text into
        // viewModel.getThirdDevice(). That setValue notifies the binding, which calls setText with
        // the same text. TextViewBindingAdapter.setText returns early when the text is unchanged,
        // so the round trip stops there instead of looping.
        @Override
        public void onChange() {
            // Inverse of viewModel.getThirdDevice()
            //         is viewModel.getThirdDevice().setValue((java.lang.String) callbackArg_0)
            // localize variables for thread safety
            // viewModel.getThirdDevice() != null
            boolean viewModelThirdDeviceJavaLangObjectNull = false;
            // viewModel.getThirdDevice()
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelThirdDevice1 = null;
            // TextViewBindingAdapter.getTextString(mboundView11)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView11);
            // viewModel
            com.alvolia.provisioning.ProvisioningViewModelBase viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            // mViewModel is read once into a local, so a setViewModel call in between cannot swap
            // it between the null check and the use. With no view model, the typed text is not
            // stored anywhere.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModelThirdDevice1 = viewModel.getThirdDevice();

                viewModelThirdDeviceJavaLangObjectNull = (viewModelThirdDevice1) != (null);
                // A view model whose getThirdDevice returns null also drops the text, without
                // raising an error.
                if (viewModelThirdDeviceJavaLangObjectNull) {

                    // LiveData.setValue must run on the main thread, which is where the view's
                    // text watcher fires, so the model updates synchronously with the edit.
                    viewModelThirdDevice1.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same round trip as the listener above, for mboundView7 and firstDevice.
     */
    private androidx.databinding.InverseBindingListener mboundView7androidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.getFirstDevice()
            //         is viewModel.getFirstDevice().setValue((java.lang.String) callbackArg_0)
            // localize variables for thread safety
            // viewModel.getFirstDevice()
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelFirstDevice1 = null;
            // viewModel.getFirstDevice() != null
            boolean viewModelFirstDeviceJavaLangObjectNull = false;
            // TextViewBindingAdapter.getTextString(mboundView7)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView7);
            // viewModel
            com.alvolia.provisioning.ProvisioningViewModelBase viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModelFirstDevice1 = viewModel.getFirstDevice();

                viewModelFirstDeviceJavaLangObjectNull = (viewModelFirstDevice1) != (null);
                if (viewModelFirstDeviceJavaLangObjectNull) {

                    viewModelFirstDevice1.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same round trip again, for mboundView9 and secondDevice.
     */
    private androidx.databinding.InverseBindingListener mboundView9androidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.getSecondDevice()
            //         is viewModel.getSecondDevice().setValue((java.lang.String) callbackArg_0)
            // localize variables for thread safety
            // viewModel.getSecondDevice()
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelSecondDevice1 = null;
            // viewModel.getSecondDevice() != null
            boolean viewModelSecondDeviceJavaLangObjectNull = false;
            // TextViewBindingAdapter.getTextString(mboundView9)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView9);
            // viewModel
            com.alvolia.provisioning.ProvisioningViewModelBase viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModelSecondDevice1 = viewModel.getSecondDevice();

                viewModelSecondDeviceJavaLangObjectNull = (viewModelSecondDevice1) != (null);
                if (viewModelSecondDeviceJavaLangObjectNull) {

                    viewModelSecondDevice1.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    // Listeners
    private final View.OnClickListener mCallback2;
    /**
     * Click listeners tagged with source ids 1, 2 and 3. They reach the buttons only in an
     * executeBindings pass whose snapshot contains bit 15.
     */
    private final View.OnClickListener mCallback1;
    private final View.OnClickListener mCallback3;

    /**
     * Public entry point. mapBindings walks the inflated root and fills a 19-slot array: indices 0
     * to 14 come from the layout's tagged views, and 15 to 18 come from sViewsWithIds.
     */
    public ActivityProvisioningBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private ActivityProvisioningBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 14 is the number of LiveData slots this binding can observe. It matches the local field
        // ids 0 to 13 used by onFieldChange and updateLiveDataRegistration. The arguments after it
        // take fixed array slots: 0 is the root coordinator, 1 the progress indicator, 12 to 14
        // the three buttons, and 6, 8 and 10 the device input layouts.
        super(bindingComponent, root, 14
            , (com.google.android.material.button.MaterialButton) bindings[12]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.alvolia.ui.view.EmptyRecyclerView) bindings[16]
            , (com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton) bindings[13]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[14]
            , (androidx.constraintlayout.widget.Guideline) bindings[17]
            , (com.google.android.material.textfield.TextInputLayout) bindings[6]
            , (com.google.android.material.textfield.TextInputLayout) bindings[8]
            , (com.google.android.material.textfield.TextInputLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[18]
            , (com.google.android.material.progressindicator.LinearProgressIndicator) bindings[1]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[15]
            );
        // Clearing each view's tag removes the marker mapBindings used to find it, so the tag is
        // free again for other use.
        this.buttonProvisioningSave.setTag(null);
        this.coordProvisioning.setTag(null);
        this.fabProvisioningManual.setTag(null);
        this.fabProvisioningRefresh.setTag(null);
        this.inputLayoutProvisioningFirstDevice.setTag(null);
        this.inputLayoutProvisioningSecondDevice.setTag(null);
        this.inputLayoutProvisioningThirdDevice.setTag(null);
        this.layoutProvisioningDevices.setTag(null);
        // Views that have no field in the base class are kept here as private finals, cast from
        // their array slot.
        this.mboundView11 = (com.google.android.material.textfield.TextInputEditText) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView2 = (android.widget.ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView7 = (com.google.android.material.textfield.TextInputEditText) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView9 = (com.google.android.material.textfield.TextInputEditText) bindings[9];
        this.mboundView9.setTag(null);
        this.progressProvisioning.setTag(null);
        // Marks the root view so this binding can be found again from it.
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 2);
        // These ids match the case labels in _internalCallbackOnClick: 1 is save, 2 is manual, 3
        // is refresh.
        mCallback1 = new OnClickListener(this, 1);
        mCallback3 = new OnClickListener(this, 3);
        // Must come after the callbacks exist, because the first executeBindings attaches
        // mCallback1 to mCallback3 to the buttons.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Flag writes are synchronized on the binding, so bits set by LiveData callbacks cannot
        // interleave with the snapshot taken in executeBindings.
        synchronized(this) {
                // Assigning only bit 15 is enough for a full rebind. Every mask tested in
                // executeBindings includes 0x8000, so all LiveData are re-read and re-registered,
                // and the click listeners and text watchers are attached again.
                mDirtyFlags = 0x8000L;
        }
        // Schedules executeBindings instead of running it immediately.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true while any bit is still waiting, including one set by a LiveData change that
        // has not yet been bound.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any id other than 1, so a caller setting variables generically can
        // tell that this layout has no such variable.
        boolean variableSet = true;
        // variable id 1 is viewModel
        if (1 == variableId) {
            // A variable of the wrong type fails here with a ClassCastException.
            setViewModel((com.alvolia.provisioning.ProvisioningViewModelBase) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.alvolia.provisioning.ProvisioningViewModelBase ViewModel) {
        // Replacing the model sets bit 14, which every data mask contains. The next pass therefore
        // re-reads every LiveData from the new model and moves the observers onto it. Bit 15 is
        // not set, so the listeners and watchers stay as they are.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4000L;
        }
        // Tells observers of the binding itself that variable 1 has changed.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the registration slot that was passed to updateLiveDataRegistration, and
        // each case marks dirty bit 1 << localFieldId. For example, slot 10 (status) sets 0x400
        // and slot 13 (firstDevice) sets 0x2000.
        switch (localFieldId) {
            case 0 :
                // These casts hold because, in executeBindings, each slot is registered only with
                // the LiveData type read for it there.
                return onChangeViewModelProvisioningStateInProgress((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelDeviceLayoutVisibility((androidx.lifecycle.MediatorLiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeViewModelCanRefresh((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeViewModelCanSave((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onChangeViewModelSecondDevice((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeViewModelFirstDeviceVisibility((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 6 :
                return onChangeViewModelThirdDevice((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 7 :
                return onChangeViewModelStatusDescription((androidx.lifecycle.MutableLiveData<android.text.SpannableString>) object, fieldId);
            case 8 :
                return onChangeViewModelCanManuallyProceed((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 9 :
                return onChangeViewModelProvisioningState((androidx.lifecycle.LiveData<com.alvolia.provisioning.state.base.ProvisioningState>) object, fieldId);
            case 10 :
                return onChangeViewModelStatus((androidx.lifecycle.MutableLiveData<android.text.SpannableString>) object, fieldId);
            case 11 :
                return onChangeViewModelSecondDeviceVisibility((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 12 :
                return onChangeViewModelThirdDeviceVisibility((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 13 :
                return onChangeViewModelFirstDevice((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 is what a LiveData registration reports when its value changes. Any other id
     * returns false, so no bit is set and no rebind follows. The handlers below follow the same
     * pattern, one bit each.
     */
    private boolean onChangeViewModelProvisioningStateInProgress(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelProvisioningStateInProgress, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Bit 0 drives only the progress indicator, through mask 0xc201.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelDeviceLayoutVisibility(androidx.lifecycle.MediatorLiveData<java.lang.Boolean> ViewModelDeviceLayoutVisibility, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCanRefresh(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelCanRefresh, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCanSave(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelCanSave, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSecondDevice(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelSecondDevice, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelFirstDeviceVisibility(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelFirstDeviceVisibility, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelThirdDevice(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelThirdDevice, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelStatusDescription(androidx.lifecycle.MutableLiveData<android.text.SpannableString> ViewModelStatusDescription, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCanManuallyProceed(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelCanManuallyProceed, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 9 re-runs both the 0xc201 and 0xc200 blocks. A new state value therefore also moves the
     * observer in slot 0 to that state's inProgress LiveData, and rechecks whether the state is a
     * TurnOnDeviceState.
     */
    private boolean onChangeViewModelProvisioningState(androidx.lifecycle.LiveData<com.alvolia.provisioning.state.base.ProvisioningState> ViewModelProvisioningState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelStatus(androidx.lifecycle.MutableLiveData<android.text.SpannableString> ViewModelStatus, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSecondDeviceVisibility(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelSecondDeviceVisibility, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelThirdDeviceVisibility(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelThirdDeviceVisibility, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelFirstDevice(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelFirstDevice, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Reads each LiveData whose bit is set, turns Boolean values into visibility ints through
     * VisibilityConverter, then calls the setter of each view whose mask matches the snapshot.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The snapshot is taken and cleared under the lock. A change that lands while binding
            // runs sets a fresh bit in mDirtyFlags and leads to another pass, instead of being
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // field variables
        int viewModelDeviceLayoutVisibilityViewVISIBLEViewGONE = 0;
        // These locals keep their defaults when a block is skipped. Each view setter below tests
        // the same mask as the block that fills its value, so a default reaches a view only when
        // that block ran and found the view model or LiveData null.
        int viewModelCanRefreshViewVISIBLEViewGONE = 0;
        java.lang.Boolean viewModelSecondDeviceVisibility = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelSecondDevice = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelFirstDeviceVisibility = null;
        com.alvolia.provisioning.state.base.ProvisioningState viewModelProvisioningStateValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelThirdDevice = null;
        int viewModelCanManuallyProceedViewVISIBLEViewGONE = 0;
        int viewModelCanSaveViewVISIBLEViewGONE = 0;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelCanRefresh = null;
        int viewModelThirdDeviceVisibilityViewVISIBLEViewGONE = 0;
        int viewModelProvisioningStateInProgressViewVISIBLEViewGONE = 0;
        androidx.lifecycle.MediatorLiveData<java.lang.Boolean> viewModelDeviceLayoutVisibility = null;
        int viewModelFirstDeviceVisibilityViewVISIBLEViewGONE = 0;
        androidx.lifecycle.MutableLiveData<android.text.SpannableString> viewModelStatusDescription = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelSecondDeviceVisibility2 = null;
        int viewModelSecondDeviceVisibilityViewVISIBLEViewGONE = 0;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelProvisioningStateInProgress1 = null;
        boolean viewModelProvisioningStateValueJavaLangObjectNull = false;
        boolean viewModelProvisioningStateValueInstanceofTurnOnDeviceState = false;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelCanManuallyProceed = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelCanSave = null;
        android.text.SpannableString viewModelStatus1 = null;
        android.text.SpannableString viewModelStatusDescription1 = null;
        java.lang.Boolean viewModelThirdDeviceVisibility = null;
        int viewModelProvisioningStateValueInstanceofTurnOnDeviceStateViewVISIBLEViewGONE = 0;
        java.lang.Boolean viewModelFirstDeviceVisibility1 = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelThirdDeviceVisibility1 = null;
        androidx.lifecycle.MutableLiveData<android.text.SpannableString> viewModelStatus = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelFirstDevice1 = null;
        // Reads mViewModel once, so every block in this pass uses the same model.
        com.alvolia.provisioning.ProvisioningViewModelBase viewModel = mViewModel;
        androidx.lifecycle.LiveData<com.alvolia.provisioning.state.base.ProvisioningState> viewModelProvisioningState = null;
        java.lang.Boolean viewModelCanSave1 = null;
        java.lang.Boolean viewModelProvisioningStateInProgressGetValue = null;
        java.lang.Boolean viewModelDeviceLayoutVisibilityValue = null;
        java.lang.Boolean viewModelCanManuallyProceed1 = null;
        java.lang.String viewModelFirstDevice2 = null;
        java.lang.String viewModelSecondDevice2 = null;
        java.lang.String viewModelThirdDevice2 = null;
        java.lang.Boolean viewModelCanRefresh2 = null;

        // 0xffff covers bits 0 to 15: the thirteen-plus-one field bits, view-model bit 14 and
        // full-rebind bit 15.
        if ((dirtyFlags & 0xffffL) != 0) {

            // Each mask is 0xc000 (bits 14 and 15) plus field bits. When only
            // deviceLayoutVisibility changes, the snapshot is 0x2. 0x2 & 0xc002 is nonzero, so
            // this block runs, while 0x2 & 0xc004 is 0, so canRefresh is left alone.
            if ((dirtyFlags & 0xc002L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getDeviceLayoutVisibility()
                        viewModelDeviceLayoutVisibility = viewModel.getDeviceLayoutVisibility();
                    }
                    // Registers the observer in slot 1 for the LiveData just read. Passing null
                    // drops any earlier registration in that slot, so a null model stops updates
                    // from the old LiveData.
                    updateLiveDataRegistration(1, viewModelDeviceLayoutVisibility);

                    // A null LiveData and a null value both become false through safeUnbox before
                    // booleanToVisibility turns the value into the int passed to setVisibility.
                    if (viewModelDeviceLayoutVisibility != null) {
                        // read viewModel.getDeviceLayoutVisibility().getValue()
                        viewModelDeviceLayoutVisibilityValue = viewModelDeviceLayoutVisibility.getValue();
                    }
                    // read com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(viewModel.getDeviceLayoutVisibility().getValue())
                    viewModelDeviceLayoutVisibilityViewVISIBLEViewGONE = com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(androidx.databinding.ViewDataBinding.safeUnbox(viewModelDeviceLayoutVisibilityValue));
            }
            // Same pattern for canRefresh in slot 2, which feeds fabProvisioningRefresh.
            if ((dirtyFlags & 0xc004L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getCanRefresh()
                        viewModelCanRefresh = viewModel.getCanRefresh();
                    }
                    updateLiveDataRegistration(2, viewModelCanRefresh);

                    if (viewModelCanRefresh != null) {
                        // read viewModel.getCanRefresh().getValue()
                        viewModelCanRefresh2 = viewModelCanRefresh.getValue();
                    }
                    // read com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(viewModel.getCanRefresh().getValue())
                    viewModelCanRefreshViewVISIBLEViewGONE = com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(androidx.databinding.ViewDataBinding.safeUnbox(viewModelCanRefresh2));
            }
            // canSave uses slot 3 and feeds buttonProvisioningSave.
            if ((dirtyFlags & 0xc008L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getCanSave()
                        viewModelCanSave = viewModel.getCanSave();
                    }
                    updateLiveDataRegistration(3, viewModelCanSave);

                    if (viewModelCanSave != null) {
                        // read viewModel.getCanSave().getValue()
                        viewModelCanSave1 = viewModelCanSave.getValue();
                    }
                    // read com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(viewModel.getCanSave().getValue())
                    int viewModelCanSave1VisibilityValue = com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(androidx.databinding.ViewDataBinding.safeUnbox(viewModelCanSave1));
                    viewModelCanSaveViewVISIBLEViewGONE = viewModelCanSave1VisibilityValue;
            }
            // Text values are not converted; a null value is passed to setText unchanged.
            if ((dirtyFlags & 0xc010L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getSecondDevice()
                        viewModelSecondDevice = viewModel.getSecondDevice();
                    }
                    updateLiveDataRegistration(4, viewModelSecondDevice);

                    if (viewModelSecondDevice != null) {
                        // read viewModel.getSecondDevice().getValue()
                        viewModelSecondDevice2 = viewModelSecondDevice.getValue();
                    }
            }
            // firstDeviceVisibility uses slot 5 and feeds inputLayoutProvisioningFirstDevice.
            if ((dirtyFlags & 0xc020L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getFirstDeviceVisibility()
                        viewModelFirstDeviceVisibility = viewModel.getFirstDeviceVisibility();
                    }
                    updateLiveDataRegistration(5, viewModelFirstDeviceVisibility);

                    if (viewModelFirstDeviceVisibility != null) {
                        // read viewModel.getFirstDeviceVisibility().getValue()
                        viewModelFirstDeviceVisibility1 = viewModelFirstDeviceVisibility.getValue();
                    }
                    // read com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(viewModel.getFirstDeviceVisibility().getValue())
                    int viewModelFirstDeviceVisibility1VisibilityValue = com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(androidx.databinding.ViewDataBinding.safeUnbox(viewModelFirstDeviceVisibility1));
                    viewModelFirstDeviceVisibilityViewVISIBLEViewGONE = viewModelFirstDeviceVisibility1VisibilityValue;
            }
            // thirdDevice text uses slot 6 and feeds mboundView11.
            if ((dirtyFlags & 0xc040L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getThirdDevice()
                        viewModelThirdDevice = viewModel.getThirdDevice();
                    }
                    updateLiveDataRegistration(6, viewModelThirdDevice);

                    if (viewModelThirdDevice != null) {
                        // read viewModel.getThirdDevice().getValue()
                        viewModelThirdDevice2 = viewModelThirdDevice.getValue();
                    }
            }
            // statusDescription uses slot 7; its SpannableString goes to mboundView4 with its
            // spans intact.
            if ((dirtyFlags & 0xc080L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getStatusDescription()
                        viewModelStatusDescription = viewModel.getStatusDescription();
                    }
                    updateLiveDataRegistration(7, viewModelStatusDescription);

                    if (viewModelStatusDescription != null) {
                        // read viewModel.getStatusDescription().getValue()
                        viewModelStatusDescription1 = viewModelStatusDescription.getValue();
                    }
            }
            // canManuallyProceed uses slot 8 and feeds fabProvisioningManual.
            if ((dirtyFlags & 0xc100L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getCanManuallyProceed()
                        viewModelCanManuallyProceed = viewModel.getCanManuallyProceed();
                    }
                    updateLiveDataRegistration(8, viewModelCanManuallyProceed);

                    if (viewModelCanManuallyProceed != null) {
                        // read viewModel.getCanManuallyProceed().getValue()
                        viewModelCanManuallyProceed1 = viewModelCanManuallyProceed.getValue();
                    }
                    // read com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(viewModel.getCanManuallyProceed().getValue())
                    int viewModelCanManuallyProceed1VisibilityValue = com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(androidx.databinding.ViewDataBinding.safeUnbox(viewModelCanManuallyProceed1));
                    viewModelCanManuallyProceedViewVISIBLEViewGONE = viewModelCanManuallyProceed1VisibilityValue;
            }
            // Mask 0xc201 joins bit 9 (the state LiveData) with bit 0 (that state's inProgress
            // LiveData), because the progress view depends on both. Replacing the state and
            // toggling inProgress each re-run this chain.
            if ((dirtyFlags & 0xc201L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getProvisioningState()
                        viewModelProvisioningState = viewModel.getProvisioningState();
                    }
                    // Slot 9 watches the state LiveData itself.
                    updateLiveDataRegistration(9, viewModelProvisioningState);

                    if (viewModelProvisioningState != null) {
                        // read viewModel.getProvisioningState().getValue()
                        viewModelProvisioningStateValue = viewModelProvisioningState.getValue();
                    }

                    // The inProgress LiveData is reached through the current state value, so a
                    // null state leaves viewModelProvisioningStateInProgress1 null.
                    viewModelProvisioningStateValueJavaLangObjectNull = (viewModelProvisioningStateValue) != (null);
                    if (viewModelProvisioningStateValueJavaLangObjectNull) {

                        // read viewModel.getProvisioningState().getValue().getInProgress()
                        viewModelProvisioningStateInProgress1 = viewModelProvisioningStateValue.getInProgress();
                    }
                    // Re-registering slot 0 whenever this block runs moves the observer from the
                    // old state's inProgress LiveData to the new one. When the state is null, the
                    // observer is removed.
                    updateLiveDataRegistration(0, viewModelProvisioningStateInProgress1);

                    if (viewModelProvisioningStateInProgress1 != null) {
                        // read viewModel.getProvisioningState().getValue().getInProgress().getValue()
                        viewModelProvisioningStateInProgressGetValue = viewModelProvisioningStateInProgress1.getValue();
                    }
                    // read com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(viewModel.getProvisioningState().getValue().getInProgress().getValue())
                    int viewModelProvisioningStateInProgressGetValueVisibilityValue = com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(androidx.databinding.ViewDataBinding.safeUnbox(viewModelProvisioningStateInProgressGetValue));
                    // With a null state or a null inProgress value, this is
                    // booleanToVisibility(false).
                    viewModelProvisioningStateInProgressViewVISIBLEViewGONE = viewModelProvisioningStateInProgressGetValueVisibilityValue;
            }
            // Reuses viewModelProvisioningStateValue from the 0xc201 block. Every bit in 0xc200 is
            // also in 0xc201, so whenever this block runs, that block has already run in the same
            // pass and the value is current.
            if ((dirtyFlags & 0xc200L) != 0) {

                    // read viewModel.getProvisioningState().getValue() instanceof com.alvolia.provisioning.state.TurnOnDeviceState
                    viewModelProvisioningStateValueInstanceofTurnOnDeviceState = (viewModelProvisioningStateValue) instanceof com.alvolia.provisioning.state.TurnOnDeviceState;
                if((dirtyFlags & 0xc200L) != 0) {
                    if(viewModelProvisioningStateValueInstanceofTurnOnDeviceState) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }
                    // read (viewModel.getProvisioningState().getValue() instanceof com.alvolia.provisioning.state.TurnOnDeviceState) ? View.VISIBLE : View.GONE
                    viewModelProvisioningStateValueInstanceofTurnOnDeviceStateViewVISIBLEViewGONE = ((viewModelProvisioningStateValueInstanceofTurnOnDeviceState) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // status uses slot 10 and feeds mboundView3.
            if ((dirtyFlags & 0xc400L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getStatus()
                        viewModelStatus = viewModel.getStatus();
                    }
                    updateLiveDataRegistration(10, viewModelStatus);

                    if (viewModelStatus != null) {
                        // read viewModel.getStatus().getValue()
                        viewModelStatus1 = viewModelStatus.getValue();
                    }
            }
            // secondDeviceVisibility uses slot 11 and feeds inputLayoutProvisioningSecondDevice.
            if ((dirtyFlags & 0xc800L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getSecondDeviceVisibility()
                        viewModelSecondDeviceVisibility2 = viewModel.getSecondDeviceVisibility();
                    }
                    updateLiveDataRegistration(11, viewModelSecondDeviceVisibility2);

                    if (viewModelSecondDeviceVisibility2 != null) {
                        // read viewModel.getSecondDeviceVisibility().getValue()
                        viewModelSecondDeviceVisibility = viewModelSecondDeviceVisibility2.getValue();
                    }
                    // read com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(viewModel.getSecondDeviceVisibility().getValue())
                    int viewModelSecondDeviceVisibilityVisibilityValue = com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(androidx.databinding.ViewDataBinding.safeUnbox(viewModelSecondDeviceVisibility));
                    viewModelSecondDeviceVisibilityViewVISIBLEViewGONE = viewModelSecondDeviceVisibilityVisibilityValue;
            }
            // 0xd000 is bits 15, 14 and 12: thirdDeviceVisibility in slot 12.
            if ((dirtyFlags & 0xd000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getThirdDeviceVisibility()
                        viewModelThirdDeviceVisibility1 = viewModel.getThirdDeviceVisibility();
                    }
                    updateLiveDataRegistration(12, viewModelThirdDeviceVisibility1);

                    if (viewModelThirdDeviceVisibility1 != null) {
                        // read viewModel.getThirdDeviceVisibility().getValue()
                        viewModelThirdDeviceVisibility = viewModelThirdDeviceVisibility1.getValue();
                    }
                    // read com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(viewModel.getThirdDeviceVisibility().getValue())
                    int viewModelThirdDeviceVisibilityVisibilityValue = com.alvolia.ui.converters.VisibilityConverter.booleanToVisibility(androidx.databinding.ViewDataBinding.safeUnbox(viewModelThirdDeviceVisibility));
                    viewModelThirdDeviceVisibilityViewVISIBLEViewGONE = viewModelThirdDeviceVisibilityVisibilityValue;
            }
            // 0xe000 is bits 15, 14 and 13: firstDevice text in slot 13, which feeds mboundView7.
            if ((dirtyFlags & 0xe000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getFirstDevice()
                        viewModelFirstDevice1 = viewModel.getFirstDevice();
                    }
                    updateLiveDataRegistration(13, viewModelFirstDevice1);

                    if (viewModelFirstDevice1 != null) {
                        // read viewModel.getFirstDevice().getValue()
                        viewModelFirstDevice2 = viewModelFirstDevice1.getValue();
                    }
            }
        }
        // Bit 15 is set only by invalidateAll. Click listeners and text watchers are therefore
        // attached on the first pass and after later invalidateAll calls, but not on ordinary data
        // changes or a new view model.
        if ((dirtyFlags & 0x8000L) != 0) {

            // mCallback1 reaches saveDeviceData, mCallback2 reaches manualProcedure, and
            // mCallback3 reaches refresh on the current state.
            this.buttonProvisioningSave.setOnClickListener(mCallback1);
            this.fabProvisioningManual.setOnClickListener(mCallback2);
            this.fabProvisioningRefresh.setOnClickListener(mCallback3);
            // Inverse Binding Event Handlers
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView11, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView11androidTextAttrChanged);
            // The before, on and after hooks are null; only the inverse listener is wired, so each
            // text change ends in the onChange of the matching listener field above.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView7, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView7androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView9, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView9androidTextAttrChanged);
        }
        if ((dirtyFlags & 0xc008L) != 0) {

            // Each visibility setter runs only for its own bits, so a canSave change touches just
            // this button.
            this.buttonProvisioningSave.setVisibility(viewModelCanSaveViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc100L) != 0) {

            this.fabProvisioningManual.setVisibility(viewModelCanManuallyProceedViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc004L) != 0) {

            this.fabProvisioningRefresh.setVisibility(viewModelCanRefreshViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc020L) != 0) {

            this.inputLayoutProvisioningFirstDevice.setVisibility(viewModelFirstDeviceVisibilityViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc800L) != 0) {

            this.inputLayoutProvisioningSecondDevice.setVisibility(viewModelSecondDeviceVisibilityViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xd000L) != 0) {

            this.inputLayoutProvisioningThirdDevice.setVisibility(viewModelThirdDeviceVisibilityViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc002L) != 0) {

            // deviceLayoutVisibility is a MediatorLiveData, but it is observed and converted
            // exactly like the MutableLiveData Booleans.
            this.layoutProvisioningDevices.setVisibility(viewModelDeviceLayoutVisibilityViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc040L) != 0) {

            // TextViewBindingAdapter.setText skips the update when the view already shows the same
            // text, which keeps the cursor in place when the user's own edit is echoed back
            // through thirdDevice.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView11, viewModelThirdDevice2);
        }
        if ((dirtyFlags & 0xc200L) != 0) {

            // VISIBLE only when the state value is a TurnOnDeviceState. instanceof on a null state
            // is false, which gives GONE.
            this.mboundView2.setVisibility(viewModelProvisioningStateValueInstanceofTurnOnDeviceStateViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc400L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewModelStatus1);
        }
        if ((dirtyFlags & 0xc080L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, viewModelStatusDescription1);
        }
        if ((dirtyFlags & 0xe000L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, viewModelFirstDevice2);
        }
        if ((dirtyFlags & 0xc010L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView9, viewModelSecondDevice2);
        }
        if ((dirtyFlags & 0xc201L) != 0) {

            // Progress visibility follows inProgress of the current state and updates when either
            // bit 0 or bit 9 is set.
            this.progressProvisioning.setVisibility(viewModelProvisioningStateInProgressViewVISIBLEViewGONE);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        switch(sourceId) {
            // Source id 2, the manual button. With no view model, the click does nothing.
            case 2: {
                // viewModel
                com.alvolia.provisioning.ProvisioningViewModelBase viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {

                    viewModel.manualProcedure();
                }
                break;
            }
            // Source id 1, the save button, with the same null guard on the view model.
            case 1: {
                // viewModel
                com.alvolia.provisioning.ProvisioningViewModelBase viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {

                    viewModel.saveDeviceData();
                }
                break;
            }
            // Source id 3, refresh. The call goes to the current ProvisioningState value, not to
            // the view model. Each step from model to LiveData to value is null-checked, so a
            // click before any state exists is ignored.
            case 3: {
                // viewModel
                com.alvolia.provisioning.ProvisioningViewModelBase viewModel = mViewModel;
                // viewModel.getProvisioningState().getValue() != null
                boolean viewModelRefreshJavaLangObjectNull = false;
                // viewModel.getProvisioningState().getValue()
                com.alvolia.provisioning.state.base.ProvisioningState viewModelRefresh = null;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {

                    // read viewModel.getProvisioningState()
                    androidx.lifecycle.LiveData<com.alvolia.provisioning.state.base.ProvisioningState> viewModelProvisioningState = viewModel.getProvisioningState();
                    if (viewModelProvisioningState != null) {

                        // read viewModel.getProvisioningState().getValue()
                        viewModelRefresh = viewModelProvisioningState.getValue();

                        // read viewModel.getProvisioningState().getValue() != null
                        viewModelRefreshJavaLangObjectNull = (viewModelRefresh) != (null);
                        if (viewModelRefreshJavaLangObjectNull) {

                            // The state is looked up at click time, so refresh acts on whichever
                            // state is current when the button is pressed, not on one captured
                            // during binding.
                            viewModelRefresh.refresh();
                        }
                    }
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
    /* flag mapping
        flag 0 (0x1L): viewModel.provisioningState.inProgress
        flag 1 (0x2L): viewModel.deviceLayoutVisibility
        flag 2 (0x4L): viewModel.canRefresh
        flag 3 (0x8L): viewModel.canSave
        flag 4 (0x10L): viewModel.secondDevice
        flag 5 (0x20L): viewModel.firstDeviceVisibility
        flag 6 (0x40L): viewModel.thirdDevice
        flag 7 (0x80L): viewModel.statusDescription
        flag 8 (0x100L): viewModel.canManuallyProceed
        flag 9 (0x200L): viewModel.provisioningState
        flag 10 (0x400L): viewModel.status
        flag 11 (0x800L): viewModel.secondDeviceVisibility
        flag 12 (0x1000L): viewModel.thirdDeviceVisibility
        flag 13 (0x2000L): viewModel.firstDevice
        flag 14 (0x4000L): viewModel
        flag 15 (0x8000L): null
        flag 16 (0x10000L): viewModel.getProvisioningState().getValue() instanceof com.alvolia.provisioning.state.TurnOnDeviceState ? View.VISIBLE : View.GONE
        flag 17 (0x20000L): viewModel.getProvisioningState().getValue() instanceof com.alvolia.provisioning.state.TurnOnDeviceState ? View.VISIBLE : View.GONE
    flag mapping end*/
}
