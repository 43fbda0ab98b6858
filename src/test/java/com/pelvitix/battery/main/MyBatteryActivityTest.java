package com.pelvitix.battery.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import com.pelvitix.battery.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBatteryActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsMainScreenAndBindsService() throws Exception {
        Activity activity = StartApp.launch(true).get();

        assertEquals("All devices", text(activity, R.id.tvBatteryTitle));
        assertEquals("Version:1.0", text(activity, R.id.tvVersionInfo));
        assertNotNull(ServiceKeeper.getBleService());
    }
}
