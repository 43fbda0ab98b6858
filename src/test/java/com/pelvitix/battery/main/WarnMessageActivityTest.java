/*
 * Robolectric tests of WarnMessageActivity, the alarm-log screen. Each test connects a simulated
 * BatteryPack, opens the screen and runs the main looper with idleFor, then checks two things: the
 * hex requests the pack received and what the screen shows. The log is read with CRC-format
 * function 04 register reads. Register 10000 holds the record count, and each record takes five
 * registers from 10001 on, so record i starts at 10001 + 5i.
 */
package com.pelvitix.battery.main;

import static com.pelvitix.battery.main.BatteryScreensTest.crcPack;
import static com.pelvitix.battery.main.BatteryScreensTest.framePack;
import static com.pelvitix.battery.main.BatteryScreensTest.idleFor;
import static com.pelvitix.battery.main.MyBatteryActivityTest.connect;
import static com.pelvitix.battery.main.MyBatteryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitix.battery.host.BatteryPack;
import com.pelvitix.battery.main.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WarnMessageActivityTest {

    /**
     * The first test switches the language to German, so each test starts again from English, the
     * language most expected texts here are written in.
     */
    @Before
    public void english() {
        Config.setCurLanguage(Config.ENGLISH_CHOICE);
    }

    private static Activity openLog(BatteryPack pack) throws Exception {
        connect(pack);
        // Drops the requests sent while connecting, so index 0 of pack.requests is the screen's
        // own first request.
        pack.requests.clear();
        Activity log = Robolectric.buildActivity(WarnMessageActivity.class).setup().get();
        // Waits 2000 ms so the request and reply exchange can run to its end before any check.
        idleFor(2000);
        return log;
    }

    private static String rowText(Activity log, int position, int id) {
        ListView list = log.findViewById(R.id.lvWarnList);
        // Builds the row with no view to reuse, as the list would, then reads one child's text; no
        // list layout pass is needed.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsEveryAlarmRecordThenBackStops() throws Exception {
        BatteryPack pack = framePack();
        pack.alarms.add(new int[]{24, 12, 31, 23, 59, 58, 11, 5});
        pack.alarms.add(new int[]{25, 1, 2, 3, 4, 5, 1, 0x0A0B});
        pack.alarms.add(new int[]{25, 6, 7, 8, 9, 10, 10, 0});
        Activity log = openLog(pack);

        // Request 0 reads one register at 0x2710 (10000), the record count. Request 1 reads five
        // registers from 0x2711 (10001), which is record 0. Request 3 reads five from 0x271B
        // (10011 = 10001 + 5 × 2), the third record. So the records are fetched one at a time, in
        // order.
        assertTrue(pack.requests.get(0).startsWith("AA0427100001"));
        assertTrue(pack.requests.get(1).startsWith("AA0427110005"));
        assertTrue(pack.requests.get(3).startsWith("AA04271B0005"));
        assertEquals("Alarm information(3)", text(log, R.id.tvWarnTitle));
        assertEquals(3, ((ListView) log.findViewById(R.id.lvWarnList)).getAdapter().getCount());
        assertEquals("(1)", rowText(log, 0, R.id.tvOrder));
        // Record 0, {24,12,31,23,59,58,11,5}, becomes 2024-12-31 23:59:58. Its style 11 shows as
        // Short circuit and its more-info 5 as four hex digits, 0005; 0x0A0B likewise shows as
        // 0A0B.
        assertEquals("2024-12-31 23:59:58", rowText(log, 0, R.id.tvDetailTime));
        assertEquals("Short circuit", rowText(log, 0, R.id.tvMessageStyle));
        assertEquals("0005", rowText(log, 0, R.id.tvMessageMoreInfo));
        assertEquals("Cell over-voltage", rowText(log, 1, R.id.tvMessageStyle));
        assertEquals("0A0B", rowText(log, 1, R.id.tvMessageMoreInfo));
        assertEquals("Discharge over-current", rowText(log, 2, R.id.tvMessageStyle));
        // The dialog shown while loading is closed once all records are in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        log.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(log.isFinishing());

        // A second screen reads the same pack's log again, and its texts follow the language set
        // before it is built.
        Config.setCurLanguage(Config.GERMAN_CHOICE);
        Activity german = Robolectric.buildActivity(WarnMessageActivity.class).setup().get();
        idleFor(2000);
        assertEquals("Alarminformationen(3)", text(german, R.id.tvWarnTitle));
        assertEquals("Kurzschluss", rowText(german, 0, R.id.tvMessageStyle));
    }

    @Test
    public void slowRepliesAndRefusedRecordsListEachReadableRecordOnce() throws Exception {
        BatteryPack pack = framePack();
        // Each reply comes 300 ms after its request.
        pack.replyDelayMillis = 300;
        pack.alarms.add(new int[]{24, 12, 31, 23, 59, 58, 11, 5});
        // The pack refuses this record's read with an exception reply: function 0x84, code 02.
        pack.alarms.add(null);
        pack.alarms.add(new int[]{25, 6, 7, 8, 9, 10, 10, 0});
        Activity log = openLog(pack);
        // Gives the delayed replies time to finish.
        idleFor(2000);

        // The title keeps the count register's 3, while the list holds only the two readable
        // records, each once and in order.
        assertEquals("Alarm information(3)", text(log, R.id.tvWarnTitle));
        assertEquals(2, ((ListView) log.findViewById(R.id.lvWarnList)).getAdapter().getCount());
        assertEquals("Short circuit", rowText(log, 0, R.id.tvMessageStyle));
        assertEquals("Discharge over-current", rowText(log, 1, R.id.tvMessageStyle));
    }

    @Test
    public void emptyLogSaysSo() throws Exception {
        Activity log = openLog(framePack());

        // With no records the count register reads 0, and the screen reports it with a toast as
        // well as a zero in the title.
        assertEquals("no alarm information", ShadowToast.getTextOfLatestToast());
        assertEquals("Alarm information(0)", text(log, R.id.tvWarnTitle));
    }

    @Test
    public void countRequestRepeatsUntilLinkDropsThenDialogCloses() throws Exception {
        BatteryPack pack = framePack();
        connect(pack);
        pack.requests.clear();
        // The pack still records every request but sends no reply.
        pack.answering = false;
        Robolectric.buildActivity(WarnMessageActivity.class).setup();
        idleFor(1100);
        // Without a reply the count request goes out a second time within 1100 ms, and the waiting
        // dialog stays up.
        assertEquals(2, pack.requests.stream().filter(r -> r.startsWith("AA0427100001")).count());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        pack.dropLink();
        idleFor(2000);
        assertFalse(dialog.isShowing());
        // After the link drops the dialog closes and nothing more is sent: the two count requests
        // are all the pack received.
        assertEquals(2, pack.requests.size());
    }

    @Test
    public void type10ShowsOnlyTheNoWarningPanel() throws Exception {
        BatteryPack pack = crcPack();
        Activity log = openLog(pack);

        assertEquals(View.VISIBLE, log.findViewById(R.id.rlNoWarning).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.lvWarnList).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.tvWarnTitle).getVisibility());
        // The no-warning panel appears without any request reaching the pack.
        assertTrue(pack.requests.isEmpty());
    }
}
