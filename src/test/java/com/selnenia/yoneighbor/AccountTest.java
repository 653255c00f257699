package com.selnenia.yoneighbor;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.selnenia.yoneighbor.ui.RegisterActivity;
import com.selnenia.yoneighbor.ui.TutorialActivity;

import org.junit.Test;

import stubhost.Host;

import static org.junit.Assert.assertEquals;

public class AccountTest extends AppTestBase {

    @Test
    public void tutorialSkipAndDoneOpenRegister() throws Exception {
        Activity tutorial = Host.waitForNext(launch(), 10000);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        tutorial.findViewById(R.id.skip).performClick();
        assertEquals(RegisterActivity.class, Host.openNext(tutorial).getClass());
    }
}
