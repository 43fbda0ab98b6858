/*
 * Robolectric tests for the summary, detail and alarm-entry screens. Each test builds a simulated
 * pack with BatteryPack, connects to it through the main-screen helpers of MyBatteryActivityTest,
 * opens a screen, and advances the main looper clock so the screen's timed requests and the pack's
 * replies run. Assertions read the requests the pack recorded, the texts and bar values the screen
 * shows, and any toasts and started screens. Tests change the pack's fields between clock steps to
 * see the screen follow them.
 */
package com.pelvitix.battery.main;

import static com.pelvitix.battery.main.MyBatteryActivityTest.connect;
import static com.pelvitix.battery.main.MyBatteryActivityTest.idle;
import static com.pelvitix.battery.main.MyBatteryActivityTest.startedScreen;
import static com.pelvitix.battery.main.MyBatteryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.pelvitix.battery.host.BatteryPack;
import com.pelvitix.battery.main.utils.Config;
import com.pelvitix.battery.main.view.TextProgressBar;
import com.pelvitix.battery.main.view.XCRoundProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BatteryScreensTest {

    /**
     * The language is set through a static call on Config, so a test that switches to German would
     * otherwise change the expected texts of later tests.
     */
    @Before
    public void english() {
        Config.setCurLanguage(Config.ENGLISH_CHOICE);
    }

    /**
     * Moves the main looper's clock forward by millis and runs each task that falls due on the
     * way, which is how the screens' delayed and repeating requests get sent in a test; idle()
     * only runs what is due now.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A CRC-family pack (type 10). */
    static BatteryPack crcPack() {
        // The third argument is false here and true in framePack, and the two families format the
        // same reading differently: 5250 centivolts shows as "52.50V" here and as "52.5V" for the
        // frame pack.
        BatteryPack pack = new BatteryPack("SLPO-12A00001", "00:11:22:33:44:10", false);
        pack.number = "SLPO12A000123";
        pack.capacityAh = 120;
        // -250 deciamps is -25.0 A; because it is negative, the detail screen shows it on the left
        // current bar.
        pack.voltageCentivolts = 5250;
        pack.currentDeciamps = -250;
        pack.chargePercent = 80;
        // Four sensor readings in tenths of a degree, 25.0, -5.5, 31.0 and 0, so one reading lands
        // on a left bar and the zero leaves its bar text empty.
        pack.temperaturesDecidegrees = new int[]{250, -55, 310, 0};
        return pack;
    }

    /** A frame-family pack (type 11). */
    static BatteryPack framePack() {
        // Only two temperatures are set, so the detail screen hides the rows of sensors three and
        // four; no number is set, and the summary shows the advertised name as the battery number.
        BatteryPack pack = new BatteryPack("SLPO-15N13A80094000", "00:11:22:33:44:11", true);
        pack.capacityAh = 150;
        pack.voltageCentivolts = 5250;
        pack.currentDeciamps = 125;
        pack.chargePercent = 64;
        pack.temperaturesDecidegrees = new int[]{250, -55};
        return pack;
    }

    /**
     * connect leaves the summary start of the main screen queued, and startedScreen pops it so
     * that later checks see only new starts. setup runs the screen through create, start and
     * resume, and the 100 ms of clock let the first request and its reply complete.
     */
    private <T extends Activity> ActivityController<T> open(BatteryPack pack, Class<T> screen) throws Exception {
        startedScreen(connect(pack));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idleFor(100);
        return controller;
    }

    /**
     * The bar's label is read straight from its field named text by reflection.
     */
    private static String barText(Activity activity, int id) {
        return ReflectionHelpers.getField(activity.findViewById(id), "text");
    }

    private static int barProgress(Activity activity, int id) {
        return ((TextProgressBar) activity.findViewById(id)).getProgress();
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * With the pack silent for the first second, the screen repeats its opening request; once the
     * pack answers, it moves on to three further requests and keeps polling with the last one, and
     * the opening request is not sent again after a return from the detail screen.
     */
    @Test
    public void summaryType10SetsTimeThenReadsAndKeepsValues() throws Exception {
        BatteryPack pack = crcPack();
        // While answering is false the pack sends no replies, so every request in the first 1000
        // ms goes unanswered.
        pack.answering = false;
        ActivityController<CharacteristicActivity> controller = open(pack, CharacteristicActivity.class);
        Activity summary = controller.get();
        idleFor(1000);
        pack.answering = true;
        idleFor(500);

        // Requests 0 to 3 are four copies of the same opening request, all sent during the silent
        // second before any other request.
        for (int i = 0; i < 4; i++) {
            assertTrue(pack.requests.get(i).startsWith("AA102328000306"));
        }
        // After the first answer, requests 4, 5 and 6 are three different reads in this fixed
        // order, and the summary lines below are filled from their replies.
        assertTrue(pack.requests.get(4).startsWith("AA031F400008"));
        assertTrue(pack.requests.get(5).startsWith("AA031388000C"));
        assertTrue(pack.requests.get(6).startsWith("AA0300000023"));
        assertEquals("Battery number: SLPO12A000123", text(summary, R.id.tvBatteryNo));
        assertEquals("Capacity: 120AH", text(summary, R.id.tvBatteryStyle));
        assertEquals("Voltage: 52.50V", text(summary, R.id.tvBatteryVol));
        assertEquals("Charge: 80%", text(summary, R.id.tvBatteryQua));

        // One more second of clock is enough for a fresh reply to reach the screen, and the newest
        // request is still the last of the three reads, so only that one repeats.
        pack.chargePercent = 79;
        idleFor(1000);
        assertEquals("Charge: 79%", text(summary, R.id.tvBatteryQua));
        assertTrue(pack.requests.get(pack.requests.size() - 1).startsWith("AA0300000023"));

        // Pausing for the detail screen must not restart the start-up sequence: updates continue
        // after the resume, and the opening request count stays at 4.
        visitDetail(controller);
        pack.chargePercent = 78;
        idleFor(2000);
        assertEquals("Charge: 78%", text(summary, R.id.tvBatteryQua));
        assertEquals(4, pack.requests.stream().filter(r -> r.startsWith("AA1023")).count());

        // A new summary built after the old one has stopped shows the number, voltage and last
        // charge at once, with no clock advanced, so these values come from what the earlier
        // screen kept rather than from a new reply.
        controller.pause().stop();
        Activity again = Robolectric.buildActivity(CharacteristicActivity.class).setup().get();
        assertEquals("Battery number: SLPO12A000123", text(again, R.id.tvBatteryNo));
        assertEquals("Voltage: 52.50V", text(again, R.id.tvBatteryVol));
        assertEquals("Charge: 78%", text(again, R.id.tvBatteryQua));
    }

    /** The user opens the detail screen and comes back. */
    private static void visitDetail(ActivityController<CharacteristicActivity> summary) {
        // The summary is paused while the detail screen polls for 1.5 s and is then resumed, the
        // order Android follows when one screen covers another and is closed.
        summary.pause();
        Robolectric.buildActivity(DetailActivity.class).setup();
        idleFor(1500);
        summary.resume();
    }

    /**
     * A type 11 pack gets a single fixed frame request, its voltage is shown with one decimal
     * place, and the summary has no alarm-list entry.
     */
    @Test
    public void summaryType11ReadsFrameAndFollowsChanges() throws Exception {
        BatteryPack pack = framePack();
        ActivityController<CharacteristicActivity> controller = open(pack, CharacteristicActivity.class);
        Activity summary = controller.get();

        // The whole request is fixed, so it is compared in full rather than by prefix.
        assertEquals("DDA50300FFFD77", pack.requests.get(0));
        assertEquals("Battery number: SLPO-15N13A80094000", text(summary, R.id.tvBatteryNo));
        assertEquals("Capacity: 150AH", text(summary, R.id.tvBatteryStyle));
        assertEquals("Voltage: 52.5V", text(summary, R.id.tvBatteryVol));
        assertEquals("Charge: 64%", text(summary, R.id.tvBatteryQua));
        // GONE rather than INVISIBLE, so the alarm entry takes up no space for this family.
        assertEquals(View.GONE, summary.findViewById(R.id.llWarnInfo).getVisibility());

        pack.voltageCentivolts = 5310;
        // The pack sends one reply with a bad checksum, yet within 1.5 s the screen shows the new
        // 53.1 V, so a corrupted reply does not stop the polling.
        pack.badChecksums = 1;
        idleFor(1500);
        assertEquals("Voltage: 53.1V", text(summary, R.id.tvBatteryVol));

        visitDetail(controller);
        pack.chargePercent = 63;
        idleFor(1500);
        assertEquals("Charge: 63%", text(summary, R.id.tvBatteryQua));
    }

    /**
     * The language is switched after connecting but before the summary is built, so the screen has
     * to read Config when it is created; the order, contact and voltage lines all follow the
     * choice.
     */
    @Test
    public void summaryFollowsGermanChoice() throws Exception {
        connect(framePack());
        Config.setCurLanguage(Config.GERMAN_CHOICE);
        Activity summary = Robolectric.buildActivity(CharacteristicActivity.class).setup().get();
        idleFor(100);

        assertEquals("Batterie 1", text(summary, R.id.tvBatteryOrder));
        assertEquals("Kontakt: Serviceteam, service@pelvitix.example", text(summary, R.id.tvContactInfo));
        assertEquals("Spannung: 52.5V", text(summary, R.id.tvBatteryVol));
    }

    /**
     * While the link is up, each entry starts its screen; after the link drops, a toast appears,
     * the readings are blanked and the taps start nothing.
     */
    @Test
    public void summaryButtonsOpenScreensUntilLinkDrops() throws Exception {
        BatteryPack pack = crcPack();
        Activity summary = open(pack, CharacteristicActivity.class).get();

        summary.findViewById(R.id.llDetail).performClick();
        // startedScreen pops the intent, so the next check sees only the WarnMessageActivity
        // start.
        assertEquals(DetailActivity.class.getName(), startedScreen(summary));
        summary.findViewById(R.id.llWarnInfo).performClick();
        assertEquals(WarnMessageActivity.class.getName(), startedScreen(summary));

        pack.dropLink();
        idle();
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(summary, R.id.tvBatteryVol));
        assertEquals("", text(summary, R.id.tvBatteryNo));
        summary.findViewById(R.id.llDetail).performClick();
        summary.findViewById(R.id.llWarnInfo).performClick();
        // null means that neither tap after the drop queued an intent.
        assertEquals(null, startedScreen(summary));
    }

    /**
     * On the type 10 detail screen, positive values fill right-hand bars and negative ones
     * left-hand bars, and each set bit in the pack's warning fields shows one label.
     */
    @Test
    public void detailType10ShowsReadingsAndWarnings() throws Exception {
        BatteryPack pack = crcPack();
        Activity detail = open(pack, DetailActivity.class).get();

        assertTrue(pack.requests.get(pack.requests.size() - 1).startsWith("AA0300000023"));
        assertEquals(80, ((XCRoundProgressBar) detail.findViewById(R.id.xpbPercent)).getProgress());
        assertEquals("52.50V", barText(detail, R.id.pbVolProgress));
        // The voltage bar's progress is centivolts divided by 18 in integer arithmetic: 5250 / 18
        // = 291.
        assertEquals(5250 / 18, barProgress(detail, R.id.pbVolProgress));
        assertEquals("-25.00A", barText(detail, R.id.pbQuaProgressLeft));
        assertEquals(12, barProgress(detail, R.id.pbQuaProgressLeft));
        assertEquals("25.0℃", barText(detail, R.id.pbTempOneProgressRight));
        assertEquals("-5.5℃", barText(detail, R.id.pbTempTwoProgressLeft));
        assertEquals(11, barProgress(detail, R.id.pbTempTwoProgressLeft));
        assertEquals("31.0℃", barText(detail, R.id.pbTempThreeProgressRight));
        // The fourth sensor reads 0, and its right bar shows no text.
        assertEquals("", barText(detail, R.id.pbTempFourProgressRight));
        for (int id : new int[]{R.id.tvVolWarnInfo, R.id.tvQuaWarnInfo, R.id.tvTempOneWarnInfo, R.id.tvTempFourWarnInfo}) {
            assertEquals(false, shown(detail, id));
        }

        // Once the current turns positive it moves to the right bar as "12.50A" and the left bar's
        // text is cleared, so only one side holds a value at a time.
        pack.currentDeciamps = 125;
        pack.overVoltageBits = 0x00010000;
        pack.runWarnBits = 0x1000;
        // Bit 1 of highTempSensors and bit 3 of lowTempSensors light the labels of sensors two and
        // four, so bit n maps to sensor n + 1, and sensor one stays hidden.
        pack.highTempSensors = 0b0010;
        pack.lowTempSensors = 0b1000;
        idleFor(1000);
        assertEquals("12.50A", barText(detail, R.id.pbQuaProgressRight));
        assertEquals("", barText(detail, R.id.pbQuaProgressLeft));
        assertEquals("Over-voltage", text(detail, R.id.tvVolWarnInfo));
        assertTrue(shown(detail, R.id.tvVolWarnInfo));
        assertEquals("Short-circuit protection", text(detail, R.id.tvQuaWarnInfo));
        assertTrue(shown(detail, R.id.tvQuaWarnInfo));
        assertEquals("High temperature", text(detail, R.id.tvTempTwoWarnInfo));
        assertTrue(shown(detail, R.id.tvTempTwoWarnInfo));
        assertEquals("Low temperature", text(detail, R.id.tvTempFourWarnInfo));
        assertTrue(shown(detail, R.id.tvTempFourWarnInfo));
        assertEquals(false, shown(detail, R.id.tvTempOneWarnInfo));

        // Clearing over-voltage and setting under-voltage changes the text of the same label
        // instead of showing a second one.
        pack.overVoltageBits = 0;
        pack.underVoltageBits = 1;
        pack.runWarnBits = 0x0040;
        idleFor(1000);
        assertEquals("Under-voltage", text(detail, R.id.tvVolWarnInfo));
        assertEquals("Charge over-current protection", text(detail, R.id.tvQuaWarnInfo));
        assertTrue(shown(detail, R.id.tvQuaWarnInfo));

        // Each change of runWarnBits replaces the current label's text: 0x1000, 0x0040 and 0x0010
        // gave short-circuit, charge over-current and discharge over-current protection.
        pack.runWarnBits = 0x0010;
        idleFor(1000);
        assertEquals("Discharge over-current protection", text(detail, R.id.tvQuaWarnInfo));
        assertTrue(shown(detail, R.id.tvQuaWarnInfo));
    }

    /**
     * For type 11 every warning comes from the single protectionBits field, and only the two
     * reported sensors get rows.
     */
    @Test
    public void detailType11ShowsSensorsAndProtection() throws Exception {
        BatteryPack pack = framePack();
        // Set before the screen opens, so the first reply already carries 0x8000, which shows
        // over-voltage.
        pack.protectionBits = 0x8000;
        Activity detail = open(pack, DetailActivity.class).get();

        assertEquals("DDA50300FFFD77", pack.requests.get(pack.requests.size() - 1));
        assertEquals(64, ((XCRoundProgressBar) detail.findViewById(R.id.xpbPercent)).getProgress());
        assertEquals("52.5V", barText(detail, R.id.pbVolProgress));
        assertEquals("12.5A", barText(detail, R.id.pbQuaProgressRight));
        assertEquals("25.0℃", barText(detail, R.id.pbTempOneProgressRight));
        assertEquals("-5.5℃", barText(detail, R.id.pbTempTwoProgressLeft));
        assertTrue(shown(detail, R.id.llBatteryTempTwo));
        assertEquals(View.GONE, detail.findViewById(R.id.llBatteryTempThree).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.llBatteryTempFour).getVisibility());
        assertEquals("Over-voltage", text(detail, R.id.tvVolWarnInfo));
        assertTrue(shown(detail, R.id.tvVolWarnInfo));

        // Three bits set together raise three labels at once, and the current moves to the left
        // bar as "-12.5A", even though one reply in these 1.5 s has a bad checksum.
        pack.protectionBits = 0x4000 | 0x0020 | 0x0800;
        pack.currentDeciamps = -125;
        pack.badChecksums = 1;
        idleFor(1500);
        assertEquals("-12.5A", barText(detail, R.id.pbQuaProgressLeft));
        assertEquals("Under-voltage", text(detail, R.id.tvVolWarnInfo));
        assertEquals("Short-circuit protection", text(detail, R.id.tvQuaWarnInfo));
        assertTrue(shown(detail, R.id.tvQuaWarnInfo));
        assertEquals("High temperature", text(detail, R.id.tvTempOneWarnInfo));
        assertTrue(shown(detail, R.id.tvTempOneWarnInfo));

        // With neither earlier voltage bit set, the voltage label is hidden, while the current and
        // temperature labels change their text in place.
        pack.protectionBits = 0x0080 | 0x0400;
        idleFor(1000);
        assertEquals(false, shown(detail, R.id.tvVolWarnInfo));
        assertEquals("Charge over-current protection", text(detail, R.id.tvQuaWarnInfo));
        assertEquals("Low temperature", text(detail, R.id.tvTempOneWarnInfo));
        assertTrue(shown(detail, R.id.tvTempOneWarnInfo));
    }

    /**
     * A dropped link resets the ring and the bars to 0 and empties every bar label.
     */
    @Test
    public void detailDisconnectResetsBars() throws Exception {
        BatteryPack pack = crcPack();
        Activity detail = open(pack, DetailActivity.class).get();

        pack.dropLink();
        idle();
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((XCRoundProgressBar) detail.findViewById(R.id.xpbPercent)).getProgress());
        assertEquals(0, barProgress(detail, R.id.pbVolProgress));
        assertEquals("", barText(detail, R.id.pbVolProgress));
        assertEquals("", barText(detail, R.id.pbQuaProgressLeft));
        assertEquals(0, barProgress(detail, R.id.pbTempTwoProgressLeft));
        assertEquals("", barText(detail, R.id.pbTempOneProgressRight));
    }
}
