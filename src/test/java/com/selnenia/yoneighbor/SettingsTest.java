package com.selnenia.yoneighbor;

import android.graphics.drawable.Drawable;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.selnenia.yoneighbor.fragments.SettingsFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.ui.MainActivity;

import org.junit.Test;

import stubhost.Host;
import stubserver.Db;

public class SettingsTest extends AppTestBase {

    @Test
    public void explore() throws Exception {
        Db.User me = user("carla", true);
        me.imageUrl = Db.saveFile(new byte[]{1, 2, 3}, "carla.png");
        signedInAs(me);
        MainActivity main = (MainActivity) openApp();
        ImageView photo = main.findViewById(R.id.profile_image);
        Host.idle(3000);
        Drawable d = photo.getDrawable();
        System.out.println("EXPLORE header " + main.username.getText() + " drawable " + d);
        ExpandableListView drawer = main.findViewById(R.id.navigation_expandable);
        drawer.performItemClick(null, 7, 7);
        Host.idle(3000);
        System.out.println("EXPLORE frag " + main.getSupportFragmentManager().findFragmentById(R.id.frame));
        System.out.println("EXPLORE texts " + Host.visibleTexts(main));
        System.out.println("EXPLORE image pref " + SecurePreferences.getInstance(context()).getString("USER_IMAGE"));
    }
}
