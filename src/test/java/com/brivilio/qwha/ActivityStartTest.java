/*
 * Starts QWHAClientActivity under Robolectric in two states. With nothing saved, the configuration
 * chooser dialog must show. With saved connection settings and a stored UI file, the connect
 * dialog shows and the main list holds the UI's root group. Dialogs are found by fragment tag
 * after the main looper has run its pending work.
 */
package com.brivilio.qwha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    /**
     * Level 0 is the root group, House; its level 1 nodes become the list rows. Garden is a level
     * 1 group, so its level 2 child Pump is not a row. The Type values pick the row layouts
     * checked below.
     */
    static final String UI = "<UI Guid=\"g-1\">"
            + "<UINode Level=\"0\" DisplayName=\"House\" ID=\"-1\" Type=\"0\"/>"
            + "<UINode Level=\"1\" DisplayName=\"Lamp\" ID=\"1\" Type=\"1\"/>"
            + "<UINode Level=\"1\" DisplayName=\"Fan\" ID=\"2\" Type=\"2\"/>"
            + "<UINode Level=\"1\" DisplayName=\"Hall\" ID=\"3\" Type=\"3\"/>"
            + "<UINode Level=\"1\" DisplayName=\"Evening\" ID=\"5\" Type=\"5\"/>"
            + "<UINode Level=\"1\" DisplayName=\"Garden\" ID=\"-1\" Type=\"0\"/>"
            + "<UINode Level=\"2\" DisplayName=\"Pump\" ID=\"6\" Type=\"2\"/>"
            + "</UI>";

    static DialogFragment dialog(QWHAClientActivity activity, String tag) {
        // Pending fragment transactions run on the main looper, so it is idled before the lookup
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void freshInstallShowsTheConfigurationChooser() {
        QWHAClientActivity activity = Robolectric.buildActivity(QWHAClientActivity.class).setup().get();
        DialogFragment d = dialog(activity, "Config0");
        assertTrue(d instanceof DialogConfig0);
        assertTrue(d.getDialog().isShowing());
        // The refresh menu item is clicked with no configuration saved; nothing is asserted after
        // it.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    }

    @Test
    public void savedSettingsShowTheRootGroupAndConnect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A bound local port that the test never services gives the saved settings a real port to
        // connect to.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The settings are committed before the activity is built, so its start finds them.
            context.getSharedPreferences("QWHAConfig", 0).edit().putString("host", "127.0.0.1")
                    .putInt("port", silent.getLocalPort()).putString("user", "u").putString("password", "p").commit();
            try (FileOutputStream s = context.openFileOutput("DefaultUI.2", 0)) {
                s.write(UI.getBytes(StandardCharsets.UTF_8));
            }
            ActivityController<QWHAClientActivity> controller = Robolectric.buildActivity(QWHAClientActivity.class).setup();
            QWHAClientActivity activity = controller.get();
            assertTrue(dialog(activity, "Connect") instanceof DialogConnect);
            // The title comes from the root group of the stored UI file.
            assertEquals("House", activity.getTitle().toString());

            ListView list = (ListView) activity.findViewById(R.id.MainDeviceList);
            // Five rows, Lamp, Fan, Hall, Evening and Garden; each must contain the view id of its
            // type's layout.
            int[] expected = {R.id.btNodeOn, R.id.btNodeOn, R.id.btNodeCool, R.id.mWait, R.id.tbNodeText};
            assertEquals(expected.length, list.getAdapter().getCount());
            for (int i = 0; i < expected.length; i++) {
                assertNotNull("row " + i, list.getAdapter().getView(i, null, list).findViewById(expected[i]));
            }
            // The group row Garden has no wait view.
            assertEquals(null, list.getAdapter().getView(4, null, list).findViewById(R.id.mWait));
            // The activity is paused and stopped while the port is still bound.
            controller.pause().stop();
        }
    }
}
