package com.selnenia.yoneighbor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.fragments.ChangePasswordFragment;

/**
 * Password change for the signed-in user, opened from the settings screen. It hosts
 * ChangePasswordFragment, which finishes this activity once the server accepts the new password.
 * ForgotPasswordCodeActivity is the same screen with its own title and fragment.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_host);
        setTitle(getTitleRes());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }

    /**
     * The screen's title.
     */
    protected int getTitleRes() {
        return R.string.account_change_password_title;
    }

    /**
     * The fragment the screen hosts, made on the first creation only.
     */
    protected Fragment createFragment() {
        return ChangePasswordFragment.newInstance();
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
