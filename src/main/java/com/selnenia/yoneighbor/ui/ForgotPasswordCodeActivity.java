package com.selnenia.yoneighbor.ui;

import android.support.v4.app.Fragment;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.fragments.ForgotPasswordCodeFragment;

/**
 * Second step of a password reset, opened by the sign-in screen once the server has sent the
 * reset code. It hosts ForgotPasswordCodeFragment, which finishes this activity when the new
 * password is set.
 */
public class ForgotPasswordCodeActivity extends ChangePasswordActivity {

    @Override
    protected int getTitleRes() {
        return R.string.account_reset_password_title;
    }

    @Override
    protected Fragment createFragment() {
        return ForgotPasswordCodeFragment.newInstance();
    }
}
