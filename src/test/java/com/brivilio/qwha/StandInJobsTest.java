/*
 * Runs QWHAClientActivity under Robolectric against either StandInServer or a hand-made AES port
 * on loopback, and checks what the user would see: dialogs, list rows, button states and appliance
 * levels. Each test starts its server side first (startServer or aesPort), then brings the
 * activity up through the configuration dialogs (configure) or through preferences and a UI file
 * written beforehand (saved). Replies arrive on network threads and reach the UI through the main
 * looper, so every wait goes through waitFor, which idles that looper while polling. The settings
 * map, filled with fresh ports in setUp, is shared by the server and the test. tearDown stops the
 * activity and closes the server and every socket collected in sockets.
 */
package com.brivilio.qwha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each job of the app, from QWHAClientActivity, against the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest {

    /**
     * The same hex string StandInServer uses when no "key" setting is given, so the server, the
     * test's own AES port and the key stored by saved() all agree.
     */
    static final String KEY = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";

    StandInServer server;
    /**
     * Given to StandInServer as is; tests may add "bind" or "version" to it before calling
     * startServer.
     */
    Map<String, String> settings = new HashMap<String, String>();
    /**
     * Host typed into the configuration form; only the TLS host test changes it, to match its
     * "bind" setting.
     */
    String host = "127.0.0.1";
    /**
     * A copy-on-write list because the aesPort thread adds the socket it accepted while tearDown
     * may be iterating the list.
     */
    List<Closeable> sockets = new CopyOnWriteArrayList<Closeable>();
    /**
     * Both this field and activity stay null until start() runs; tearDown checks controller before
     * touching activity.
     */
    ActivityController<QWHAClientActivity> controller;
    QWHAClientActivity activity;

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed on return so that
     * the server can bind the same number.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own three ports instead of the defaults 9000 to 9002, which the
        // server falls back to when a port setting is absent.
        settings.put("controlPort", Integer.toString(freePort()));
        settings.put("tlsPort", Integer.toString(freePort()));
        settings.put("aesPort", Integer.toString(freePort()));
    }

    void startServer() throws Exception {
        server = new StandInServer(settings);
        server.start();
    }

    @After
    public void tearDown() {
        // Tests that already called destroy() leave isDestroyed() true, and a second pause() would
        // fail, so those activities are skipped.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop();
        }
        // server is null when the test never started one, or after errorsShowTheirDialogs stopped
        // it itself.
        if (server != null) {
            server.stop();
        }
        // Closing the listener and any accepted socket ends a blocked accept or read in the
        // aesPort thread; close errors are ignored.
        for (Closeable s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** A message as it travels: its type, then its fields. */
    static byte[] message(QWRemoteMessage m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Same layout as StandInServer.encode writes: a four-byte type, then what the type's
        // serializer writes.
        byte[] type = new byte[4];
        QWBitConverter.copyBytes(m.getMsgType(), type, 0);
        out.write(type);
        MessageTypes.MESSAGE_MANAGER.getSerializer(m.getMsgType()).serialize(m, out);
        return out.toByteArray();
    }

    /**
     * An AES port of the test's own: it takes the pre-login, then sends the IV and each frame. With
     * no frames it ends its output instead.
     */
    void aesPort(final byte[]... frames) throws Exception {
        // Backlog 1, bound to loopback on the aesPort setting; tests using this start no
        // StandInServer, so the app configured by saved(true) connects here.
        final ServerSocket aes = new ServerSocket(Integer.parseInt(settings.get("aesPort")), 1, InetAddress.getLoopbackAddress());
        sockets.add(aes);
        new Thread(() -> {
            try {
                Socket s = aes.accept();
                sockets.add(s);
                // A single read of up to 256 bytes consumes the pre-login frame; its content is
                // not checked.
                s.getInputStream().read(new byte[256]);
                // With no frames the output is shut before the IV is sent, so the app sees end of
                // stream while waiting for it; anAesPortClosingBeforeTheIvShowsTheError relies on
                // this.
                if (frames.length == 0) {
                    s.shutdownOutput();
                    return;
                }
                // Twelve IV bytes, all zero, the count StandInServer.serveAes sends; the encryptor
                // below is built from the same key and IV the app will use.
                byte[] iv = new byte[12];
                s.getOutputStream().write(iv);
                QWHACryptoCTXEnc enc = new QWHACryptoCTXEnc(QWHASettings.hexStringToByteArray(KEY), new byte[0], iv);
                for (byte[] messages : frames) {
                    // Same record layout as StandInServer's AES replies: the payload length in
                    // bytes 0 to 3 and again in 4 to 7, then the payload, padded to at least 16
                    // bytes. A 5-byte payload gives max(16, 13) = 16 bytes with 3 zero bytes of
                    // padding; a 20-byte payload gives 28.
                    byte[] data = new byte[Math.max(16, messages.length + 8)];
                    QWBitConverter.copyBytes(messages.length, data, 0);
                    QWBitConverter.copyBytes(messages.length, data, 4);
                    System.arraycopy(messages, 0, data, 8, messages.length);
                    s.getOutputStream().write(enc.encrypt(data, messages.length));
                }
            } catch (Exception e) {
                // the test has ended
            }
        }).start();
    }

    /**
     * Fails after 15 s. Each round first runs the tasks posted to the main looper, which
     * Robolectric runs here only when idled, so results the network threads post become visible.
     * The 20 ms sleep gives those threads time to work. fail() throws, ending the loop.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the fragment with this tag exists, has made its dialog and that dialog is
     * showing. Tests that only call dialog("Err...") use the timeout as their assertion that the
     * error dialog appeared.
     */
    Dialog dialog(String tag) throws Exception {
        waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    void start() {
        // setup() drives the activity through create, start and resume, so its startup code has
        // run on return.
        controller = Robolectric.buildActivity(QWHAClientActivity.class).setup();
        activity = controller.get();
    }

    /** Saved settings and UI, as a finished configuration leaves them. */
    void saved(boolean aes, String password) throws Exception {
        // Stores what a finished configuration stores: the TLS port with AES, the control port
        // without, and -1 as portAES for the legacy case, which firstRunWithLegacyServer asserts.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("QWHAConfig", 0).edit().putString("host", "127.0.0.1")
                .putInt("port", Integer.parseInt(settings.get(aes ? "tlsPort" : "controlPort")))
                .putInt("portAES", aes ? Integer.parseInt(settings.get("aesPort")) : -1)
                .putString("user", "admin").putString("password", password)
                .putString("key", KEY).commit();
        // errorsShowTheirDialogs clears these preferences and deletes this file before calling
        // configure, which expects the Config0 dialog.
        try (FileOutputStream s = context.openFileOutput("DefaultUI.2", 0)) {
            s.write(Files.readAllBytes(Paths.get("stubs/ui/House.xml")));
        }
        start();
    }

    /** The rows of the list, laid out. */
    View row(String name) {
        // The list has no child views until it is measured and laid out; 4000 pixels of height
        // leaves room for every row. Each call lays out again, so a row fetched after a state
        // change shows the adapter's current data.
        ListView list = (ListView) activity.findViewById(R.id.MainDeviceList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tbNodeText);
            // Matches by prefix, and the first row that matches is returned.
            if (text.getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    void waitForFreshStates(int... ids) throws Exception {
        for (int id : ids) {
            // Fidelity 3 is what StandInHouse puts in every status update it sends, so this holds
            // only once the server's answer has arrived and no change is still awaiting
            // confirmation.
            waitFor("state of " + id, () -> QWHAApplianceState.get(id) != null && QWHAApplianceState.get(id).getCurFidelity() == 3
                    && !QWHAApplianceState.get(id).isSetPending());
        }
    }

    void configure(boolean aes, String password, String ui) throws Exception {
        start();
        // Item 1 of Config0 leads to the "ConfigNew" form for AES, item 0 to "ConfigLegacy".
        shadowOf((AlertDialog) dialog("Config0")).clickOnItem(aes ? 1 : 0);
        Dialog form = dialog(aes ? "ConfigNew" : "ConfigLegacy");
        ((TextView) form.findViewById(R.id.cbConfigHost)).setText(host);
        ((TextView) form.findViewById(R.id.tbConfigPortSSL)).setText(settings.get(aes ? "tlsPort" : "controlPort"));
        if (aes) {
            ((TextView) form.findViewById(R.id.tbConfigPortAES)).setText(settings.get("aesPort"));
        }
        ((TextView) form.findViewById(R.id.tbConfigUser)).setText("admin");
        ((TextView) form.findViewById(R.id.tbConfigPassword)).setText(password);
        form.findViewById(R.id.btConfigNext).performClick();
        // With ui null the test stops after Next, where it expects an error instead of the UI
        // list.
        if (ui != null) {
            AlertDialog names = (AlertDialog) dialog("UINames");
            // StandInHouse keeps UI names in a TreeMap, so they come sorted: "Cottage" at 0,
            // "House" at 1.
            assertEquals(2, names.getListView().getAdapter().getCount());
            assertEquals("Cottage", names.getListView().getAdapter().getItem(0));
            shadowOf(names).clickOnItem("Cottage".equals(ui) ? 0 : 1);
        }
    }

    @Test
    public void firstRunWithLegacyServer() throws Exception {
        startServer();
        configure(false, "admin", "House");
        waitFor("rows", () -> activity.uiNode != null && "House".equals(activity.uiNode.getDisplayName()));
        assertTrue(activity.clientControl instanceof QWHARemoteClientControlLegacy);
        waitForFreshStates(1, 2, 3, 4);
        assertEquals(View.INVISIBLE, row("Porch light").findViewById(R.id.mWait).getVisibility());
        // -1 is the value saved() also writes for the legacy case.
        assertEquals(-1, activity.settings.portAES);
    }

    @Test
    public void firstRunWithServer17UsesTlsThenAes() throws Exception {
        startServer();
        // Appliance 2 is set to 255 before connecting, so the checked On button at the end shows
        // the level came from the server over AES.
        server.house.apply(2, new byte[] {(byte) 255});
        configure(true, "admin", "House");
        waitFor("rows", () -> activity.uiNode != null);
        assertTrue(activity.clientControl instanceof QWHARemoteClientControlAES);
        // The key the app now holds is 32 bytes long, as the 64 hex digits of the server's key
        // give.
        assertEquals(32, activity.settings.key.length);
        waitForFreshStates(1, 2, 3, 4);
        assertTrue(((android.widget.ToggleButton) row("Porch light").findViewById(R.id.btNodeOn)).isChecked());
    }

    @Test
    public void tlsRefusesACertificateIssuedForAnotherHost() throws Exception {
        settings.put("bind", "127.0.0.2");
        host = "127.0.0.2";
        startServer();
        configure(true, "admin", null);
        dialog("ErrGetUINames");
    }

    @Test
    public void aesFramesShorterThanEightBytesAreRead() throws Exception {
        // No StandInServer here. The first frame holds only a refresh-all message; the second sets
        // appliance 1 to level 42 with fidelity 3, which the app shows only if it read the first
        // frame correctly.
        aesPort(message(new MSGRemoteQWHACtrlRefreshAll()), message(new MSGRemoteQWHACtrlStatusUpdate(new byte[] {42}, 1, 3)));
        saved(true, "admin");
        waitFor("the update after the short frame", () -> QWHAApplianceState.get(1).isValid() && QWHAApplianceState.get(1).getLightOnLevel() == 42);
    }

    @Test
    public void anAesPortClosingBeforeTheIvShowsTheError() throws Exception {
        aesPort();
        saved(true, "admin");
        TextView message = (TextView) dialog("ErrConnect").findViewById(android.R.id.message);
        // The error text is passed as the assertion message so a failure shows what the dialog
        // said.
        assertTrue(message.getText().toString(), message.getText().toString().endsWith("Closed by peer."));
    }

    @Test
    public void serverBelowUi2VersionSendsFlatNodes() throws Exception {
        settings.put("version", "1.0.0.0");
        startServer();
        configure(false, "admin", "House");
        waitFor("rows", () -> activity.uiNode != null);
        assertEquals(5, activity.uiNode.getChildren().size());
        assertEquals("6f1c2a4e-0000-4000-8000-000000000001", activity.settings.guid);
        waitForFreshStates(1, 2, 3, 4);
    }

    @Test
    public void savedSettingsConnectAndTrackTheOpenGroup() throws Exception {
        startServer();
        for (boolean aes : new boolean[] {false, true}) {
            // Each pass sets appliance 1 to a different level before connecting (40 legacy, 90
            // AES), so the level read back shows which connection delivered it.
            server.house.apply(1, new byte[] {(byte) (aes ? 90 : 40)});
            saved(aes, "admin");
            waitForFreshStates(1, 2, 3, 4);
            assertEquals(aes ? 90 : 40, QWHAApplianceState.get(1).getLightOnLevel());
            // Destroying lets the next pass build a new activity from the new preferences.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void controlsSendResetsAndRowsShowTheConfirmedState() throws Exception {
        startServer();
        saved(false, "admin");
        waitForFreshStates(1, 2, 3, 4);

        // The click sends a reset; the server keeps 255 as the switch level, which the next lines
        // check on both sides.
        row("Porch light").findViewById(R.id.btNodeOn).performClick();
        waitForFreshStates(2);
        assertEquals(255, server.house.getState(2)[0] & 0xff);
        assertTrue(((android.widget.ToggleButton) row("Porch light").findViewById(R.id.btNodeOn)).isChecked());
        row("Porch light").findViewById(R.id.btNodeOff).performClick();
        waitForFreshStates(2);
        assertTrue(((android.widget.ToggleButton) row("Porch light").findViewById(R.id.btNodeOff)).isChecked());

        row("Living room lamp").performClick();
        Dialog dimmer = dialog("Dimmer");
        ((com.mindtherobot.samples.dialview.DialView) dimmer.findViewById(R.id.mDial)).getModel().rotate(100);
        // Advances the main looper's clock 600 ms so tasks posted with a delay up to that also
        // run, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        waitFor("dimmer level", () -> QWHAApplianceState.get(1).getLightOnLevel() == 100 && !QWHAApplianceState.get(1).isSetPending());
        // The server keeps byte 0 as the dimmer level, here 100.
        assertEquals(100, server.house.getState(1)[0]);
        dimmer.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Dimmer"));

        row("Hall thermostat").performClick();
        Dialog thermostat = dialog("Thermostat");
        ((android.widget.Spinner) thermostat.findViewById(R.id.thermostat_mode)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        thermostat.findViewById(R.id.thermostat_ok).performClick();
        waitFor("heat mode", () -> QWHAApplianceState.get(3).getThermostatMode() == 1 && !QWHAApplianceState.get(3).isSetPending());
        assertArrayEquals(new byte[] {(byte) 144, (byte) 152, (byte) 136, 0, 0, 1}, server.house.getState(3));
        assertTrue(((android.widget.ToggleButton) row("Hall thermostat").findViewById(R.id.btNodeHeat)).isChecked());
        // The test expects Cool pressed in heat mode to give mode 3, and Heat pressed then to give
        // mode 2, which also reaches the server's byte 5.
        row("Hall thermostat").findViewById(R.id.btNodeCool).performClick();
        waitFor("auto mode", () -> QWHAApplianceState.get(3).getThermostatMode() == 3 && !QWHAApplianceState.get(3).isSetPending());
        row("Hall thermostat").findViewById(R.id.btNodeHeat).performClick();
        waitFor("cool mode", () -> QWHAApplianceState.get(3).getThermostatMode() == 2 && !QWHAApplianceState.get(3).isSetPending());
        assertEquals(2, server.house.getState(3)[5]);

        row("Good night").performClick();
        // The scene is marked pending as soon as it is clicked, before any reply; the fresh state
        // afterwards shows the reply cleared it.
        assertTrue(QWHAApplianceState.get(4).isSetPending());
        waitForFreshStates(4);
        assertEquals(View.INVISIBLE, row("Good night").findViewById(R.id.mWait).getVisibility());
    }

    @Test
    public void refreshAllAndRefreshOne() throws Exception {
        startServer();
        saved(false, "admin");
        waitForFreshStates(1, 2, 3, 4);
        // Changes the server's state behind the app's back, so only the refresh can bring 77 to
        // the app.
        server.house.apply(1, new byte[] {77});
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor("refreshed dimmer", () -> QWHAApplianceState.get(1).getLightOnLevel() == 77);

        server.house.apply(2, new byte[] {(byte) 255});
        // An unexpected fidelity and a redraw make the row's warning icon visible; clicking it
        // refreshes appliance 2 alone, bringing fidelity back to 3 and the 255 set on the server
        // just above.
        QWHAApplianceState.get(2).setCurFidelity(9999);
        ((android.widget.BaseAdapter) ((ListView) activity.findViewById(R.id.MainDeviceList)).getAdapter()).notifyDataSetChanged();
        View warning = row("Porch light").findViewById(R.id.mWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        waitFor("refreshed switch", () -> QWHAApplianceState.get(2).getCurFidelity() == 3);
        assertEquals(255, QWHAApplianceState.get(2).getLightOnLevel());
    }

    @Test
    public void intoAGroupAndBackOut() throws Exception {
        startServer();
        saved(false, "admin");
        waitForFreshStates(1, 2, 3, 4);
        row("Garden").performClick();
        assertEquals("Garden", activity.getTitle().toString());
        // Appliances 5 and 6 only become fresh once the Garden group is open, and the back key
        // returns to the House list.
        waitForFreshStates(5, 6);
        row("Pump");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("House", activity.getTitle().toString());
        row("Porch light");
    }

    @Test
    public void errorsShowTheirDialogs() throws Exception {
        startServer();
        // Three failures in turn: a wrong password gives a "Login error" text, a stopped server
        // gives the connection error, and with preferences and UI file gone configuration cannot
        // get the UI names.
        saved(false, "wrong");
        TextView message = (TextView) dialog("ErrConnect").findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Login error"));
        controller.pause().stop().destroy();

        server.stop();
        server = null;
        saved(false, "admin");
        dialog("ErrConnect");
        controller.pause().stop().destroy();

        RuntimeEnvironment.getApplication().getSharedPreferences("QWHAConfig", 0).edit().clear().commit();
        RuntimeEnvironment.getApplication().deleteFile("DefaultUI.2");
        configure(false, "admin", null);
        dialog("ErrGetUINames");
    }

    @Test
    public void uiLocaleAndSavedThermostatSetpoints() throws Exception {
        startServer();
        configure(false, "admin", "Cottage");
        waitFor("rows", () -> activity.uiNode != null);
        controller.pause().stop().destroy();
        start();
        // After choosing the Cottage UI, a new activity runs with the French locale.
        assertEquals(Locale.FRANCE, activity.getResources().getConfiguration().locale);
        controller.pause().stop().destroy();

        // The thermostat starts in mode 7 with a different byte 1; the second state has byte 1
        // zero and mode 2. The dialog first shows "0" for cooling, then "80" once mode 7 is chosen
        // again, which the test expects to come from setpoints saved while mode 7 was last seen.
        server.house.apply(3, new byte[] {(byte) 144, (byte) 160, (byte) 136, 0, 0, 7});
        saved(false, "admin");
        waitFor("program cool mode", () -> QWHAApplianceState.get(3).getThermostatMode() == 7);
        server.house.apply(3, new byte[] {(byte) 144, 0, (byte) 136, 0, 0, 2});
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor("cool mode", () -> QWHAApplianceState.get(3).getThermostatMode() == 2);
        row("Hall thermostat").performClick();
        Dialog thermostat = dialog("Thermostat");
        assertEquals("0", ((TextView) thermostat.findViewById(R.id.thermostat_setpoint_cool)).getText().toString());
        ((android.widget.Spinner) thermostat.findViewById(R.id.thermostat_mode)).setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80", ((TextView) thermostat.findViewById(R.id.thermostat_setpoint_cool)).getText().toString());
    }

    @Test
    public void exitFinishesAndStopStopsTheClient() throws Exception {
        startServer();
        saved(false, "admin");
        waitForFreshStates(1);
        // The exit menu only finishes the activity; the client counts as stopped only after pause
        // and stop have run.
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        assertTrue(((QWHARemoteClientControlLegacy) activity.clientControl).isStopped());
    }
}
