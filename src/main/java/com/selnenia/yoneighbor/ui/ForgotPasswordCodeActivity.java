package com.selnenia.yoneighbor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.fragments.ForgotPasswordCodeFragment;

/**
 * Second step of a password reset, opened by the sign-in screen once the server has sent the
 * reset code. It hosts ForgotPasswordCodeFragment, which finishes this activity when the new
 * password is set.
 */
public class ForgotPasswordCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_host);
        setTitle(R.string.account_reset_password_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ForgotPasswordCodeFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
