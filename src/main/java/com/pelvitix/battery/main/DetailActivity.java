/*
 * Shows live readings from a battery management unit reached over Bluetooth LE: state of charge on
 * a round gauge, pack voltage, signed current and up to four temperatures on paired bars, plus
 * warning labels. Two request and reply formats are handled. For the device types checked in
 * onResume, a hex request is resent every 200 ms until a reply ending in "77" passes its checksum,
 * and is sent again 1000 ms after each redraw. Other devices are polled once a second with a
 * CRC-suffixed request. Replies come in through the data listener as hex text, are buffered and
 * checked there, and are parsed into the battery fields; refreshUI or refreshUiJiaBaiDa then draws
 * them through the handler. The command field picks the reply format, pageOpen limits sending to
 * the time between onResume and onPause, and isConnect stops the once-a-second repeat after a
 * disconnect.
 */
package com.pelvitix.battery.main;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.junkchen.blelib.BleListener;
import com.junkchen.blelib.BleService;
import com.pelvitix.battery.main.utils.BinaryUtils;
import com.pelvitix.battery.main.utils.Config;
import com.pelvitix.battery.main.utils.NumUtils;
import com.pelvitix.battery.main.utils.UUIDHelper;
import com.pelvitix.battery.main.view.MyTextView;
import com.pelvitix.battery.main.view.TextProgressBar;
import com.pelvitix.battery.main.view.XCRoundProgressBar;

public class DetailActivity extends AppCompatActivity {

    /**
     * Request whose reply is expected next; it decides how onCharacteristicChanged buffers and
     * parses incoming bytes. It starts at -1, which matches no COMMAND_ constant, so a reply that
     * passes the CRC check before any request is sent makes parserResult store nothing and only
     * post a redraw.
     */
    private int command = -1;
    /**
     * Hex text of the CRC-format reply collected so far. Only sendCommandTwo and
     * sendCommandJiaBaiDa replace it, so after a valid reply any later notifications keep
     * appending to it until the next request.
     */
    private StringBuilder sb = new StringBuilder();
    private MyTextView tvVolWarnInfo;
    private MyTextView tvQuaWarnInfo;
    private MyTextView tvTempWarnInfoTwo;
    private MyTextView tvTempWarnInfoThree;
    private MyTextView tvTempWarnInfoFour;
    private MyTextView tvTempWarnInfoOne;

    private TextProgressBar pbVolProgress;
    private TextProgressBar pbQuaProgressLeft;
    private TextProgressBar pbQuaProgressRight;
    private TextProgressBar pbTempProgressOneLeft;
    private TextProgressBar pbTempProgressTwoLeft;
    private TextProgressBar pbTempProgressThreeLeft;
    private TextProgressBar pbTempProgressFourLeft;
    private TextProgressBar pbTempProgressOneRight;
    private TextProgressBar pbTempProgressTwoRight;
    private TextProgressBar pbTempProgressThreeRight;
    private TextProgressBar pbTempProgressFourRight;

    /**
     * Readings from the last parsed reply, written from the data listener by parserResult or
     * parserJiaBaiDaData and read by the refresh methods through the handler. batteryVol,
     * batteryEle and batteryQua hold decimal text and stay empty until a parse sets them. The
     * temperature fields are divided by 10 for display.
     */
    private String batteryRunWarnInfo = "";
    private String batteryEle = "";
    private String batteryVol = "";
    private String batteryQua = "";
    private int batteryTempOne = 0;
    private int batteryTempTwo = 0;
    private int batteryTempThree = 0;
    private int batteryTempFour = 0;
    /**
     * Four raw hex characters from the CRC reply. refreshUI reads each character as one sensor's
     * flag and acts only when it is the digit 1.
     */
    private String batteryTempHigh0104 = "";
    private String batteryTempLow0104 = "";
    /**
     * Eight raw hex characters each; refreshUI only asks whether they are all zero.
     */
    private String batteryOverVol = "";
    private String batteryLessVol = "";
    /**
     * Values for the command field. COMMAND_JIABAIDA_START sends incoming notifications to the
     * JiaBaiDa buffer and its checksum instead of the CRC path.
     */
    public static final int COMMAND_ONE = 0x01;
    public static final int COMMAND_TWO = 0x02;
    public static final int COMMAND_JIABAIDA_START = 0x03;

    /**
     * Message codes for mHandler. The two send codes repost themselves while pageOpen is true. The
     * two refresh codes are posted from the parse methods, so view updates run on the handler's
     * thread.
     */
    public static final int MSG_BEGIN_SEND_COMMAND = 0x00;
    public static final int MSG_REFRESH_UI = 0x01;
    public static final int MSG_DISCONNECT = 0x02;
    public static final int MSG_START_JIABAIDA = 0x03;
    public static final int MSG_REFRESH_UI_JIABAIDA = 0x04;

    private BleService mBleService;
    /**
     * Cleared by a disconnect callback, or by onResume when no GATT exists. No line in this class
     * sets it back to true, so from then on the CRC poll sends once per onResume instead of
     * repeating.
     */
    private boolean isConnect = true;

    private XCRoundProgressBar xcrProgress;

    private LinearLayout llBatteryTempOne;
    private LinearLayout llBatteryTempTwo;
    private LinearLayout llBatteryTempThree;
    private LinearLayout llBatteryTempFour;

    /**
     * Number of temperature sensors announced in the last JiaBaiDa reply. parserJiaBaiDaData reads
     * that many values (one to four), and refreshUiJiaBaiDa hides the rows past it.
     */
    private int tempCount = 0;
    /**
     * Binary-digit text of the JiaBaiDa status word, tested by the BinaryUtils predicates in
     * refreshUiJiaBaiDa.
     */
    private String baiJiaDaWarnInfo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initView();
        init();
    }

    /**
     * Looks up every view and clears the bar captions. Each Left bar is set to fill from right to
     * left. The refresh methods put negative readings (current, temperatures below zero) on a Left
     * bar and positive readings on the matching Right bar.
     */
    private void initView() {
        xcrProgress = findViewById(R.id.xpbPercent);
        llBatteryTempOne = findViewById(R.id.llBatteryTempOne);
        llBatteryTempTwo = findViewById(R.id.llBatteryTempTwo);
        llBatteryTempThree = findViewById(R.id.llBatteryTempThree);
        llBatteryTempFour = findViewById(R.id.llBatteryTempFour);
        pbVolProgress = findViewById(R.id.pbVolProgress);
        pbVolProgress.setText("");
        pbQuaProgressLeft = findViewById(R.id.pbQuaProgressLeft);
        pbQuaProgressLeft.setDrawFromLeftToRight(false);
        pbQuaProgressRight = findViewById(R.id.pbQuaProgressRight);
        pbQuaProgressLeft.setText("");
        pbQuaProgressRight.setText("");
        pbTempProgressOneLeft = findViewById(R.id.pbTempOneProgressLeft);
        pbTempProgressOneRight = findViewById(R.id.pbTempOneProgressRight);
        pbTempProgressTwoLeft = findViewById(R.id.pbTempTwoProgressLeft);
        pbTempProgressTwoRight = findViewById(R.id.pbTempTwoProgressRight);
        pbTempProgressThreeLeft = findViewById(R.id.pbTempThreeProgressLeft);
        pbTempProgressThreeRight = findViewById(R.id.pbTempThreeProgressRight);
        pbTempProgressFourLeft = findViewById(R.id.pbTempFourProgressLeft);
        pbTempProgressFourRight = findViewById(R.id.pbTempFourProgressRight);
        pbTempProgressOneLeft.setText("");
        pbTempProgressOneLeft.setDrawFromLeftToRight(false);
        pbTempProgressOneRight.setText("");
        pbTempProgressTwoLeft.setText("");
        pbTempProgressTwoLeft.setDrawFromLeftToRight(false);
        pbTempProgressTwoRight.setText("");
        pbTempProgressThreeLeft.setText("");
        pbTempProgressThreeLeft.setDrawFromLeftToRight(false);
        pbTempProgressThreeRight.setText("");
        pbTempProgressFourLeft.setText("");
        pbTempProgressFourLeft.setDrawFromLeftToRight(false);
        pbTempProgressFourRight.setText("");
        //warn
        tvVolWarnInfo = findViewById(R.id.tvVolWarnInfo);
        tvQuaWarnInfo = findViewById(R.id.tvQuaWarnInfo);
        tvTempWarnInfoOne = findViewById(R.id.tvTempOneWarnInfo);
        tvTempWarnInfoTwo = findViewById(R.id.tvTempTwoWarnInfo);
        tvTempWarnInfoThree = findViewById(R.id.tvTempThreeWarnInfo);
        tvTempWarnInfoFour = findViewById(R.id.tvTempFourWarnInfo);
        tvTitle = findViewById(R.id.tvTitle);
        tvVolTitle = findViewById(R.id.tvVolTitle);
        tvEleTitle = findViewById(R.id.tvEleTitle);
        tvTemp1Title = findViewById(R.id.tvTemp1Title);
        tvTemp2Title = findViewById(R.id.tvTemp2Title);
        tvTemp3Title = findViewById(R.id.tvTemp3Title);
        tvTemp4Title = findViewById(R.id.tvTemp4Title);
        loadText();
    }

    /**
     * Sets the heading texts only for the English and German settings. For any other language
     * value, the texts from the layout stay as they are.
     */
    private void loadText() {
        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvTitle.setText(getString(R.string.battery_test));
            tvVolTitle.setText(getString(R.string.battery_vol_title));
            tvEleTitle.setText(getString(R.string.battery_ele_title));
            tvTemp1Title.setText(getString(R.string.battery_temp_1_title));
            tvTemp2Title.setText(getString(R.string.battery_temp_2_title));
            tvTemp3Title.setText(getString(R.string.battery_temp_3_title));
            tvTemp4Title.setText(getString(R.string.battery_temp_4_title));
        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
            tvTitle.setText(getString(R.string.battery_test_ger));
            tvVolTitle.setText(getString(R.string.battery_vol_title_ger));
            tvEleTitle.setText(getString(R.string.battery_ele_title_ger));
            tvTemp1Title.setText(getString(R.string.battery_temp_1_title_ger));
            tvTemp2Title.setText(getString(R.string.battery_temp_2_title_ger));
            tvTemp3Title.setText(getString(R.string.battery_temp_3_title_ger));
            tvTemp4Title.setText(getString(R.string.battery_temp_4_title_ger));
        }
    }

    /**
     * Takes the shared BleService and installs the data and connection listeners. Without a
     * service it returns early: no replies are handled, and the send methods skip their writes
     * through their null checks.
     */
    private void init() {
        mBleService = ServiceKeeper.getBleService();
        if (mBleService == null) {
            return;
        }
        mBleService.setOnDataAvailableListener(new BleListener.OnDataAvailableListener() {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // A notification may hold only part of a reply, so its bytes are turned into hex
                // text and appended to a buffer. A reply is handled only once the buffer as a
                // whole passes its check.
                byte[] value = characteristic.getValue();
                Log.d("bmsdebug", "return data " + NumUtils.bytesToHexString(value));
                // JiaBaiDa path: the buffered text counts as a complete frame when it ends in
                // "77". The content runs from index 4 up to the last six characters, and the
                // checksum is the four characters before the final two. With 40 hex characters,
                // the content is indices 4 to 33 and the checksum is indices 34 to 37.
                if (command == COMMAND_JIABAIDA_START) {
                    jiaBaiDaSb.append(NumUtils.bytesToHexString(value));
                    String tempJiaBaiDa = jiaBaiDaSb.toString();
                    //77 截取字符串
                    if (tempJiaBaiDa.endsWith("77")) {
                        String jiaBaiDaContent = tempJiaBaiDa.substring(4, tempJiaBaiDa.length() - 6);
                        String jiaBaiDaSum = tempJiaBaiDa.substring(tempJiaBaiDa.length() - 6, tempJiaBaiDa.length() - 2);
                        //验证和
                        if (NumUtils.countCheckOut(jiaBaiDaContent).equalsIgnoreCase(jiaBaiDaSum)) {
                            Log.d("bmsdebug", "get data");
                            // A checked frame cancels the pending 200 ms resend; refreshUiJiaBaiDa
                            // then posts the next request after 1000 ms. The whole buffer, header
                            // included, goes to the parser because its offsets count from the
                            // start of the frame.
                            mHandler.removeMessages(MSG_START_JIABAIDA);
                            parserJiaBaiDaData(jiaBaiDaSb.toString());
                            // A fresh buffer is started after a frame passes the checksum, and
                            // by each resend of the request.
                            jiaBaiDaSb = new StringBuilder();
                        }
                    }
                    return;
                }

                // CRC path: the last four hex characters of the buffer are taken as the CRC of
                // everything before them. The check is retried on every notification, so a partial
                // reply just fails until the rest arrives. A buffer of four characters or fewer is
                // not checked.
                sb.append(NumUtils.bytesToHexString(value));
                String content = sb.toString();
                if (content.length() > 4) {
                    String payload = content.substring(0, content.length() - 4);
                    String receivedCrc = content.substring(content.length() - 4, content.length());
                    if (NumUtils.getCRC(payload).equalsIgnoreCase(receivedCrc)) {
                        Log.d("bmsdebug", "receive result is " + content);
                        // The command pending when the reply arrived decides how it is parsed. A
                        // COMMAND_ONE reply is followed at once by the second request, which also
                        // resets the buffer.
                        parserResult(content, command);
                        if (command == COMMAND_ONE) {
                            sendCommandTwo("");
                        }
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            }
        });

        // On disconnect, the flag stops the CRC poll from repeating and MSG_DISCONNECT is posted,
        // so the toast and the view reset run on the handler's thread. Other connection states are
        // ignored.
        mBleService.setOnConnectListener(new BleListener.OnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("bmsdebug", "Detail ble disconnect~");
                    isConnect = false;
                    stopAndClear();
                }
            }
        });
    }

    /**
     * Builds the CRC-format request: the hex text (the fixed default when the argument is empty)
     * followed by NumUtils.getCRC of it, converted to bytes and written to the service's write
     * characteristic. The parameter is request text and shadows the field, which is reached as
     * this.command. The field and the reply buffer are reset before the write, so the reply is
     * neither appended to older text nor parsed under the previous command.
     */
    private void sendCommandTwo(String command) {
        this.command = COMMAND_TWO;
        sb = new StringBuilder();
        String sendCommand = command;
        if (sendCommand.equals("")) {
            sendCommand = "AA0300000023";
        }
        String commandResult = NumUtils.getCRC(sendCommand);
        Log.d("bmsdebug", "send command " + sendCommand + commandResult);
        if (mBleService != null)
            mBleService.writeCharacteristic(UUIDHelper.getServiceUUID().toString(), UUIDHelper.getServiceWriteUUID().toString(), NumUtils.hexStringToByte(sendCommand + commandResult));
    }

    /**
     * Sends the fixed JiaBaiDa request. It is called from the MSG_START_JIABAIDA handler, both for
     * each 200 ms retry and for each new poll.
     */
    private void sendCommandJiaBaiDa() {
        // Setting the command first routes the following notifications into the JiaBaiDa buffer,
        // which starts empty, so a frame that failed its check is dropped.
        // This frame is sent as given, with no CRC appended.
        command = COMMAND_JIABAIDA_START;
        sb = new StringBuilder();
        jiaBaiDaSb = new StringBuilder();
        String sendCommand = "DDA50300FFFD77";
        Log.d("bmsdebug", "DetailActivity send cmd " + sendCommand);
        if (mBleService != null)
            mBleService.writeCharacteristic(UUIDHelper.getServiceUUID().toString(), UUIDHelper.getServiceWriteUUID().toString(), NumUtils.hexStringToByte(sendCommand));
    }

    /**
     * Reads a CRC-format reply at fixed hex offsets, four hex characters per 16-bit value.
     * COMMAND_TWO needs at least 146 characters; a shorter reply that passes its CRC makes
     * substring throw here. A redraw is posted whatever the command, so a reply under any other
     * command redraws the stored values unchanged.
     */
    private void parserResult(String result, int command) {
        if (command == COMMAND_ONE) {
            result.substring(26, 30);
        } else if (command == COMMAND_TWO) {
            batteryRunWarnInfo = NumUtils.hexToBinaryString(result.substring(10, 14));
            batteryVol = "" + Integer.valueOf(result.substring(18, 22), 16);
            // Current and the four temperatures go through shortValue, so values with the top bit
            // set become negative. "FFF6" parses to 65526 and then to -10, which refreshUI places
            // on the Left bar. Voltage and charge keep the full unsigned range 0 to 65535.
            batteryEle = "" + Integer.valueOf(result.substring(22, 26), 16).shortValue();
            batteryQua = "" + Integer.valueOf(result.substring(26, 30), 16);
            batteryTempOne = Integer.valueOf(result.substring(106, 110), 16).shortValue();
            batteryTempTwo = Integer.valueOf(result.substring(110, 114), 16).shortValue();
            batteryTempThree = Integer.valueOf(result.substring(114, 118), 16).shortValue();
            batteryTempFour = Integer.valueOf(result.substring(118, 122), 16).shortValue();
            // The flag words are kept as raw hex text rather than numbers, and refreshUI tests
            // their characters directly.
            batteryTempHigh0104 = result.substring(138, 142);
            batteryTempLow0104 = result.substring(142, 146);
            batteryOverVol = result.substring(122, 130);
            batteryLessVol = result.substring(130, 138);
            Log.d("bmsdebug", "batteryVol is " + batteryVol + ", batteryEle is " + batteryEle + ", batteryQua is " + batteryQua + ", tempOne is " + batteryTempOne + ", tempTwo is " + batteryTempTwo + ", " +
                    "tempThree is " + batteryTempThree + ", tempFour is " + batteryTempFour + ", batteryOverVol is " + batteryOverVol + ", batteryLessVol is " + batteryLessVol);
        }
        // Posted rather than calling refreshUI here, so the views are updated on the handler's
        // thread.
        mHandler.sendEmptyMessage(MSG_REFRESH_UI);
    }

    /**
     * Reads a JiaBaiDa frame at offsets counted from its first hex character. In order of use: one
     * byte of charge, 16-bit voltage, current through NumUtils.countEle, a 16-bit status word, a
     * one-byte sensor count, then one 16-bit temperature per sensor starting at index 54.
     */
    private void parserJiaBaiDaData(String result) {
        Log.d("bmsdebug", "receive result is " + result);
        batteryQua = "" + Integer.parseInt(result.substring(46, 48), 16);
        batteryVol = "" + Integer.valueOf(result.substring(8, 12), 16);
        batteryEle = "" + NumUtils.countEle(result.substring(12, 16));
        // Sensor k (1 to 4) sits at index 50 + 4k, so a count of three reads indices 54 to 65. A
        // count of 0, or one above 4, reads no temperatures. Sensors past the count keep the
        // values from an earlier reply.
        tempCount = Integer.valueOf(result.substring(52, 54), 16);
        baiJiaDaWarnInfo = NumUtils.hexToBinaryString(result.substring(40, 44));
        Log.d("bmsdebug", "baiJiaDaWarnInfo result is " + baiJiaDaWarnInfo);
        switch (tempCount) {
            case 1:
                batteryTempOne = NumUtils.countTemp(result.substring(54, 58));
                break;
            case 2:
                batteryTempOne = NumUtils.countTemp(result.substring(54, 58));
                batteryTempTwo = NumUtils.countTemp(result.substring(58, 62));
                Log.d("bmsdebug", "tempOne is " + batteryTempOne + ", tempTwo is " + batteryTempTwo);
                break;
            case 3:
                batteryTempOne = NumUtils.countTemp(result.substring(54, 58));
                batteryTempTwo = NumUtils.countTemp(result.substring(58, 62));
                batteryTempThree = NumUtils.countTemp(result.substring(62, 66));
                break;
            case 4:
                batteryTempOne = NumUtils.countTemp(result.substring(54, 58));
                batteryTempTwo = NumUtils.countTemp(result.substring(58, 62));
                batteryTempThree = NumUtils.countTemp(result.substring(62, 66));
                batteryTempFour = NumUtils.countTemp(result.substring(66, 70));
                break;
            default:
                break;
        }
        mHandler.sendEmptyMessage(MSG_REFRESH_UI_JIABAIDA);
    }

    /**
     * Chooses the protocol by device type: the two listed types start the JiaBaiDa loop after 50
     * ms with an empty buffer, and all others start the CRC poll after 10 ms. Both delayed
     * messages run only after this method returns, so they already see pageOpen as true, and the
     * first CRC poll sees any isConnect change made by the GATT check below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ((UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10N) || (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_FEIGUANJUN)) {
            jiaBaiDaSb = new StringBuilder();
            mHandler.sendEmptyMessageDelayed(MSG_START_JIABAIDA, 50);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_BEGIN_SEND_COMMAND, 10);
        }
        if (mBleService != null) {
            if (mBleService.getBluetoothGatt() == null) {
                isConnect = false;
            }
        }
        pageOpen = true;
    }

    /**
     * True only between onResume and onPause. Both send messages check it, so a send still queued
     * when the page closes does nothing and ends its loop.
     */
    private boolean pageOpen = false;

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("bmsdebug", "DetailActivity onPause");
        // All five message codes are dropped, so no poll, retry or redraw runs while paused. A
        // reply that arrives after this can still post a redraw, because nothing here removes the
        // data listener.
        mHandler.removeMessages(MSG_BEGIN_SEND_COMMAND);
        mHandler.removeMessages(MSG_START_JIABAIDA);
        mHandler.removeMessages(MSG_DISCONNECT);
        mHandler.removeMessages(MSG_REFRESH_UI);
        mHandler.removeMessages(MSG_REFRESH_UI_JIABAIDA);
        pageOpen = false;
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main thread's looper. Every view change triggered by a Bluetooth callback goes through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_BEGIN_SEND_COMMAND) {
                if (pageOpen) {
                    sendCommandTwo("");
                    // The CRC poll repeats every 1000 ms only while connected. Each send also
                    // replaces the reply buffer, so a reply has to finish within that second to be
                    // checked whole.
                    if (isConnect) {
                        mHandler.sendEmptyMessageDelayed(MSG_BEGIN_SEND_COMMAND, 1000);
                    }
                }
            } else if (msg.what == MSG_REFRESH_UI) {
                refreshUI();
            } else if (msg.what == MSG_DISCONNECT) {
                // The toast appears only for English or German, but the CRC poll is cancelled and
                // the views are zeroed for every language. A pending JiaBaiDa resend is not
                // removed here and keeps running while pageOpen is true.
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(DetailActivity.this, DetailActivity.this.getString(R.string.devices_disconnected), Toast.LENGTH_SHORT).show();
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    Toast.makeText(DetailActivity.this, DetailActivity.this.getString(R.string.devices_disconnected_ger), Toast.LENGTH_SHORT).show();
                }
                mHandler.removeMessages(MSG_BEGIN_SEND_COMMAND);
                resetViewWhenDisconnect();
            } else if (msg.what == MSG_START_JIABAIDA) {
                // Retry loop: the request is resent every 200 ms until the data listener removes
                // this message after a checked frame. Each resend resets the frame buffer, so a
                // reply has to finish within 200 ms to be kept.
                if (pageOpen) {
                    sendCommandJiaBaiDa();
                    sendEmptyMessageDelayed(MSG_START_JIABAIDA, 200);
                }
            } else if (msg.what == MSG_REFRESH_UI_JIABAIDA) {
                refreshUiJiaBaiDa();
            }
        }
    };

    /**
     * Posts rather than acting directly, because it is called from the connection listener.
     */
    private void stopAndClear() {
        mHandler.sendEmptyMessage(MSG_DISCONNECT);
    }

    /**
     * Draws the CRC-format readings. A NumberFormatException is caught and abandons the rest of
     * the redraw. One example is the empty strings still held when a reply under an unknown
     * command posts a redraw before any COMMAND_TWO reply was parsed.
     */
    private void refreshUI() {
        Log.d("bmsdebug", "refreshUI~");
        try {
            xcrProgress.setProgress(Integer.parseInt(batteryQua));
            // Voltage is in hundredths of a volt, and the bar is filled with voltage / 18. A raw
            // 1260 is shown as keepTwo(12.6) followed by V and sets progress 70.
            pbVolProgress.setText(NumUtils.keepTwo(Integer.parseInt(batteryVol) * 0.01) + "V");
            pbVolProgress.setProgress(Integer.parseInt(batteryVol) / 18);
            // Current is in tenths of an ampere, and its sign picks the bar, with progress
            // magnitude * 10 / 200. A reading of -300 shows minus keepTwo(30.0) A on the Left bar
            // with progress 15 and clears the Right bar; zero clears both bars.
            int tempEle = Integer.parseInt(batteryEle);
            String showEle = "";
            if (tempEle < 0) {
                int fallEle = Math.abs(tempEle) * 10 / 200;
                showEle = "-" + NumUtils.keepTwo(Math.abs(tempEle) / 10f) + "A";
                pbQuaProgressLeft.setText(showEle);
                pbQuaProgressLeft.setProgress(fallEle);
                pbQuaProgressRight.setProgress(0);
                pbQuaProgressRight.setText("");
            } else if (tempEle > 0) {
                int fallEle = Math.abs(tempEle) * 10 / 200;
                showEle = "" + NumUtils.keepTwo(Math.abs(tempEle) / 10f) + "A";
                pbQuaProgressRight.setText(showEle);
                pbQuaProgressRight.setProgress(fallEle);
                pbQuaProgressLeft.setProgress(0);
                pbQuaProgressLeft.setText("");
            } else {
                pbQuaProgressLeft.setProgress(0);
                pbQuaProgressRight.setProgress(0);
                pbQuaProgressLeft.setText("");
                pbQuaProgressRight.setText("");
            }
            // Temperatures are in tenths of a degree. Below zero, the Left bar gets magnitude / 5;
            // above zero, the Right bar gets magnitude / 10. So -100 gives "-10.0℃" with progress
            // 20, and 250 gives "25.0℃" with progress 25; the same rule repeats for sensors two to
            // four.
            if (batteryTempOne < 0) {
                int fallTempOne = Math.abs(batteryTempOne) / 5;
                String showTempOne = "-" + Math.abs(batteryTempOne) / 10f + "℃";
                pbTempProgressOneLeft.setText(showTempOne);
                pbTempProgressOneLeft.setProgress(fallTempOne);
                pbTempProgressOneRight.setProgress(0);
                pbTempProgressOneRight.setText("");
            } else if (batteryTempOne > 0) {
                int fallTempOne = Math.abs(batteryTempOne) / 10;
                String showTempOne = batteryTempOne / 10f + "℃";
                pbTempProgressOneRight.setText(showTempOne);
                pbTempProgressOneRight.setProgress(fallTempOne);
                pbTempProgressOneLeft.setProgress(0);
                pbTempProgressOneLeft.setText("");
            } else {
                pbTempProgressOneLeft.setProgress(0);
                pbTempProgressOneLeft.setText("");
                pbTempProgressOneRight.setProgress(0);
                pbTempProgressOneRight.setText("");
            }
            if (batteryTempTwo < 0) {
                int fallTempTwo = Math.abs(batteryTempTwo) / 5;
                String tempTwo = "-" + Math.abs(batteryTempTwo) / 10f + "℃";
                pbTempProgressTwoLeft.setText(tempTwo);
                pbTempProgressTwoLeft.setProgress(fallTempTwo);
                pbTempProgressTwoRight.setProgress(0);
                pbTempProgressTwoRight.setText("");
            } else if (batteryTempTwo > 0) {
                int fallTempTwo = Math.abs(batteryTempTwo) / 10;
                String tempTwo = batteryTempTwo / 10f + "℃";
                pbTempProgressTwoRight.setText(tempTwo);
                pbTempProgressTwoRight.setProgress(fallTempTwo);
                pbTempProgressTwoLeft.setProgress(0);
                pbTempProgressTwoLeft.setText("");
            } else {
                pbTempProgressTwoLeft.setProgress(0);
                pbTempProgressTwoLeft.setText("");
                pbTempProgressTwoRight.setProgress(0);
                pbTempProgressTwoRight.setText("");
            }
            if (batteryTempThree < 0) {
                int fallTempThree = Math.abs(batteryTempThree) / 5;
                String tempThree = "-" + Math.abs(batteryTempThree) / 10f + "℃";
                pbTempProgressThreeLeft.setText(tempThree);
                pbTempProgressThreeLeft.setProgress(fallTempThree);
                pbTempProgressThreeRight.setProgress(0);
                pbTempProgressThreeRight.setText("");
            } else if (batteryTempThree > 0) {
                int fallTempThree = Math.abs(batteryTempThree) / 10;
                String tempThree = batteryTempThree / 10f + "℃";
                pbTempProgressThreeRight.setText(tempThree);
                pbTempProgressThreeRight.setProgress(fallTempThree);
                pbTempProgressThreeLeft.setProgress(0);
                pbTempProgressThreeLeft.setText("");
            } else {
                pbTempProgressThreeLeft.setProgress(0);
                pbTempProgressThreeLeft.setText("");
                pbTempProgressThreeRight.setProgress(0);
                pbTempProgressThreeRight.setText("");
            }
            if (batteryTempFour < 0) {
                int fallTempFour = Math.abs(batteryTempFour) / 5;
                String tempFour = "-" + Math.abs(batteryTempFour) / 10f + "℃";
                pbTempProgressFourLeft.setText(tempFour);
                pbTempProgressFourLeft.setProgress(fallTempFour);
                pbTempProgressFourRight.setProgress(0);
                pbTempProgressFourRight.setText("");
            } else if (batteryTempFour > 0) {
                int fallTempFour = Math.abs(batteryTempFour) / 10;
                String tempFour = batteryTempFour / 10f + "℃";
                pbTempProgressFourRight.setText(tempFour);
                pbTempProgressFourRight.setProgress(fallTempFour);
                pbTempProgressFourLeft.setProgress(0);
                pbTempProgressFourLeft.setText("");
            } else {
                pbTempProgressFourLeft.setProgress(0);
                pbTempProgressFourLeft.setText("");
                pbTempProgressFourRight.setProgress(0);
                pbTempProgressFourRight.setText("");
            }

            // The voltage label and the bar colour are set from whether the eight over-voltage
            // characters are all zero.
            if (NumUtils.isAllZero(batteryOverVol)) {
                tvVolWarnInfo.setVisibility(View.GONE);
                pbVolProgress.setColor(Color.BLUE);
            } else {
                tvVolWarnInfo.setVisibility(View.VISIBLE);
                pbVolProgress.setColor(Color.RED);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvVolWarnInfo.setText(getString(R.string.vol_exceed_vol));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvVolWarnInfo.setText(getString(R.string.vol_exceed_vol_ger));
                }
            }
            // This runs after the over-voltage block and shares its label and bar colour: it only
            // shows its own warning, so under-voltage wins when both are set and neither is hidden.
            if (!NumUtils.isAllZero(batteryLessVol)) {
                tvVolWarnInfo.setVisibility(View.VISIBLE);
                pbVolProgress.setColor(Color.RED);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvVolWarnInfo.setText(getString(R.string.vol_less_vol));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvVolWarnInfo.setText(getString(R.string.vol_less_vol_ger));
                }
            }
            //B2、B3 短路保护
            if (BinaryUtils.getB3B2(batteryRunWarnInfo) == 0) {
                // A clear short-circuit flag hides the shared current label. The charge and
                // discharge checks below only show the label and overwrite its text, so when
                // several flags are set, the discharge text, written last, is what remains.
                tvQuaWarnInfo.setVisibility(View.GONE);
            } else {
                tvQuaWarnInfo.setVisibility(View.VISIBLE);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_disconnect));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_disconnect_ger));
                }
            }
            //B8、B9 充电保护
            if (BinaryUtils.getB9B8(batteryRunWarnInfo) == 0) {
                // Charge flags colour only the Right bar, and discharge flags only the Left bar.
                pbQuaProgressRight.setColor(Color.BLUE);
            } else {
                tvQuaWarnInfo.setVisibility(View.VISIBLE);
                pbQuaProgressRight.setColor(Color.RED);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_exceed_enter));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_exceed_enter_ger));
                }
            }
            //B10、B11 放电保护
            if (BinaryUtils.getB11B10(batteryRunWarnInfo) == 0) {
                pbQuaProgressLeft.setColor(Color.BLUE);
            } else {
                tvQuaWarnInfo.setVisibility(View.VISIBLE);
                pbQuaProgressLeft.setColor(Color.RED);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_exceed_out));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_exceed_out_ger));
                }
            }

            // Each flag word is used only when it has exactly four characters. Character i (0 to
            // 3) is the flag for sensor i+1, and only the digit 1 counts, so "1001" marks sensors
            // one and four. This high-temperature pass also hides the label of each sensor without
            // the flag.
            if (batteryTempHigh0104.length() == 4) {
                if (batteryTempHigh0104.substring(0, 1).equals("1")) {
                    tvTempWarnInfoOne.setVisibility(View.VISIBLE);
                    pbTempProgressOneRight.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvTempWarnInfoOne.setText(getString(R.string.temp_high));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvTempWarnInfoOne.setText(getString(R.string.temp_high_ger));
                    }
                } else {
                    tvTempWarnInfoOne.setVisibility(View.GONE);
                    pbTempProgressOneRight.setColor(Color.BLUE);
                }
                if (batteryTempHigh0104.substring(1, 2).equals("1")) {
                    tvTempWarnInfoTwo.setVisibility(View.VISIBLE);
                    pbTempProgressTwoRight.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvTempWarnInfoTwo.setText(getString(R.string.temp_high));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvTempWarnInfoTwo.setText(getString(R.string.temp_high_ger));
                    }
                } else {
                    tvTempWarnInfoTwo.setVisibility(View.GONE);
                    pbTempProgressTwoRight.setColor(Color.BLUE);
                }
                if (batteryTempHigh0104.substring(2, 3).equals("1")) {
                    tvTempWarnInfoThree.setVisibility(View.VISIBLE);
                    pbTempProgressThreeRight.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvTempWarnInfoThree.setText(getString(R.string.temp_high));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvTempWarnInfoThree.setText(getString(R.string.temp_high_ger));
                    }
                } else {
                    tvTempWarnInfoThree.setVisibility(View.GONE);
                    pbTempProgressThreeRight.setColor(Color.BLUE);
                }
                if (batteryTempHigh0104.substring(3, 4).equals("1")) {
                    tvTempWarnInfoFour.setVisibility(View.VISIBLE);
                    pbTempProgressFourRight.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvTempWarnInfoFour.setText(getString(R.string.temp_high));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvTempWarnInfoFour.setText(getString(R.string.temp_high_ger));
                    }
                } else {
                    tvTempWarnInfoFour.setVisibility(View.GONE);
                    pbTempProgressFourRight.setColor(Color.BLUE);
                }
            }

            // This runs after the high-temperature block and shares its labels: it only shows its
            // own warning, so low temperature wins when both are set and neither is hidden.
            if (batteryTempLow0104.length() == 4) {
                if (batteryTempLow0104.substring(0, 1).equals("1")) {
                    tvTempWarnInfoOne.setVisibility(View.VISIBLE);
                    pbTempProgressOneLeft.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvTempWarnInfoOne.setText(getString(R.string.temp_low));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvTempWarnInfoOne.setText(getString(R.string.temp_low_ger));
                    }
                } else {
                    pbTempProgressOneLeft.setColor(Color.BLUE);
                }
                if (batteryTempLow0104.substring(1, 2).equals("1")) {
                    tvTempWarnInfoTwo.setVisibility(View.VISIBLE);
                    pbTempProgressTwoLeft.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvTempWarnInfoTwo.setText(getString(R.string.temp_low));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvTempWarnInfoTwo.setText(getString(R.string.temp_low_ger));
                    }
                } else {
                    pbTempProgressTwoLeft.setColor(Color.BLUE);
                }
                if (batteryTempLow0104.substring(2, 3).equals("1")) {
                    tvTempWarnInfoThree.setVisibility(View.VISIBLE);
                    pbTempProgressThreeLeft.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvTempWarnInfoThree.setText(getString(R.string.temp_low));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvTempWarnInfoThree.setText(getString(R.string.temp_low_ger));
                    }
                } else {
                    pbTempProgressThreeLeft.setColor(Color.BLUE);
                }
                if (batteryTempLow0104.substring(3, 4).equals("1")) {
                    tvTempWarnInfoFour.setVisibility(View.VISIBLE);
                    pbTempProgressFourLeft.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvTempWarnInfoFour.setText(getString(R.string.temp_low));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvTempWarnInfoFour.setText(getString(R.string.temp_low_ger));
                    }
                } else {
                    pbTempProgressFourLeft.setColor(Color.BLUE);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the JiaBaiDa readings, then schedules the next request after 1000 ms. Any exception is
     * caught, but one thrown before that last step leaves no request scheduled, because the 200 ms
     * retry was removed when the frame was accepted.
     */
    private void refreshUiJiaBaiDa() {
        Log.d("bmsdebug", "refreshUiJiaBaiDa~");
        try {
            xcrProgress.setProgress(Integer.parseInt(batteryQua));
            // Voltage here is printed as a plain double divided by 100, without keepTwo. A raw
            // 1260 shows as 12.6V with progress 70.
            pbVolProgress.setText(Double.parseDouble(batteryVol) / 100 + "V");
            pbVolProgress.setProgress((int) (Double.parseDouble(batteryVol) / 18));
            if (Double.parseDouble(batteryEle) < 0) {
                // The cast applies to the magnitude before the integer division, so -7.5 gives
                // progress 7 / 2 = 3 and the text -7.5A.
                int fallEle = (int) Math.abs(Double.parseDouble(batteryEle)) / 2;
                String showEle = "-" + Math.abs(Double.parseDouble(batteryEle)) + "A";
                pbQuaProgressLeft.setText(showEle);
                pbQuaProgressLeft.setProgress(fallEle);
                pbQuaProgressRight.setProgress(0);
                pbQuaProgressRight.setText("");
            } else if (Double.parseDouble(batteryEle) > 0) {
                int fallEle = (int) Double.parseDouble(batteryEle) / 2;
                String showEle = Double.parseDouble(batteryEle) + "A";
                pbQuaProgressRight.setText(showEle);
                pbQuaProgressRight.setProgress(fallEle);
                pbQuaProgressLeft.setProgress(0);
                pbQuaProgressLeft.setText("");
            } else {
                pbQuaProgressLeft.setProgress(0);
                pbQuaProgressRight.setProgress(0);
                pbQuaProgressLeft.setText("");
                pbQuaProgressRight.setText("");
            }

            // Rows beyond the sensor count are hidden, and nothing here shows them again, so a
            // later reply with a higher count leaves them hidden. A count of 0 hides nothing and
            // updates no bar. A count above 4 redraws all four bars from values stored by an
            // earlier reply.
            switch (tempCount) {
                case 1:
                    llBatteryTempTwo.setVisibility(View.GONE);
                    llBatteryTempThree.setVisibility(View.GONE);
                    llBatteryTempFour.setVisibility(View.GONE);
                    break;
                case 2:
                    llBatteryTempThree.setVisibility(View.GONE);
                    llBatteryTempFour.setVisibility(View.GONE);
                    break;
                case 3:
                    llBatteryTempFour.setVisibility(View.GONE);
                    break;
            }
            if (tempCount >= 1) {
                if (batteryTempOne < 0) {
                    int fallTempOne = Math.abs(batteryTempOne) / 5;
                    String showTempOne = "-" + Math.abs(batteryTempOne) / 10f + "℃";
                    pbTempProgressOneLeft.setText(showTempOne);
                    pbTempProgressOneLeft.setProgress(fallTempOne);
                    pbTempProgressOneRight.setProgress(0);
                    pbTempProgressOneRight.setText("");
                } else if (batteryTempOne > 0) {
                    int fallTempOne = Math.abs(batteryTempOne) / 10;
                    String showTempOne = batteryTempOne / 10f + "℃";
                    pbTempProgressOneRight.setText(showTempOne);
                    pbTempProgressOneRight.setProgress(fallTempOne);
                    pbTempProgressOneLeft.setProgress(0);
                    pbTempProgressOneLeft.setText("");
                } else {
                    pbTempProgressOneLeft.setProgress(0);
                    pbTempProgressOneLeft.setText("");
                    pbTempProgressOneRight.setProgress(0);
                    pbTempProgressOneRight.setText("");
                }
            }

            if (tempCount >= 2) {
                if (batteryTempTwo < 0) {
                    int fallTempTwo = Math.abs(batteryTempTwo) / 5;
                    String tempTwo = "-" + Math.abs(batteryTempTwo) / 10f + "℃";
                    pbTempProgressTwoLeft.setText(tempTwo);
                    pbTempProgressTwoLeft.setProgress(fallTempTwo);
                    pbTempProgressTwoRight.setProgress(0);
                    pbTempProgressTwoRight.setText("");
                } else if (batteryTempTwo > 0) {
                    int fallTempTwo = Math.abs(batteryTempTwo) / 10;
                    String tempTwo = batteryTempTwo / 10f + "℃";
                    pbTempProgressTwoRight.setText(tempTwo);
                    pbTempProgressTwoRight.setProgress(fallTempTwo);
                    pbTempProgressTwoLeft.setProgress(0);
                    pbTempProgressTwoLeft.setText("");
                } else {
                    pbTempProgressTwoLeft.setProgress(0);
                    pbTempProgressTwoLeft.setText("");
                    pbTempProgressTwoRight.setProgress(0);
                    pbTempProgressTwoRight.setText("");
                }
            }

            if (tempCount >= 3) {
                if (batteryTempThree < 0) {
                    int fallTempThree = Math.abs(batteryTempThree) / 5;
                    String tempThree = "-" + Math.abs(batteryTempThree) / 10f + "℃";
                    pbTempProgressThreeLeft.setText(tempThree);
                    pbTempProgressThreeLeft.setProgress(fallTempThree);
                    pbTempProgressThreeRight.setProgress(0);
                    pbTempProgressThreeRight.setText("");
                } else if (batteryTempThree > 0) {
                    int fallTempThree = Math.abs(batteryTempThree) / 10;
                    String tempThree = batteryTempThree / 10f + "℃";
                    pbTempProgressThreeRight.setText(tempThree);
                    pbTempProgressThreeRight.setProgress(fallTempThree);
                    pbTempProgressThreeLeft.setProgress(0);
                    pbTempProgressThreeLeft.setText("");
                } else {
                    pbTempProgressThreeLeft.setProgress(0);
                    pbTempProgressThreeLeft.setText("");
                    pbTempProgressThreeRight.setProgress(0);
                    pbTempProgressThreeRight.setText("");
                }
            }

            if (tempCount >= 4) {
                if (batteryTempFour < 0) {
                    int fallTempFour = Math.abs(batteryTempFour) / 5;
                    String tempFour = "-" + Math.abs(batteryTempFour) / 10f + "℃";
                    pbTempProgressFourLeft.setText(tempFour);
                    pbTempProgressFourLeft.setProgress(fallTempFour);
                    pbTempProgressFourRight.setProgress(0);
                    pbTempProgressFourRight.setText("");
                } else if (batteryTempFour > 0) {
                    int fallTempFour = Math.abs(batteryTempFour) / 10;
                    String tempFour = batteryTempFour / 10f + "℃";
                    pbTempProgressFourRight.setText(tempFour);
                    pbTempProgressFourRight.setProgress(fallTempFour);
                    pbTempProgressFourLeft.setProgress(0);
                    pbTempProgressFourLeft.setText("");
                } else {
                    pbTempProgressFourLeft.setProgress(0);
                    pbTempProgressFourLeft.setText("");
                    pbTempProgressFourRight.setProgress(0);
                    pbTempProgressFourRight.setText("");
                }
            }

            // Both voltage blocks test isNoVolWarnInfo first, so with no warning the label is
            // hidden twice. With a warning present, the under-voltage check runs second, and its
            // text wins when both flags hold. If neither the exceed nor the less check holds, the
            // label keeps its earlier state.
            if (BinaryUtils.isNoVolWarnInfo(baiJiaDaWarnInfo)) {
                tvVolWarnInfo.setVisibility(View.GONE);
                pbVolProgress.setColor(Color.BLUE);
            } else {
                if (BinaryUtils.isVolWarnExceed(baiJiaDaWarnInfo)) {
                    tvVolWarnInfo.setVisibility(View.VISIBLE);
                    pbVolProgress.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvVolWarnInfo.setText(getString(R.string.vol_exceed_vol));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvVolWarnInfo.setText(getString(R.string.vol_exceed_vol_ger));
                    }
                }
            }

            if (BinaryUtils.isNoVolWarnInfo(baiJiaDaWarnInfo)) {
                tvVolWarnInfo.setVisibility(View.GONE);
                pbVolProgress.setColor(Color.BLUE);
            } else {
                if (BinaryUtils.isVolWarnLess(baiJiaDaWarnInfo)) {
                    tvVolWarnInfo.setVisibility(View.VISIBLE);
                    pbVolProgress.setColor(Color.RED);
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        tvVolWarnInfo.setText(getString(R.string.vol_less_vol));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        tvVolWarnInfo.setText(getString(R.string.vol_less_vol_ger));
                    }
                }
            }

            // Here the short-circuit check runs first and the charge check last, so with several
            // flags set the charge text is the one shown. This is the reverse of refreshUI, where
            // discharge is written last.
            if (BinaryUtils.isQuaShortCircuitProtect(baiJiaDaWarnInfo)) {
                tvQuaWarnInfo.setVisibility(View.VISIBLE);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_disconnect));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_disconnect_ger));
                }
            } else {
                tvQuaWarnInfo.setVisibility(View.GONE);
            }

            if (BinaryUtils.isQuaDischargeProtect(baiJiaDaWarnInfo)) {
                tvQuaWarnInfo.setVisibility(View.VISIBLE);
                pbQuaProgressLeft.setColor(Color.RED);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_exceed_out));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_exceed_out_ger));
                }
            } else {
                pbQuaProgressLeft.setColor(Color.BLUE);
            }

            if (BinaryUtils.isQuaChargeProtect(baiJiaDaWarnInfo)) {
                tvQuaWarnInfo.setVisibility(View.VISIBLE);
                pbQuaProgressRight.setColor(Color.RED);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_exceed_enter));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvQuaWarnInfo.setText(getString(R.string.ele_exceed_enter_ger));
                }
            } else {
                pbQuaProgressRight.setColor(Color.BLUE);
            }

            // In this format only sensor one gets temperature warnings. The low check runs second,
            // so its text wins when both are set, and it never hides the label.
            if (BinaryUtils.isTempHighWarn(baiJiaDaWarnInfo)) {
                tvTempWarnInfoOne.setVisibility(View.VISIBLE);
                pbTempProgressOneRight.setColor(Color.RED);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvTempWarnInfoOne.setText(getString(R.string.temp_high));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvTempWarnInfoOne.setText(getString(R.string.temp_high_ger));
                }
            } else {
                tvTempWarnInfoOne.setVisibility(View.GONE);
                pbTempProgressOneRight.setColor(Color.BLUE);
            }

            if (BinaryUtils.isTempLowWarn(baiJiaDaWarnInfo)) {
                tvTempWarnInfoOne.setVisibility(View.VISIBLE);
                pbTempProgressOneLeft.setColor(Color.RED);
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    tvTempWarnInfoOne.setText(getString(R.string.temp_low));
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    tvTempWarnInfoOne.setText(getString(R.string.temp_low_ger));
                }
            } else {
                pbTempProgressOneLeft.setColor(Color.BLUE);
            }
            // Posted from here rather than from the handler, so a new request goes out only after
            // a reply has been drawn.
            mHandler.sendEmptyMessageDelayed(MSG_START_JIABAIDA, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes every bar and caption after a disconnect. Warning labels, bar colours and hidden
     * temperature rows are left as they were.
     */
    private void resetViewWhenDisconnect() {
        xcrProgress.setProgress(0);
        pbVolProgress.setProgress(0);
        pbVolProgress.setText("");
        pbQuaProgressLeft.setProgress(0);
        pbQuaProgressLeft.setText("");
        pbQuaProgressRight.setProgress(0);
        pbQuaProgressRight.setText("");
        pbTempProgressOneLeft.setProgress(0);
        pbTempProgressOneLeft.setText("");
        pbTempProgressOneRight.setProgress(0);
        pbTempProgressOneRight.setText("");
        pbTempProgressTwoLeft.setProgress(0);
        pbTempProgressTwoLeft.setText("");
        pbTempProgressTwoRight.setProgress(0);
        pbTempProgressTwoRight.setText("");
        pbTempProgressThreeLeft.setProgress(0);
        pbTempProgressThreeLeft.setText("");
        pbTempProgressThreeRight.setProgress(0);
        pbTempProgressThreeRight.setText("");
        pbTempProgressFourLeft.setProgress(0);
        pbTempProgressFourLeft.setText("");
        pbTempProgressFourRight.setProgress(0);
        pbTempProgressFourRight.setText("");
    }

    private TextView tvTitle;
    private TextView tvVolTitle;
    private TextView tvEleTitle;
    private TextView tvTemp1Title;
    private TextView tvTemp2Title;
    private TextView tvTemp3Title;
    private TextView tvTemp4Title;
    private StringBuilder jiaBaiDaSb;
}
