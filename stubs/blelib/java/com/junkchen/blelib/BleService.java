/*
 * Stand-in for the BleService of the com.junkchen.blelib Bluetooth library, which no registry
 * reached here serves: a small working replacement with only the members the app calls, doing the
 * work over Android's Bluetooth API. Scan results and link changes are broadcast; GATT callbacks
 * are handed on to the listeners.
 */
package com.junkchen.blelib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * initialize() must succeed before scanning, toggling Bluetooth or connecting, since those methods
 * use the adapter it stores. A scan clears the set of seen addresses, and its results are
 * broadcast only while mScanning is true. The same stop runnable ends the scan whether the
 * SCAN_PERIOD timer fires or scanLeDevice(false) is called. connect() closes any earlier GATT
 * before opening a new one. On connection, service discovery starts on its own. On disconnection,
 * the current GATT is cleared and closed. In both cases the broadcast is sent before the
 * connection listener is called.
 */
public class BleService extends Service {
    public static final String ACTION_BLUETOOTH_DEVICE = "com.junkchen.blelib.ACTION_BLUETOOTH_DEVICE";
    public static final String ACTION_GATT_CONNECTED = "com.junkchen.blelib.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.junkchen.blelib.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_SCAN_FINISHED = "com.junkchen.blelib.ACTION_SCAN_FINISHED";
    public static final long SCAN_PERIOD = 10000;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mScannedAddresses = new HashSet<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private boolean mScanning;

    private BleListener.OnDataAvailableListener mOnDataAvailableListener;
    private BleListener.OnConnectionStateChangeListener mOnConnectListener;
    private BleListener.OnServicesDiscoveredListener mOnServicesDiscoveredListener;
    private BleListener.OnReadRemoteRssiListener mOnReadRemoteRssiListener;
    private BleServiceCallback mBleServiceCallback;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /** Told of a scan's end, after the ACTION_SCAN_FINISHED broadcast. */
    public interface BleServiceCallback {
        void stopScan();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public boolean isEnableBluetooth() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean enableBluetooth(boolean enable) {
        return enable ? mBluetoothAdapter.enable() : mBluetoothAdapter.disable();
    }

    /** Scans for SCAN_PERIOD ms, broadcasting each device once, then ACTION_SCAN_FINISHED and the callback. */
    public void scanLeDevice(boolean enable) {
        if (enable && !mScanning) {
            mScannedAddresses.clear();
            mScanning = true;
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        } else if (!enable && mScanning) {
            mHandler.removeCallbacks(mStopScan);
            mStopScan.run();
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            sendBroadcast(new Intent(ACTION_SCAN_FINISHED));
            if (mBleServiceCallback != null) {
                mBleServiceCallback.stopScan();
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (mScanning && mScannedAddresses.add(device.getAddress())) {
                Intent intent = new Intent(ACTION_BLUETOOTH_DEVICE);
                intent.putExtra("name", device.getName());
                intent.putExtra("address", device.getAddress());
                sendBroadcast(intent);
            }
        }
    };

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /** The GATT of the current link, or null when there is none. */
    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public boolean writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] value) {
        if (mBluetoothGatt == null) {
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (gatt == mBluetoothGatt) {
                    mBluetoothGatt = null;
                }
                gatt.close();
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mOnServicesDiscoveredListener != null) {
                mOnServicesDiscoveredListener.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (mOnReadRemoteRssiListener != null) {
                mOnReadRemoteRssiListener.onReadRemoteRssi(gatt, rssi, status);
            }
        }
    };

    public void setOnDataAvailableListener(BleListener.OnDataAvailableListener listener) {
        mOnDataAvailableListener = listener;
    }

    public void setOnConnectListener(BleListener.OnConnectionStateChangeListener listener) {
        mOnConnectListener = listener;
    }

    public void setOnServicesDiscoveredListener(BleListener.OnServicesDiscoveredListener listener) {
        mOnServicesDiscoveredListener = listener;
    }

    public void setOnReadRemoteRssiListener(BleListener.OnReadRemoteRssiListener listener) {
        mOnReadRemoteRssiListener = listener;
    }

    public void setBleServiceCallback(BleServiceCallback callback) {
        mBleServiceCallback = callback;
    }
}
