/*
 * Passes its own layout resource to each DeviceListEmptyStateView constructor. In its initial
 * state it hides the inherited progress bar and shows the empty registered device list messages in
 * the two inherited text views.
 */
package com.raltetec.views;

import android.content.Context;
import android.util.AttributeSet;

import com.raltetec.R;

public class WelcomePageEmptyStateView extends DeviceListEmptyStateView {
    private static final int layoutRes = R.layout.layout_empty_state_welcome;

    public WelcomePageEmptyStateView(Context context) {
        super(context, layoutRes);
    }

    public WelcomePageEmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs, layoutRes);
    }

    public WelcomePageEmptyStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, layoutRes);
    }

    @Override
    protected void setupInitialState() {
        progressBar.setVisibility(GONE);
        primaryText.setText(R.string.empty_registered_device_list);
        secondaryText.setText(R.string.empty_registered_device_list_secondary);
    }
}
