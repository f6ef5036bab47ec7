/*
 * Offers two ways on from an account with no device: start provisioning of a new gateway, or sign
 * out and go back to login.
 */
package com.raltetec.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alvolia.provisioning.ProvisioningActivity;
import com.alvolia.provisioning.ProvisioningActivityBase;
import com.alvolia.provisioning.model.ProvisioningMode;
import com.raltetec.R;
import com.raltetec.login.LoginActivity;
import com.raltetec.util.CognitoProvider;

/**
 * Shown when the account has no device yet: adds a gateway through provisioning or logs out.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.button_add_gateway).setOnClickListener(v -> {
            Intent intent = new Intent(this, ProvisioningActivity.class);
            // The mode extra makes the provisioning screen add a new gateway; this activity is not
            // finished, so Back from provisioning returns here.
            intent.putExtra(ProvisioningActivityBase.ARG_PROVISIONING_MODE, ProvisioningMode.NEW_GATEWAY);
            startActivity(intent);
        });
        findViewById(R.id.button_logout).setOnClickListener(v -> {
            // Signs out before login opens; finish keeps Back from returning to this account's
            // screen.
            CognitoProvider.logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }
}
