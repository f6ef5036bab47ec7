package com.alvolia.provisioning;

/**
 * Component entry point that fills the injected fields of an existing ProvisioningActivity.
 */
public interface ProvisioningActivity_GeneratedInjector {
  void injectProvisioningActivity(ProvisioningActivity provisioningActivity);
}
