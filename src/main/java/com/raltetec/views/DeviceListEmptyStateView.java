/*
 * Builds an empty-state panel by inflating the layout a subclass passes in as children of this
 * FrameLayout, then looking up a progress bar and two texts by fixed ids. Every constructor
 * funnels into one init step, which ends by calling the subclass's setupInitialState hook once
 * those views exist.
 */
package com.raltetec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.raltetec.R;

/**
 * What a device list shows while it is empty: a progress bar and two lines of text, from the
 * layout each subclass names.
 */
public abstract class DeviceListEmptyStateView extends FrameLayout {
    /**
     * Set in init before setupInitialState runs; findViewById leaves a field null if the inflated
     * layout has no view with that id.
     */
    protected ProgressBar progressBar;
    protected TextView primaryText;
    protected TextView secondaryText;

    public DeviceListEmptyStateView(Context context, @LayoutRes int layoutRes) {
        super(context);
        init(layoutRes);
    }

    public DeviceListEmptyStateView(Context context, AttributeSet attrs, @LayoutRes int layoutRes) {
        super(context, attrs);
        init(layoutRes);
    }

    public DeviceListEmptyStateView(Context context, AttributeSet attrs, int defStyleAttr, @LayoutRes int layoutRes) {
        super(context, attrs, defStyleAttr);
        init(layoutRes);
    }

    private void init(@LayoutRes int layoutRes) {
        // Attaching to this view puts the layout's views under it, so the lookups below can find
        // them.
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
        progressBar = findViewById(R.id.empty_state_progress);
        primaryText = findViewById(R.id.empty_state_primary_text);
        secondaryText = findViewById(R.id.empty_state_secondary_text);
        // Runs from the constructor, so any field a subclass sets in its own declaration or
        // constructor is not assigned yet when this hook runs.
        setupInitialState();
    }

    protected abstract void setupInitialState();
}
