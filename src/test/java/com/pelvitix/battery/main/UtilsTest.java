/*
 * Unit tests for the static helpers in Config, NumUtils, BinaryUtils and UUIDHelper, run under
 * Robolectric, with Config reading and writing its settings and log files under SET_PATH. Each
 * test feeds literal inputs and checks exact outputs, so the tests double as worked examples of
 * the conversions: hex to padded binary, signed and offset values, checksums, and the mapping from
 * device name to type, capacity and service UUID. The file tests delete their file first, so they
 * do not depend on earlier runs.
 */
package com.pelvitix.battery.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitix.battery.main.utils.BinaryUtils;
import com.pelvitix.battery.main.utils.Config;
import com.pelvitix.battery.main.utils.NumUtils;
import com.pelvitix.battery.main.utils.UUIDHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The two service UUIDs the name tests expect, FFF0 for one group of names and FF00 for the
     * other.
     */
    private static final UUID FFF0 = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID FF00 = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Config.SET_PATH + name).toPath()), StandardCharsets.UTF_8);
    }

    private static void write(String name, String text) throws Exception {
        Files.write(new File(Config.SET_PATH + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void settingsFileIsMadeOnceAndReadWithFallback() throws Exception {
        // With no settings file, getWarnStyle falls back to WARN_STYLE_COMMON.
        new File(Config.SET_PATH + Config.SET_FILE_NAME).delete();
        assertEquals(Config.WARN_STYLE_COMMON, Config.getWarnStyle());

        Config.create();
        assertEquals("WarnStyle=0", read(Config.SET_FILE_NAME));
        // create does not overwrite an existing file: after this edit, create leaves
        // "WarnStyle=1", and the style becomes WARN_STYLE_MANAGER.
        write(Config.SET_FILE_NAME, "WarnStyle=1");
        Config.create();
        assertEquals(Config.WARN_STYLE_MANAGER, Config.getWarnStyle());

        // The file is read again on each call, and a value that is not a number, or a line with a
        // second "=", falls back to WARN_STYLE_COMMON.
        write(Config.SET_FILE_NAME, "WarnStyle=x");
        assertEquals(Config.WARN_STYLE_COMMON, Config.getWarnStyle());
        write(Config.SET_FILE_NAME, "WarnStyle=1=2");
        assertEquals(Config.WARN_STYLE_COMMON, Config.getWarnStyle());
    }

    @Test
    public void logIsMadeAndEachLineWritten() throws Exception {
        new File(Config.SET_PATH + Config.LOG_FILE).delete();
        Config.createLog();
        assertEquals("", read(Config.LOG_FILE));

        // writeLog appends each string as given, with no separator, so "first;" and "second;" join
        // into one line.
        Config.writeLog("first;");
        Config.writeLog("second;");
        assertEquals("first;second;", read(Config.LOG_FILE));
    }

    @Test
    public void crcIsModbusLowByteFirstAndFrameChecksumIsTwosComplement() {
        // Spaces between byte pairs are ignored, while an odd-length string such as "AA1" gives
        // "0000".
        assertEquals("125F", NumUtils.getCRC("AA1023280003"));
        assertEquals("125F", NumUtils.getCRC("AA 10 23 28 00 03"));
        assertEquals("0000", NumUtils.getCRC("AA1"));
        // CRC-16/MODBUS of "123456789" is 0x4B37
        assertEquals("374B", NumUtils.getCRC("123456789".getBytes(StandardCharsets.US_ASCII)));
        // 0x01 + 0x02 = 3, and 0x10000 - 3 = 0xFFFD.
        assertEquals("FFFD", NumUtils.countCheckOut("0102"));
    }

    @Test
    public void hexBinaryAndSignedConversions() {
        // The output is padded with zeros on the left to 16 characters, so "1" becomes fifteen
        // zeros and a one.
        assertEquals("0000000000000001", NumUtils.hexToBinaryString("1"));
        assertEquals("1000000000000101", NumUtils.hexToBinaryString("8005"));
        // Read as a signed 16-bit number, FF9C is -100 and 04E2 is 1250, which match the expected
        // -1.0 and 12.5.
        assertEquals(-1.0, NumUtils.countEle("FF9C"), 0);
        assertEquals(12.5, NumUtils.countEle("04E2"), 0);
        // 0x0BA5 is 2981 and 0x0A74 is 2676; each result is the value minus 2731.
        assertEquals(250, NumUtils.countTemp("0BA5"));
        assertEquals(-55, NumUtils.countTemp("0A74"));
        assertArrayEquals(new byte[]{(byte) 0xDD, (byte) 0xA5, 0x03}, NumUtils.hexStringToByte("DDA503"));
        assertEquals("DDA503", NumUtils.bytesToHexString(new byte[]{(byte) 0xDD, (byte) 0xA5, 0x03}));
        // "5" is padded to two hex digits, and 10001 in decimal is 0x2711.
        assertEquals("05", NumUtils.twoIntStringToHex("5"));
        assertEquals("2711", NumUtils.intStringToHex("10001"));
        assertEquals("SLPO", NumUtils.convertHexToAscIIString("534C504F"));
        assertTrue(NumUtils.isAllZero("00000000"));
        assertFalse(NumUtils.isAllZero("00000100"));
    }

    @Test
    public void binaryFlagsReadFromTheLeft() {
        // Bit Bn is the character at index n counted from the left, so this string has B1B0 = "01"
        // = 1, B3B2 = "10" = 2 and B11B10 = "10" = 2.
        String bits = "0110" + "1000" + "0110" + "0000";
        assertEquals(1, BinaryUtils.getB1B0(bits));
        assertEquals(2, BinaryUtils.getB3B2(bits));
        assertEquals(2, BinaryUtils.getB11B10(bits));
        assertEquals(0, BinaryUtils.getB9B8("0000000000000000"));
        // Ones from index 4 onward leave isNoVolWarnInfo true, while the 0110 at the start of bits
        // makes it false.
        assertFalse(BinaryUtils.isNoVolWarnInfo(bits));
        assertTrue(BinaryUtils.isNoVolWarnInfo("0000111111111111"));
        assertTrue(BinaryUtils.isVolWarnExceed(bits));
        assertTrue(BinaryUtils.isVolWarnLess(bits));
        // This pattern has the same B1B0 of 1 as bits but gives false, so isVolWarnExceed does not
        // rest on B1B0 alone.
        assertFalse(BinaryUtils.isVolWarnExceed("0101000000000000"));
        assertTrue(BinaryUtils.isTempHighWarn(bits));
        assertFalse(BinaryUtils.isTempLowWarn(bits));
        assertFalse(BinaryUtils.isQuaChargeProtect(bits));
        assertTrue(BinaryUtils.isQuaDischargeProtect(bits));
        assertTrue(BinaryUtils.isQuaShortCircuitProtect(bits));
    }

    private static void assertType(int type, String capacity, UUID service) {
        assertEquals(type, UUIDHelper.getTypeDevice());
        assertEquals(capacity, UUIDHelper.getDeviceCapacity());
        assertEquals(service, UUIDHelper.getServiceUUID());
    }

    @Test
    public void namesSelectTypeCapacityAndUuids() {
        // setNewType works from the whole advertised name; these three names all give TYPE_GUANJUN
        // and FFF0, and a name with no recognised capacity, such as "SLPO-XYZ", falls back to
        // 100AH.
        UUIDHelper.setNewType("SLPO1023A001");
        assertType(UUIDHelper.TYPE_GUANJUN, "100AH", FFF0);
        assertEquals(UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"), UUIDHelper.getServiceWriteUUID());
        assertEquals(UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB"), UUIDHelper.getServiceNotificationUUID());
        UUIDHelper.setNewType("SLPO-12A00001");
        assertType(UUIDHelper.TYPE_GUANJUN, "120AH", FFF0);
        UUIDHelper.setNewType("SLPO-XYZ");
        assertType(UUIDHelper.TYPE_GUANJUN, "100AH", FFF0);
        // Names in the other group give TYPE_FEIGUANJUN with FF00 and its own write and
        // notification UUIDs; "SLPOAB1" falls back to 100AH and keeps its name as given.
        UUIDHelper.setNewType("SLPO-15N13A80094000");
        assertType(UUIDHelper.TYPE_FEIGUANJUN, "150AH", FF00);
        assertEquals(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"), UUIDHelper.getServiceWriteUUID());
        assertEquals(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"), UUIDHelper.getServiceNotificationUUID());
        UUIDHelper.setNewType("SLPO20N1");
        assertType(UUIDHelper.TYPE_FEIGUANJUN, "200AH", FF00);
        UUIDHelper.setNewType("SLPO05N1");
        assertType(UUIDHelper.TYPE_FEIGUANJUN, "50AH", FF00);
        UUIDHelper.setNewType("SLPOAB1");
        assertType(UUIDHelper.TYPE_FEIGUANJUN, "100AH", FF00);
        assertEquals("SLPOAB1", UUIDHelper.getDeviceName());

        // setDeviceType maps the shorter scan names to TYPE_SLPO10N or TYPE_SLPO10; of these four,
        // only "SLPO105" gets FFF0.
        UUIDHelper.setDeviceType("SLPO15N3");
        assertType(UUIDHelper.TYPE_SLPO10N, "150AH", FF00);
        UUIDHelper.setDeviceType("SLPO20H7");
        assertType(UUIDHelper.TYPE_SLPO10N, "200AH", FF00);
        UUIDHelper.setDeviceType("SLPO30N1");
        assertType(UUIDHelper.TYPE_SLPO10N, "300AH", FF00);
        UUIDHelper.setDeviceType("SLPO105");
        assertType(UUIDHelper.TYPE_SLPO10, "100AH", FFF0);
    }
}
