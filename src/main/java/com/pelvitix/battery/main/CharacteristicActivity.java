/*
 * Polls a Bluetooth LE battery through BleService writes and notifications and shows its number,
 * capacity, voltage and charge in English or German. UUIDHelper.getTypeDevice() picks one of two
 * protocols. Types TYPE_SLPO10N and TYPE_FEIGUANJUN repeat one fixed request until a frame ending
 * in "77" passes NumUtils.countCheckOut. Other types first resend a time-setting command until the
 * device echoes a fixed reply, then poll numbered commands whose replies end in a CRC. Timing runs
 * through mHandler messages on the main thread, and the command field tells the notification
 * callback which buffer and parser the next chunk belongs to.
 */
package com.pelvitix.battery.main;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.junkchen.blelib.BleListener;
import com.junkchen.blelib.BleService;
import com.pelvitix.battery.main.utils.Config;
import com.pelvitix.battery.main.utils.NumUtils;
import com.pelvitix.battery.main.utils.TimeUtils;
import com.pelvitix.battery.main.utils.UUIDHelper;

public class CharacteristicActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set once a reply to command one passes its CRC. Together with readBatteryStyle it makes the
     * one-second poll send command three instead of command one. onPause resets both flags for
     * TYPE_SLPO10 and TYPE_GUANJUN.
     */
    private boolean readBatteryNo = false;
    /**
     * Set once a reply to command two passes its CRC; see readBatteryNo.
     */
    private boolean readBatteryStyle = false;
    /**
     * Handler what codes; each branch of mHandler matches one of them.
     */
    public static final int MSG_BEGIN_SEND_COMMAND = 0;
    public static final int MSG_REFRESH_UI = 1;
    public static final int MSG_DISCONNECT = 2;
    public static final int MSG_CORRECT_TIME = 3;
    public static final int MSG_SEND_JIABAIDA_START = 4;

    /**
     * Values stored in command so onCharacteristicChanged knows which request is outstanding:
     * COMMAND_JIABAIDA_START routes chunks to jiaBaiDaSb and the rest go to sb.
     */
    public static final int COMMAND_ZERO = 0;
    public static final int COMMAND_ONE = 1;
    public static final int COMMAND_TWO = 2;
    public static final int COMMAND_THREE = 3;
    public static final int COMMAND_JIABAIDA_START = 4;

    /**
     * Stays -1 until the first request. Every send method overwrites it before writing, so
     * incoming chunks are always matched against the latest request.
     */
    private int command = -1;
    /**
     * Last parsed values as strings. For the CRC protocol they hold bare decimal numbers, and the
     * unit and decimal point are added when shown or saved. parserJiaBaiDaData stores them with
     * units already attached. They start empty, so an early refresh shows empty or unit-only text.
     */
    private String batteryNo = "";
    private String batteryStyle = "";
    private String batteryVol = "";
    private String batteryQua = "";
    /**
     * Holds the last shown values so setSaveValue can display them before fresh replies arrive. It
     * is written only through mEditor with synchronous commit().
     */
    private SharedPreferences mPreference;
    private SharedPreferences.Editor mEditor;

    /**
     * Hex text of reply chunks for the CRC protocol. Each send method replaces it, so bytes from
     * an earlier reply never prefix the next one.
     */
    private StringBuilder sb;
    private StringBuilder jiaBaiDaSb;//嘉百达的蓝牙数据是自定义的，需要单独解析
    /**
     * Becomes true when the device echoes the expected time-setting reply. It ends the
     * MSG_CORRECT_TIME loop, and in onResume it decides which loop to restart.
     */
    private boolean hasCorrectTime = false;

    private TextView tvBatteryNo;
    private TextView tvBatteryStyle;
    private TextView tvBatteryVol;
    private TextView tvBatteryQua;

    private TextView tvBatteryOrder;
    private TextView tvDetail;
    private TextView tvWarnInfo;

    private TextView tvCompanyName;
    private TextView tvCompanyNet;
    private TextView tvContactInfo;
    private TextView tvContactInfo1;

    private RelativeLayout llDetail;
    private RelativeLayout llWarnInfo;
    private View viewSeprate;

    /**
     * Starts true and is only ever set to false: by a disconnect callback, or when onResume finds
     * no GATT. While false the retry loops stop rescheduling and the detail and alarm screens are
     * refused.
     */
    private boolean isConnect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_characteristic);
        mPreference = getSharedPreferences(Config.SHARE_PREFERENCE, MODE_PRIVATE);
        mEditor = mPreference.edit();
        // Views are bound before init registers BLE callbacks, because any callback can lead to a
        // label refresh.
        initView();
        init();

        // The two custom-frame types start the repeated request after 50 ms and need jiaBaiDaSb
        // before any chunk arrives. Every other type starts the time-setting loop at once.
        if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10N || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_FEIGUANJUN) {
            jiaBaiDaSb = new StringBuilder();
            mHandler.sendEmptyMessageDelayed(MSG_SEND_JIABAIDA_START, 50);
        } else {
            mHandler.sendEmptyMessage(MSG_CORRECT_TIME);
        }

    }

    private void initView() {
        tvBatteryNo = findViewById(R.id.tvBatteryNo);
        tvBatteryStyle = findViewById(R.id.tvBatteryStyle);
        tvBatteryVol = findViewById(R.id.tvBatteryVol);
        tvBatteryQua = findViewById(R.id.tvBatteryQua);
        llDetail = findViewById(R.id.llDetail);
        llWarnInfo = findViewById(R.id.llWarnInfo);
        viewSeprate = findViewById(R.id.viewSeprate);
        llDetail.setOnClickListener(this);
        llWarnInfo.setOnClickListener(this);

        //类型1和11的设备不显示报警信息
        if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10N || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_FEIGUANJUN) {
            viewSeprate.setVisibility(View.GONE);
            llWarnInfo.setVisibility(View.GONE);
        }

        tvBatteryOrder = findViewById(R.id.tvBatteryOrder);
        tvDetail = findViewById(R.id.tvDetail);
        tvWarnInfo = findViewById(R.id.tvWarnInfo);

        // The company labels are looked up inside the R.id.companyInfo view rather than the whole
        // layout.
        tvCompanyName = findViewById(R.id.companyInfo).findViewById(R.id.tvCompanyName);
        tvCompanyNet = findViewById(R.id.companyInfo).findViewById(R.id.tvCompanyNet);
        tvContactInfo = findViewById(R.id.companyInfo).findViewById(R.id.tvContactInfo);
        tvContactInfo1 = findViewById(R.id.companyInfo).findViewById(R.id.tvContactInfo1);

        loadText();

    }

    /**
     * Fills static captions for the two supported languages. Any other Config.getCurLanguage()
     * value leaves the layout's own text. The contact lines are format strings filled with other
     * string resources.
     */
    private void loadText() {
        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvBatteryNo.setText(getString(R.string.battery_no_text));
            tvBatteryStyle.setText(getString(R.string.battery_style_text));
            tvBatteryVol.setText(getString(R.string.battery_vol_text));
            tvBatteryQua.setText(getString(R.string.battery_qua_text));
            tvBatteryOrder.setText(getString(R.string.battery_one));
            tvDetail.setText(getString(R.string.button_detail_text));
            tvWarnInfo.setText(getString(R.string.button_warn_info));

            tvCompanyName.setText(getString(R.string.company_name));
            tvCompanyNet.setText(getString(R.string.company_net));
            tvContactInfo.setText(getString(R.string.contact_info, getString(R.string.contact_person_name), getString(R.string.contact_person_email)));
            tvContactInfo1.setText(getString(R.string.contact_info_1, getString(R.string.contact_person_phone)));

        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
            tvBatteryNo.setText(getString(R.string.battery_no_text_ger));
            tvBatteryStyle.setText(getString(R.string.battery_style_text_ger));
            tvBatteryVol.setText(getString(R.string.battery_vol_text_ger));
            tvBatteryQua.setText(getString(R.string.battery_qua_text_ger));
            tvBatteryOrder.setText(getString(R.string.battery_one_ger));
            tvDetail.setText(getString(R.string.button_detail_text_ger));
            tvWarnInfo.setText(getString(R.string.button_warn_info_ger));

            tvCompanyName.setText(getString(R.string.company_name_ger));
            tvCompanyNet.setText(getString(R.string.company_net_ger));
            tvContactInfo.setText(getString(R.string.contact_info_ger, getString(R.string.contact_person_name_ger), getString(R.string.contact_person_email_ger)));
            tvContactInfo1.setText(getString(R.string.contact_info_1_ger, getString(R.string.contact_person_phone_ger)));

        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so every branch may touch views. Parsed results reach the labels only through
     * MSG_REFRESH_UI.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Time-setting loop: resend every 500 ms until parserResult sees the expected reply
            // and sets hasCorrectTime. A message still queued after that does nothing and is not
            // rescheduled.
            if (msg.what == MSG_CORRECT_TIME) {
                if (!hasCorrectTime) {
                    sendCommandCorrectTime("");
                    if (isConnect) {
                        mHandler.sendEmptyMessageDelayed(MSG_CORRECT_TIME, 500);
                    }
                }
            } else if (msg.what == MSG_BEGIN_SEND_COMMAND) {
                // One-second poll. Until both number and style are read, it restarts at command
                // one, and the reply chain in the callback moves on to two and three. After that
                // only command three, which fills batteryVol and batteryQua, is repeated.
                if (readBatteryNo && readBatteryStyle) {
                    sendCommandThree("");
                } else {
                    sendCommandOne("");
                }

                if (isConnect) {
                    mHandler.sendEmptyMessageDelayed(MSG_BEGIN_SEND_COMMAND, 1000);
                }
            } else if (msg.what == MSG_REFRESH_UI) {
                // Any exception while filling the labels is printed and skipped, so the handler
                // keeps running.
                try {
                    if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10N || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_FEIGUANJUN) {
                        refreshUIBaiJiaDa();
                    } else {
                        refreshUI();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == MSG_DISCONNECT) {
                Log.d("batterylog", "msg disconnect");
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(CharacteristicActivity.this, getString(R.string.devices_disconnected), Toast.LENGTH_SHORT).show();
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    Toast.makeText(CharacteristicActivity.this, getString(R.string.devices_disconnected_ger), Toast.LENGTH_SHORT).show();
                }

                // Only the command poll is cancelled here; the time-setting loop stops on its own
                // because isConnect is already false. The labels are cleared entirely, captions
                // included, and both rows stop responding to clicks.
                mHandler.removeMessages(MSG_BEGIN_SEND_COMMAND);

                tvBatteryNo.setText("");
                tvBatteryVol.setText("");
                tvBatteryStyle.setText("");
                tvBatteryQua.setText("");
                llDetail.setOnClickListener(null);
                llWarnInfo.setOnClickListener(null);
            } else if (msg.what == MSG_SEND_JIABAIDA_START) {
                // Repeats the custom request every 200 ms until a valid frame arrives, when the
                // callback removes this message. refreshUIBaiJiaDa then queues the next round.
                sendJiaBaiDaStartCommand();
                mHandler.sendEmptyMessageDelayed(MSG_SEND_JIABAIDA_START, 200);
            }

        }
    };

    /**
     * Hands this activity's data and connection listeners to the BleService kept by ServiceKeeper.
     * With no service it returns without registering anything, and each send method then writes
     * nothing.
     */
    private void init() {
        mBleService = ServiceKeeper.getBleService();
        if (mBleService == null) {
            return;
        }
        mBleService.setOnDataAvailableListener(new BleListener.OnDataAvailableListener() {

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Each notification is turned into hex text and appended, since one reply can
                // arrive across several notifications.
                byte[] value = characteristic.getValue();
                Log.d("batterylog", "return data " + NumUtils.bytesToHexString(value));

                if (command == COMMAND_JIABAIDA_START) {
                    jiaBaiDaSb.append(NumUtils.bytesToHexString(value));
                    String rawresult = jiaBaiDaSb.toString();

                    // A frame is complete only when the buffer ends in the "77" marker and its
                    // checksum matches. If "77" ends a chunk but the check fails, the buffer is
                    // kept and later chunks are appended to it. jiaBaiDaSb is cleared after a
                    // frame passes and by each resend of the request.
                    if (rawresult.endsWith("77")) {
                        // Example: for a 20-char buffer, chars 0..4 are skipped as header, chars
                        // 4..14 are the checked data, chars 14..18 are the received check value
                        // and the last two are the "77" marker.
                        String validData = rawresult.substring(4, rawresult.length() - 6);
                        String checkCodeStr = rawresult.substring(rawresult.length() - 6, rawresult.length() - 2);
                        String countCheckCode = NumUtils.countCheckOut(validData);
                        if (countCheckCode.equalsIgnoreCase(checkCodeStr)) {
                            Log.d("batterylog", "get data");
                            mHandler.removeMessages(MSG_SEND_JIABAIDA_START);
                            // The whole buffer, header included, is parsed, so parserJiaBaiDaData
                            // offsets count from its first char.
                            parserJiaBaiDaData(jiaBaiDaSb.toString());
                            jiaBaiDaSb = new StringBuilder();
                        }
                    }
                } else {
                    sb.append(NumUtils.bytesToHexString(value));
                    String rawresult = sb.toString();

                    // A buffer of 4 chars or fewer holds no payload to check. Each new chunk
                    // retries the split, so a reply is accepted at the first length where its last
                    // 4 chars equal NumUtils.getCRC of the rest.
                    if (rawresult.length() > 4) {
                        String payload = rawresult.substring(0, rawresult.length() - 4);
                        String receivedCrc = rawresult.substring(rawresult.length() - 4, rawresult.length());
                        String crc = NumUtils.getCRC(payload);

                        if (crc.equalsIgnoreCase(receivedCrc)) {
                            Log.d("batterylog", "whole data payload is " + payload);
                            Log.d("batterylog", "received crc is " + receivedCrc);
                            Log.d("batterylog", "receive result is " + rawresult);

                            // rawresult still includes the CRC, so parserResult offsets count from
                            // the reply's first char.
                            parserResult(rawresult, command);

                            // Chains the reads: a valid reply to one sends two at once, and a
                            // reply to two sends three. Replies to zero and three send nothing
                            // here.
                            if (command == COMMAND_ONE) {
                                readBatteryNo = true;
                                sendCommandTwo("");
                            } else if (command == COMMAND_TWO) {
                                readBatteryStyle = true;
                                sendCommandThree("");
                            }
                        }
                    }
                }
            }

            // Empty callbacks; in this activity only notifications carry data.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            }
        });
        mBleService.setOnConnectListener(new BleListener.OnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Other states are ignored.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("batterylog", "Characteristic ble disconnect~");
                    // Stops the retry loops that test isConnect. The view reset runs on the
                    // handler through stopAndClear.
                    isConnect = false;
                    stopAndClear();
                }

            }
        });
    }

    /**
     * Starts a fresh custom-frame request with COMMAND_JIABAIDA_START so the callback uses the
     * frame check instead of the CRC check.
     */
    private void sendJiaBaiDaStartCommand() {
        command = COMMAND_JIABAIDA_START;
        // Replies to this request go to jiaBaiDaSb, so a frame that failed its check is dropped.
        sb = new StringBuilder();
        jiaBaiDaSb = new StringBuilder();

        // Sent as it stands; unlike the other send methods, no CRC is appended.
        String rawCommand = "DDA50300FFFD77";

        Log.d("batterylog", "CharacteristicActivity send cmd " + rawCommand);
        if (mBleService != null) {
            mBleService.writeCharacteristic(UUIDHelper.getServiceUUID().toString(), UUIDHelper.getServiceWriteUUID().toString(), NumUtils.hexStringToByte(rawCommand));
        }
    }

    /**
     * Sends the time-setting command with COMMAND_ZERO, so the callback compares the reply with
     * the expected echo. An empty argument builds the default command from the current time; any
     * other hex string is sent instead, with its CRC added.
     */
    private void sendCommandCorrectTime(String what) {
        String cmd = "";
        command = COMMAND_ZERO;
        sb = new StringBuilder();

        String correctTime = TimeUtils.getCurrentTime();

        StringBuilder sb1 = new StringBuilder();
        // Takes TimeUtils.getCurrentTime() two chars at a time and appends each pair converted by
        // NumUtils.twoIntStringToHex. A 12-char time string gives six pairs. The last char of an
        // odd-length string is skipped because i stops before length - 1.
        for (int i = 0; i < correctTime.length() - 1; i = i + 2) {
            String one = correctTime.substring(i, i + 2);
            sb1.append(NumUtils.twoIntStringToHex(one));
        }

        if (what.equals("")) {
            cmd = "AA102328000306" + sb1.toString();
        } else {
            cmd = what;
        }

        // The CRC is computed over the command's hex text and sent after it, the same layout the
        // callback expects on replies.
        String crc = NumUtils.getCRC(cmd);

        Log.d("batterylog", "send correct time cmd " + cmd + crc);
        if (mBleService != null) {
            mBleService.writeCharacteristic(UUIDHelper.getServiceUUID().toString(), UUIDHelper.getServiceWriteUUID().toString(), NumUtils.hexStringToByte(cmd + crc));
        }
    }

    /**
     * Requests the data that parserResult decodes as batteryNo and resets sb so the reply is
     * assembled from scratch. The what argument works as in sendCommandCorrectTime, and the
     * callers here pass an empty string.
     */
    private void sendCommandOne(String what) {
        String cmd = "";
        command = COMMAND_ONE;
        sb = new StringBuilder();

        if (what.equals("")) {
            cmd = "AA031F400008";
        } else {
            cmd = what;
        }

        String crc = NumUtils.getCRC(cmd);

        Log.d("batterylog", "send command " + cmd + crc);
        if (mBleService != null) {
            mBleService.writeCharacteristic(UUIDHelper.getServiceUUID().toString(), UUIDHelper.getServiceWriteUUID().toString(), NumUtils.hexStringToByte(cmd + crc));
        }
    }

    /**
     * Second read of the chain; its reply supplies batteryStyle.
     */
    private void sendCommandTwo(String what) {
        String cmd = "";
        command = COMMAND_TWO;
        sb = new StringBuilder();

        if (what.equals("")) {
            cmd = "AA031388000C";
        } else {
            cmd = what;
        }

        String crc = NumUtils.getCRC(cmd);

        Log.d("batterylog", "send command " + cmd + crc);
        if (mBleService != null) {
            mBleService.writeCharacteristic(UUIDHelper.getServiceUUID().toString(), UUIDHelper.getServiceWriteUUID().toString(), NumUtils.hexStringToByte(cmd + crc));
        }
    }

    /**
     * Third read; its reply supplies batteryVol and batteryQua.
     */
    private void sendCommandThree(String what) {
        String cmd = "";
        command = COMMAND_THREE;
        sb = new StringBuilder();

        if (what.equals("")) {
            cmd = "AA0300000023";
        } else {
            cmd = what;
        }

        String crc = NumUtils.getCRC(cmd);

        Log.d("batterylog", "send command " + cmd + crc);
        if (mBleService != null) {
            mBleService.writeCharacteristic(UUIDHelper.getServiceUUID().toString(), UUIDHelper.getServiceWriteUUID().toString(), NumUtils.hexStringToByte(cmd + crc));
        }
    }

    /**
     * Decodes a CRC-checked reply at fixed hex-char offsets into the full reply, CRC included. It
     * then always posts a UI refresh, even after the time reply.
     */
    private void parserResult(String result, int command) {
        if (command == COMMAND_ZERO) {
            // The time reply is accepted only if the whole reply, CRC included, equals this
            // string. A match ends the time loop and starts the command poll.
            String realTimeCommand = "AA1023280003125F";
            if (result.equalsIgnoreCase(realTimeCommand)) {
                hasCorrectTime = true;
                mHandler.sendEmptyMessage(MSG_BEGIN_SEND_COMMAND);
            }
        } else if (command == COMMAND_ONE) {
            // Chars 6..32 are 26 hex chars, 13 bytes, turned into ASCII text.
            batteryNo = NumUtils.convertHexToAscIIString(result.substring(6, 32));
        } else if (command == COMMAND_TWO) {
            // Chars 30..34 are one 16-bit value stored as decimal text; for example, "03E8"
            // becomes "1000".
            batteryStyle = "" + Integer.valueOf(result.substring(30, 34), 16);
        } else if (command == COMMAND_THREE) {
            // Each value is 4 hex chars; for example, voltage "0A3C" gives "2620", which refreshUI
            // shows as 26.20V.
            String voltageHex = result.substring(18, 22);
            String quantityHex = result.substring(26, 30);
            batteryVol = "" + Integer.valueOf(voltageHex, 16);
            batteryQua = "" + Integer.valueOf(quantityHex, 16);
        }
        mHandler.sendEmptyMessage(MSG_REFRESH_UI);
    }

    //解析嘉百达蓝牙数据
    private void parserJiaBaiDaData(String result) {
        Log.d("batterylog", "valid data is " + result);
        // Capacity: chars 20..24 as a 16-bit value, multiplied by 10 and divided by 1000 in
        // integer maths. For example, "2710" is 10000, giving "100AH".
        batteryStyle = Integer.valueOf(result.substring(20, 24), 16) * 10 / 1000 + "AH";
        // Voltage: chars 8..12 divided by 100 as a double, so "0A28" (2600) becomes "26.0V".
        double battery = Integer.valueOf(result.substring(8, 12), 16);
        batteryVol = battery / 100.0 + "V";
        // Charge: the single byte at chars 46..48; for example, "50" is 80, giving "80%".
        batteryQua = Integer.parseInt(result.substring(46, 48), 16) + "%";
        Log.d("batterylog", "parser result batteryStyle is " + batteryStyle + ", batteryVol is " + batteryVol + ", batteryQua is " + batteryQua);
        mHandler.sendEmptyMessage(MSG_REFRESH_UI);
    }

    /**
     * Null if ServiceKeeper had no service when init ran; every write checks for that.
     */
    private BleService mBleService;


    /**
     * Both rows open their screens only while isConnect holds. Otherwise a toast asks for a new
     * scan, in English or German only.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llDetail) {
            if (isConnect) {
                Intent iDetail = new Intent(CharacteristicActivity.this, DetailActivity.class);
                startActivity(iDetail);
            } else {
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(CharacteristicActivity.this, getString(R.string.pls_scan_device_and_connect), Toast.LENGTH_SHORT).show();
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    Toast.makeText(CharacteristicActivity.this, getString(R.string.pls_scan_device_and_connect_ger), Toast.LENGTH_SHORT).show();
                }

            }
        } else if (view.getId() == R.id.llWarnInfo) {
            if (isConnect) {
                Intent iWarn = new Intent(CharacteristicActivity.this, WarnMessageActivity.class);
                startActivity(iWarn);
            } else {
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(CharacteristicActivity.this, getString(R.string.pls_scan_device_and_connect), Toast.LENGTH_SHORT).show();
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    Toast.makeText(CharacteristicActivity.this, getString(R.string.pls_scan_device_and_connect_ger), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both type groups show the saved values first. Other device types keep whatever the
        // labels already show.
        if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10 || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_GUANJUN) {
            setSaveValue();
        } else if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10N || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_FEIGUANJUN) {
            setSaveValue();
        }

        // A service without a GATT counts as disconnected, so the loops below are not restarted.
        if (mBleService != null && mBleService.getBluetoothGatt() == null) {
            isConnect = false;
        }
        // Takes the link back from the detail or alarm screen and restarts the polling that
        // onPause stopped. On the first resume the start posted by onCreate is still queued.
        if (isConnect) {
            init();
            if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10N || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_FEIGUANJUN) {
                if (!mHandler.hasMessages(MSG_SEND_JIABAIDA_START)) {
                    mHandler.sendEmptyMessage(MSG_SEND_JIABAIDA_START);
                }
            } else if (!mHandler.hasMessages(MSG_CORRECT_TIME) && !mHandler.hasMessages(MSG_BEGIN_SEND_COMMAND)) {
                mHandler.sendEmptyMessage(hasCorrectTime ? MSG_BEGIN_SEND_COMMAND : MSG_CORRECT_TIME);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("batterylog", "CharacteristicActivity onPause " + UUIDHelper.getTypeDevice());
        // For the CRC types, the values are saved and the read flags reset, so polling after
        // resume starts over at command one. All five message types are removed so no loop keeps
        // writing while the activity is paused.
        if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10 || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_GUANJUN) {
            saveTempValue();

            readBatteryNo = false;
            readBatteryStyle = false;
            mHandler.removeMessages(MSG_BEGIN_SEND_COMMAND);
            mHandler.removeMessages(MSG_CORRECT_TIME);
            mHandler.removeMessages(MSG_DISCONNECT);
            mHandler.removeMessages(MSG_REFRESH_UI);
            mHandler.removeMessages(MSG_SEND_JIABAIDA_START);
        } else if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10N || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_FEIGUANJUN) {
            // The custom-frame values already carry units and are saved as they are; the read
            // flags are not used by this protocol.
            saveTempValueBaiJiaDa();

            mHandler.removeMessages(MSG_BEGIN_SEND_COMMAND);
            mHandler.removeMessages(MSG_CORRECT_TIME);
            mHandler.removeMessages(MSG_DISCONNECT);
            mHandler.removeMessages(MSG_REFRESH_UI);
            mHandler.removeMessages(MSG_SEND_JIABAIDA_START);
        }


    }

    /**
     * Formats the bare decimal strings from parserResult; only English and German update the
     * labels.
     */
    private void refreshUI() {
        Log.d("batterylog", "refresh ui other");
        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvBatteryNo.setText(getString(R.string.battery_no_text, batteryNo));
        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
            tvBatteryNo.setText(getString(R.string.battery_no_text_ger, batteryNo));
        }

        // Shown only once the style reply has produced at least three chars. The text itself comes
        // from UUIDHelper.getDeviceCapacity, not from the reply.
        if (batteryStyle.length() >= 3) {
            if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                tvBatteryStyle.setText(getString(R.string.battery_style_text, UUIDHelper.getDeviceCapacity()));
            } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                tvBatteryStyle.setText(getString(R.string.battery_style_text_ger, UUIDHelper.getDeviceCapacity()));
            }
        }

        // Inserts a point after the first two digits whatever the length: "2620" shows 26.20V and
        // "980" shows 98.0V.
        if (batteryVol.length() >= 2) {
            String vol = batteryVol.substring(0, 2) + "." + batteryVol.substring(2, batteryVol.length()) + "V";
            if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                tvBatteryVol.setText(getString(R.string.battery_vol_text, vol));
            } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                tvBatteryVol.setText(getString(R.string.battery_vol_text_ger, vol));
            }
        }

        // The percent sign is added here, so before any reply the value part is just "%".
        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvBatteryQua.setText(getString(R.string.battery_qua_text, batteryQua + "%"));
        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
            tvBatteryQua.setText(getString(R.string.battery_qua_text_ger, batteryQua + "%"));
        }
    }

    /**
     * Shows values with units from parserJiaBaiDaData, while the number and capacity come from
     * UUIDHelper instead of the frame. Any language other than English gets the German strings
     * here.
     */
    private void refreshUIBaiJiaDa() {
        Log.d("batterylog", "refresh UI batteryNo is " + UUIDHelper.getDeviceName() + ", batteryStyle is " + batteryStyle + ", batteryVol is " + batteryVol + ", batteryQua is " + batteryQua);

        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvBatteryNo.setText(getString(R.string.battery_no_text, UUIDHelper.getDeviceName()));
        } else {
            tvBatteryNo.setText(getString(R.string.battery_no_text_ger, UUIDHelper.getDeviceName()));
        }

        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvBatteryStyle.setText(getString(R.string.battery_style_text, UUIDHelper.getDeviceCapacity()));
        } else {
            tvBatteryStyle.setText(getString(R.string.battery_style_text_ger, UUIDHelper.getDeviceCapacity()));
        }

        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvBatteryVol.setText(getString(R.string.battery_vol_text, batteryVol));
        }else {
            tvBatteryVol.setText(getString(R.string.battery_vol_text_ger, batteryVol));
        }

        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvBatteryQua.setText(getString(R.string.battery_qua_text, batteryQua));
        }else {
            tvBatteryQua.setText(getString(R.string.battery_qua_text_ger, batteryQua));
        }

        //嘉百达数据刷新后间隔1秒再次发送读取命令
        mHandler.sendEmptyMessageDelayed(MSG_SEND_JIABAIDA_START, 1000);
    }

    /**
     * Shows the values stored by the last onPause, empty where none were saved. Capacity comes
     * from UUIDHelper, and VALUE_BATTERY_STYLE is not read here.
     */
    private void setSaveValue() {
        Log.d("batterylog", "setSaveValue");
        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvBatteryNo.setText(getString(R.string.battery_no_text, mPreference.getString(Config.VALUE_BATTERY_NO, "")));
            tvBatteryStyle.setText(getString(R.string.battery_style_text, UUIDHelper.getDeviceCapacity()));
            tvBatteryVol.setText(getString(R.string.battery_vol_text, mPreference.getString(Config.VALUE_BATTERY_VOL, "")));
            tvBatteryQua.setText(getString(R.string.battery_qua_text, mPreference.getString(Config.VALUE_BATTERY_QUA, "")));
        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
            tvBatteryNo.setText(getString(R.string.battery_no_text_ger, mPreference.getString(Config.VALUE_BATTERY_NO, "")));
            tvBatteryStyle.setText(getString(R.string.battery_style_text_ger, UUIDHelper.getDeviceCapacity()));
            tvBatteryVol.setText(getString(R.string.battery_vol_text_ger, mPreference.getString(Config.VALUE_BATTERY_VOL, "")));
            tvBatteryQua.setText(getString(R.string.battery_qua_text_ger, mPreference.getString(Config.VALUE_BATTERY_QUA, "")));
        }
    }

    /**
     * Stores the CRC-protocol values with their display formatting; style "1000" is saved as
     * "100AH". Style and voltage are written only when longer than 3 and 2 chars, so shorter
     * values leave the previous stored text.
     */
    private void saveTempValue() {
        mEditor.putString(Config.VALUE_BATTERY_NO, batteryNo).commit();
        if (batteryStyle.length() > 3) {
            mEditor.putString(Config.VALUE_BATTERY_STYLE, batteryStyle.substring(0, 3) + "AH").commit();

        }

        if (batteryVol.length() > 2) {
            mEditor.putString(Config.VALUE_BATTERY_VOL, batteryVol.substring(0, 2) + "." + batteryVol.substring(2, batteryVol.length()) + "V").commit();

        }

        mEditor.putString(Config.VALUE_BATTERY_QUA, batteryQua + "%").commit();
    }

    /**
     * The device name stands in for the number, matching what refreshUIBaiJiaDa shows.
     */
    private void saveTempValueBaiJiaDa() {
        mEditor.putString(Config.VALUE_BATTERY_NO, UUIDHelper.getDeviceName()).commit();
        mEditor.putString(Config.VALUE_BATTERY_STYLE, batteryStyle).commit();
        mEditor.putString(Config.VALUE_BATTERY_VOL, batteryVol).commit();
        mEditor.putString(Config.VALUE_BATTERY_QUA, batteryQua).commit();
    }

    /**
     * Called from the BLE connection callback. Posting lets the MSG_DISCONNECT branch change views
     * on the handler's thread.
     */
    private void stopAndClear() {
        mHandler.sendEmptyMessage(MSG_DISCONNECT);
    }
}
