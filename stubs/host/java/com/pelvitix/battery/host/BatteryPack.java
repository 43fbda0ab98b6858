/*
 * Stand-in for a battery pack, the device at the other end of the app's Bluetooth link. It plays
 * one pack on Robolectric's Bluetooth shadows: it advertises, accepts the GATT connection, offers
 * its family's service and answers each request written to it, after the write returns, from the
 * readings below. Test scope only; it is not part of the app.
 */
package com.pelvitix.battery.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BatteryPack {
    /** The largest notification a link carries; longer replies go out in several. */
    public static final int PACKET_SIZE = 20;

    public final String name;
    public final String address;

    // Readings the replies are computed from.
    public String number = "";
    public int capacityAh;
    public int voltageCentivolts;
    public int currentDeciamps;
    public int chargePercent;
    /** One entry a sensor, in tenths of a degree Celsius. */
    public int[] temperaturesDecidegrees = new int[0];
    /** CRC family: running-warning bits, over/under-voltage cell bits, sensors 1-4 too hot/cold as bits 0-3. */
    public int runWarnBits;
    public int overVoltageBits;
    public int underVoltageBits;
    public int highTempSensors;
    public int lowTempSensors;
    /** Frame family: protection bits. */
    public int protectionBits;
    /** Alarm records: year (two digits), month, day, hour, minute, second, style, more info; null
     * for a record the pack refuses to read. */
    public final List<int[]> alarms = new ArrayList<>();

    /** False while the pack is busy: requests are received but not answered. */
    public boolean answering = true;
    /** How long the pack takes to answer a request. */
    public long replyDelayMillis;
    /** How many of the next frames go out with a wrong checksum. */
    public int badChecksums;
    /** Every request the pack received, as hex. */
    public final List<String> requests = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final BluetoothGattService service;
    private final Map<Integer, Integer> holdingRegisters = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /**
     * frameFamily: the frame family's service (FF00) rather than the CRC family's (FFF0). Either
     * answers both formats: the alarm log is read in the CRC format from every type.
     */
    public BatteryPack(String name, String address, boolean frameFamily) {
        this.name = name;
        this.address = address;
        String base = frameFamily ? "0000ff0%d-0000-1000-8000-00805f9b34fb" : "0000fff%d-0000-1000-8000-00805f9b34fb";
        service = new BluetoothGattService(UUID.fromString(String.format(base, 0)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(String.format(base, 1)),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(String.format(base, 2)),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Reports this pack to every running LE scan of the app. */
    public void advertise() {
        byte[] nameBytes = name.getBytes();
        byte[] adv = new byte[nameBytes.length + 2];
        adv[0] = (byte) (nameBytes.length + 1);
        adv[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, adv, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Drops the link, as a pack going out of range does. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] request = c.getValue().clone();
                handler.postDelayed(() -> answer(request), replyDelayMillis);
            }
        });
        handler.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    private void answer(byte[] request) {
        String hex = hex(request);
        requests.add(hex);
        if (!answering) {
            return;
        }
        byte[] reply = hex.startsWith("DD") ? answerFrame(hex) : answerCrc(request);
        for (int i = 0; reply != null && i < reply.length; i += PACKET_SIZE) {
            byte[] packet = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + PACKET_SIZE));
            handler.post(() -> {
                if (isConnected()) {
                    notifyCharacteristic.setValue(packet);
                    app.onCharacteristicChanged(gatt, notifyCharacteristic);
                }
            });
        }
    }

    // ---- frame family: DD A5 03 00 FF FD 77 asks for the basic information frame ----

    private byte[] answerFrame(String request) {
        if (!request.equals("DDA50300FFFD77")) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        put16(data, voltageCentivolts);
        put16(data, currentDeciamps * 10);
        put16(data, capacityAh * 100 * chargePercent / 100); // remaining capacity
        put16(data, capacityAh * 100);
        put16(data, 0); // cycles
        put16(data, 0); // production date
        put16(data, 0); // balance state
        put16(data, 0); // balance state, high
        put16(data, protectionBits);
        data.write(0x10); // software version
        data.write(chargePercent);
        data.write(0x03); // MOS state
        data.write(16); // cell count
        data.write(temperaturesDecidegrees.length);
        for (int t : temperaturesDecidegrees) {
            put16(data, t + 2731);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xDD);
        frame.write(0x03);
        frame.write(0x00);
        frame.write(data.size());
        frame.write(data.toByteArray(), 0, data.size());
        int sum = 0;
        byte[] bytes = frame.toByteArray();
        for (int i = 2; i < bytes.length; i++) {
            sum += bytes[i] & 0xFF;
        }
        if (badChecksums > 0) {
            badChecksums--;
            sum++;
        }
        put16(frame, -sum);
        frame.write(0x77);
        return frame.toByteArray();
    }

    // ---- CRC family: AA <function> <address> <count> <CRC-16/MODBUS, low byte first> ----

    private byte[] answerCrc(byte[] request) {
        int n = request.length;
        if (n < 8 || (request[0] & 0xFF) != 0xAA || crc(request, n - 2) != ((request[n - 2] & 0xFF) | (request[n - 1] & 0xFF) << 8)) {
            return null;
        }
        int function = request[1] & 0xFF;
        int address = (request[2] & 0xFF) << 8 | request[3] & 0xFF;
        int count = (request[4] & 0xFF) << 8 | request[5] & 0xFF;
        boolean refused = function == 0x04 && address > 10000 && (address - 10001) / 5 < alarms.size()
                && alarms.get((address - 10001) / 5) == null;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0xAA);
        reply.write(refused ? function | 0x80 : function);
        if (refused) {
            reply.write(0x02); // illegal data address
        } else if (function == 0x10) {
            for (int i = 0; i < count; i++) {
                holdingRegisters.put(address + i, (request[7 + 2 * i] & 0xFF) << 8 | request[8 + 2 * i] & 0xFF);
            }
            reply.write(request, 2, 4);
        } else if (function == 0x03 || function == 0x04) {
            Map<Integer, Integer> registers = function == 0x03 ? readRegisters() : alarmRegisters();
            reply.write(count * 2);
            for (int i = 0; i < count; i++) {
                Integer value = registers.get(address + i);
                put16(reply, value == null ? 0 : value);
            }
        } else {
            return null;
        }
        byte[] bytes = reply.toByteArray();
        int crc = crc(bytes, bytes.length);
        reply.write(crc & 0xFF);
        reply.write(crc >> 8);
        return reply.toByteArray();
    }

    private Map<Integer, Integer> readRegisters() {
        Map<Integer, Integer> r = new HashMap<>(holdingRegisters);
        r.put(1, runWarnBits);
        r.put(3, voltageCentivolts);
        r.put(4, currentDeciamps);
        r.put(5, chargePercent);
        for (int i = 0; i < 4 && i < temperaturesDecidegrees.length; i++) {
            r.put(25 + i, temperaturesDecidegrees[i]);
        }
        r.put(29, overVoltageBits >>> 16);
        r.put(30, overVoltageBits & 0xFFFF);
        r.put(31, underVoltageBits >>> 16);
        r.put(32, underVoltageBits & 0xFFFF);
        r.put(33, sensorDigits(highTempSensors));
        r.put(34, sensorDigits(lowTempSensors));
        byte[] ascii = number.getBytes();
        for (int i = 0; i < ascii.length; i += 2) {
            r.put(8000 + i / 2, (ascii[i] & 0xFF) << 8 | (i + 1 < ascii.length ? ascii[i + 1] & 0xFF : 0));
        }
        r.put(5006, capacityAh * 10);
        return r;
    }

    private Map<Integer, Integer> alarmRegisters() {
        Map<Integer, Integer> r = new HashMap<>();
        r.put(10000, alarms.size());
        for (int i = 0; i < alarms.size(); i++) {
            int[] a = alarms.get(i);
            if (a == null) {
                continue;
            }
            int base = 10001 + 5 * i;
            r.put(base, a[0] << 8 | a[1]);
            r.put(base + 1, a[2] << 8 | a[3]);
            r.put(base + 2, a[4] << 8 | a[5]);
            r.put(base + 3, a[6]);
            r.put(base + 4, a[7]);
        }
        return r;
    }

    /** One hex digit a sensor, sensor 1 first: bit 0 set gives 0x1000. */
    private static int sensorDigits(int sensors) {
        int digits = 0;
        for (int i = 0; i < 4; i++) {
            if ((sensors >> i & 1) != 0) {
                digits |= 1 << (12 - 4 * i);
            }
        }
        return digits;
    }

    private static void put16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8 & 0xFF);
        out.write(value & 0xFF);
    }

    /** CRC-16/MODBUS of the first length bytes. */
    private static int crc(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
