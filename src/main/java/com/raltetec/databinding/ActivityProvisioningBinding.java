/*
 * Holds typed references to the views of the provisioning activity layout, together with its view
 * model, and provides the static entry points that create such a binding. The inflate overloads
 * reach ViewDataBinding.inflateInternal with the activity_provisioning layout id, while the bind
 * overloads map a view that is already inflated. The overloads without a component argument pass
 * DataBindingUtil's default component. The constructor stores each view once in a final field, and
 * the view model lives in a protected field that subclasses fill through the abstract setter.
 */
package com.raltetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.raltetec.R;
import com.alvolia.provisioning.ProvisioningViewModelBase;
import com.alvolia.ui.view.EmptyRecyclerView;

/**
 * Abstract: a concrete subclass must supply setViewModel, the only abstract method declared here.
 */
public abstract class ActivityProvisioningBinding extends ViewDataBinding {
  /**
   * Every view field is marked NonNull and is assigned once in the constructor, so the references
   * stay fixed for the binding's life.
   */
  @NonNull
  public final MaterialButton buttonProvisioningSave;

  @NonNull
  public final CoordinatorLayout coordProvisioning;

  @NonNull
  public final EmptyRecyclerView dataProvisioning;

  @NonNull
  public final ExtendedFloatingActionButton fabProvisioningManual;

  @NonNull
  public final FloatingActionButton fabProvisioningRefresh;

  @NonNull
  public final Guideline guidelineProvisioningBottom;

  @NonNull
  public final TextInputLayout inputLayoutProvisioningFirstDevice;

  @NonNull
  public final TextInputLayout inputLayoutProvisioningSecondDevice;

  @NonNull
  public final TextInputLayout inputLayoutProvisioningThirdDevice;

  @NonNull
  public final LinearLayout layoutProvisioningDevices;

  @NonNull
  public final LinearLayout layoutProvisioningStatus;

  @NonNull
  public final LinearProgressIndicator progressProvisioning;

  @NonNull
  public final MaterialToolbar toolbarProvisioning;

  /**
   * Bindable lets data binding notify layout expressions when this changes. It is null until
   * something assigns it, and getViewModel returns it as is, hence Nullable.
   */
  @Bindable
  protected ProvisioningViewModelBase mViewModel;

  protected ActivityProvisioningBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton buttonProvisioningSave, CoordinatorLayout coordProvisioning,
      EmptyRecyclerView dataProvisioning, ExtendedFloatingActionButton fabProvisioningManual,
      FloatingActionButton fabProvisioningRefresh, Guideline guidelineProvisioningBottom,
      TextInputLayout inputLayoutProvisioningFirstDevice,
      TextInputLayout inputLayoutProvisioningSecondDevice,
      TextInputLayout inputLayoutProvisioningThirdDevice, LinearLayout layoutProvisioningDevices,
      LinearLayout layoutProvisioningStatus, LinearProgressIndicator progressProvisioning,
      MaterialToolbar toolbarProvisioning) {
    // The superclass receives the binding component, the root view and the count of observed local
    // fields before the view fields are stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonProvisioningSave = buttonProvisioningSave;
    this.coordProvisioning = coordProvisioning;
    this.dataProvisioning = dataProvisioning;
    this.fabProvisioningManual = fabProvisioningManual;
    this.fabProvisioningRefresh = fabProvisioningRefresh;
    this.guidelineProvisioningBottom = guidelineProvisioningBottom;
    this.inputLayoutProvisioningFirstDevice = inputLayoutProvisioningFirstDevice;
    this.inputLayoutProvisioningSecondDevice = inputLayoutProvisioningSecondDevice;
    this.inputLayoutProvisioningThirdDevice = inputLayoutProvisioningThirdDevice;
    this.layoutProvisioningDevices = layoutProvisioningDevices;
    this.layoutProvisioningStatus = layoutProvisioningStatus;
    this.progressProvisioning = progressProvisioning;
    this.toolbarProvisioning = toolbarProvisioning;
  }

  /**
   * Implemented by the concrete binding; the annotation allows a null argument.
   */
  public abstract void setViewModel(@Nullable ProvisioningViewModelBase viewModel);

  @Nullable
  public ProvisioningViewModelBase getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityProvisioningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component, so this is the overload to call; the four-argument form is
    // Deprecated.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityProvisioningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The type argument lets inflateInternal return this binding type without a cast. With
    // attachToRoot true and a non-null root, LayoutInflater adds the layout to root.
    return ViewDataBinding.<ActivityProvisioningBinding>inflateInternal(inflater, R.layout.activity_provisioning, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityProvisioningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityProvisioningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false inflate the layout detached from any parent.
    return ViewDataBinding.<ActivityProvisioningBinding>inflateInternal(inflater, R.layout.activity_provisioning, null, false, component);
  }

  public static ActivityProvisioningBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityProvisioningBinding bind(@NonNull View view, @Nullable Object component) {
    // Maps an already inflated activity_provisioning view to its binding; the cast relies on the
    // view coming from that layout.
    return (ActivityProvisioningBinding)bind(component, view, R.layout.activity_provisioning);
  }
}
