/*
 * Reads the stored warning records from a connected BLE device and shows them in a list, in two
 * phases driven by messages on mHandler. onResume schedules MSG_BEGIN_NEW, which shows a spinner
 * and sends the count request every 500 ms until a reply arrives. Each record is then requested
 * one at a time, with a resend after 500 ms if no reply arrives. Notification bytes are collected
 * as hex in sb until the last four hex characters equal the CRC of the rest. The shared field
 * command then decides whether the buffer is parsed as the count or as one record.
 */
package com.pelvitix.battery.main;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.junkchen.blelib.BleListener;
import com.junkchen.blelib.BleService;
import com.pelvitix.battery.main.adapter.MessageAdapter;
import com.pelvitix.battery.main.utils.Config;
import com.pelvitix.battery.main.utils.NumUtils;
import com.pelvitix.battery.main.utils.UUIDHelper;

import java.util.ArrayList;
import java.util.List;

public class WarnMessageActivity extends AppCompatActivity {

    public static final int COMMAND_TWO = 2;
    /**
     * The kind of request last sent, and so how the next CRC-valid reply is parsed; while it is
     * -1, a reply is not parsed and starts nothing.
     */
    private int command = -1;

    private List<WarnMessage> messagesList;
    private MessageAdapter mMessageAdapter;
    private ListView lvWarnList;
    private TextView tvWarnTitle;
    private RelativeLayout rlNoWarning;

    private BleService mBleService;
    /**
     * A reply can come split over several notifications, so the hex text is appended here and the
     * buffer is replaced before each new request.
     */
    private StringBuilder sb = new StringBuilder();

    /**
     * Ends the repeated count request once the count reply is parsed or the back key is pressed.
     */
    private boolean hasGetWarnMessageNumber = false;
    private int totalWarnMessageNumber = 0;

    /**
     * Index of the next record to request; it rises once per CRC-valid record reply, even one too
     * short to hold a record.
     */
    private int curGetWarnMessageTimes = 0;

    private ProgressDialog progressDialog;

    /**
     * True from sending a record request until its reply arrives; MSG_CHECK_RECEIVE resends only
     * while it holds.
     */
    private boolean sending = false;

    /**
     * Starts true and is cleared on a disconnect or when onResume finds no GATT. After that,
     * MSG_BEGIN_NEW sends the count request once without scheduling a repeat.
     */
    private boolean isConnect = true;

    private int warnStyle = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_warn_message);

        initView();

        // These two device types get the no-warning panel instead of the list; init is skipped, so
        // no BLE listeners are set and onResume sends nothing.
        if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10 || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_GUANJUN) {
            rlNoWarning.setVisibility(View.VISIBLE);
            tvWarnTitle.setVisibility(View.GONE);
            lvWarnList.setVisibility(View.GONE);
            return;
        } else {
            rlNoWarning.setVisibility(View.GONE);
            tvWarnTitle.setVisibility(View.VISIBLE);
            lvWarnList.setVisibility(View.VISIBLE);
        }

        init();

    }

    private void initView() {
        messagesList = new ArrayList<>();
        lvWarnList = findViewById(R.id.lvWarnList);
        tvWarnTitle = findViewById(R.id.tvWarnTitle);
        rlNoWarning = findViewById(R.id.rlNoWarning);
        loadText();
    }

    private void loadText() {
        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvWarnTitle.setText(getString(R.string.warn_info_title));
        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
            tvWarnTitle.setText(getString(R.string.warn_info_title_ger));
        }
    }

    private void updateTitle() {
        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvWarnTitle.setText(getString(R.string.warn_info_title) + "("+totalWarnMessageNumber+")");
        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
            tvWarnTitle.setText(getString(R.string.warn_info_title_ger) + "("+totalWarnMessageNumber+")");
        }
    }

    private void init() {

        // Without a service, listeners are not set and both send methods skip the write through
        // their null checks.
        if ((mBleService = ServiceKeeper.getBleService()) == null) {
            return;
        }

        mBleService.setOnDataAvailableListener(new BleListener.OnDataAvailableListener() {

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                //返回资料
                String result = NumUtils.bytesToHexString(characteristic.getValue());
                Log.d("bletrace", "return data " + result);

                sb.append(result);

                String resultInString = sb.toString();

                // Four hex characters are the two-byte CRC, so a longer buffer is split there. For
                // example, a 14-character buffer gives a 10-character payload and a 4-character
                // CRC.
                if (resultInString.length() > 4) {
                    String payload = resultInString.substring(0, resultInString.length() - 4);
                    String receivedCrc = resultInString.substring(resultInString.length() - 4, resultInString.length());
                    Log.d("bletrace", "payload is " + payload);
                    Log.d("bletrace", "received crc is " + receivedCrc + ", crc is " + NumUtils.getCRC(payload));

                    // A mismatch usually means the reply is still incomplete; the buffer is kept,
                    // and the next notification is appended before checking again.
                    if (!NumUtils.getCRC(payload).equalsIgnoreCase(receivedCrc)) {
                        // 交验和不匹配，等待更多数据
                        return;
                    }

                    // The whole buffer, CRC included, is parsed, so offsets in parserResult count
                    // from the first byte of the reply.
                    parserResult(resultInString, command);

                    if (command == COMMAND_TWO) {
                        Log.d("bletrace", "getWarnMessageNumber set true");
                        hasGetWarnMessageNumber = true;
                        dismissDialog();

                        // The count is known, so record fetching starts after 100 ms; with a count
                        // of 0, no record request is sent.
                        mHandler.sendEmptyMessageDelayed(MSG_GET_ONE_MESSAGE, 100);
                    } else if (command == COMMAND_THREE_NEW) {
                        // 说明收到告警回复
                        sending = false;
                        // The reply arrived, so the pending resend is dropped before the next
                        // record is requested.
                        mHandler.removeMessages(MSG_CHECK_RECEIVE);
                        mHandler.sendEmptyMessageDelayed(MSG_GET_ONE_MESSAGE, 100);
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            }
        });

        mBleService.setOnConnectListener(new BleListener.OnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("bletrace", "Detail ble disconnect~");
                    isConnect = false;
                    // Connection callbacks hand the work to mHandler, so the spinner is dismissed
                    // in the handler's message order.
                    stopAndClear();
                }
            }
        });

    }

    public static final int COMMAND_THREE_NEW = 4;


    private void sendCommandToGetWarnMessageNumber(String commandString) {

        Log.d("bletrace", "sendCommandToGetWarnMessageNumber");

        command = COMMAND_TWO;

        sb = new StringBuilder();

        // An empty argument selects the fixed count request; the CRC is appended as hex before the
        // string is turned into bytes.
        if (commandString.equals("")) {
            commandString = "AA0427100001";
        }

        String crcCode = NumUtils.getCRC(commandString);
        Log.d("bletrace", "send command " + commandString + crcCode);

        if (mBleService != null) {
            mBleService.writeCharacteristic(
                    UUIDHelper.getServiceUUID().toString(),
                    UUIDHelper.getServiceWriteUUID().toString(),
                    NumUtils.hexStringToByte(commandString + crcCode));
        }

    }

    private void sendCommandToGetWarnMessageNew() {
        sb = new StringBuilder();
        Log.d("bletrace", "curGetWarnMessageTimes is " + curGetWarnMessageTimes);
        if (curGetWarnMessageTimes < totalWarnMessageNumber) {
            command = COMMAND_THREE_NEW;
            // Records sit 5 apart from 10001, which matches the 0005 length field sent with each
            // request. For example, index 0 gives 10001 and index 2 gives 10011, and this decimal
            // text is converted to hex.
            String startAddress = "" + ((curGetWarnMessageTimes * 5) + 10001);
            String commandString = "AA04" + NumUtils.intStringToHex(startAddress) + "0005";
            String crcCode = NumUtils.getCRC(commandString);
            Log.d("bletrace", "send command " + commandString + crcCode);

            if (mBleService != null) {
                mBleService.writeCharacteristic(
                        UUIDHelper.getServiceUUID().toString(),
                        UUIDHelper.getServiceWriteUUID().toString(),
                        NumUtils.hexStringToByte(commandString + crcCode));
            }
            sending = true;
            // While `sending` stays true, the check 500 ms later sends the same request again.
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_RECEIVE,500);
        } else {
            // All records have been read, so the resend loop stops here.
            sending = false;
            mHandler.removeMessages(MSG_CHECK_RECEIVE);
        }
    }

    private void parserResult(String result, int command) {
        if (command == COMMAND_TWO) {
            // The count is the 16-bit value in hex characters 6 to 10, that is, bytes 3 and 4 of
            // the reply. For example, "0003" gives 3. The reply must hold at least 10 hex
            // characters.
            totalWarnMessageNumber = Integer.valueOf(result.substring(6, 10), 16);
            Log.d("bletrace", "warn message number is " + totalWarnMessageNumber);
        } else if (command == COMMAND_THREE_NEW) {
            // The index rises before the length check, so a short reply moves on to the next
            // record instead of asking for the same one again.
            curGetWarnMessageTimes++;
            // A reply too short for a record, such as an error reply, is skipped.
            if (result.length() < 30) {
                return;
            }
            // A record is the 10 bytes after the three-byte header. Year, month, day, hour, minute
            // and second take one byte each, and style and extra info take two bytes each; all are
            // kept as raw hex text.
            String warnMessageString = result.substring(6, 26);
            WarnMessage message = new WarnMessage();
            message.setYear(warnMessageString.substring(0, 2));
            message.setMonth(warnMessageString.substring(2, 4));
            message.setDay(warnMessageString.substring(4, 6));
            message.setHour(warnMessageString.substring(6, 8));
            message.setMinute(warnMessageString.substring(8, 10));
            message.setSecond(warnMessageString.substring(10, 12));
            message.setStyle(warnMessageString.substring(12, 16));
            message.setMoreInfo(warnMessageString.substring(16, 20));
            messagesList.add(message);

            // The list view is refreshed through mHandler after each record is added.
            mHandler.sendEmptyMessage(MSG_REFRESH_UI_NEW);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("bletrace", "warn message begin~");

        if (UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_SLPO10 || UUIDHelper.getTypeDevice() == UUIDHelper.TYPE_GUANJUN) {
            return;
        }

        // Clearing here and the resets in onPause make every return to the screen read all records
        // from the start.
        messagesList.clear();
        mHandler.sendEmptyMessageDelayed(MSG_BEGIN_NEW, 500);

        // check is connected
        if (mBleService != null && mBleService.getBluetoothGatt() == null) {
            isConnect = false;
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending steps are cancelled and counters reset so that no request or retry keeps running
        // while the screen is hidden.
        messagesList.clear();
        hasGetWarnMessageNumber = false;
        curGetWarnMessageTimes = 0;
        sending = false;
        totalWarnMessageNumber = 0;
        mHandler.removeMessages(MSG_BEGIN_NEW);
        mHandler.removeMessages(MSG_CHECK_RECEIVE);
        mHandler.removeMessages(MSG_REFRESH_UI_NEW);
        mHandler.removeMessages(MSG_GET_ONE_MESSAGE);
        mHandler.removeMessages(MSG_DISCONNECT);

    }


    public static final int MSG_REFRESH_UI_NEW = 2;
    public static final int MSG_BEGIN_NEW = 3;
    public static final int MSG_GET_ONE_MESSAGE = 4;
    public static final int MSG_CHECK_RECEIVE = 5;
    public static final int MSG_DISCONNECT = 6;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The adapter is made when the first record arrives and then updated with the same
            // list on later records.
            if (msg.what == MSG_REFRESH_UI_NEW) {
                if (mMessageAdapter == null) {
                    mMessageAdapter = new MessageAdapter(WarnMessageActivity.this, messagesList);
                    lvWarnList.setAdapter(mMessageAdapter);
                } else {
                    mMessageAdapter.update(messagesList);
                }

                updateTitle();

            } else if (msg.what == MSG_BEGIN_NEW) {
                // Until the count reply arrives, the spinner stays up and the request repeats
                // every 500 ms while connected.
                if (!hasGetWarnMessageNumber) {
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        showDialog(getString(R.string.getting_warn_message_list));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        showDialog(getString(R.string.getting_warn_message_list_ger));
                    }

                    sendCommandToGetWarnMessageNumber("");

                    if (isConnect) {
                        mHandler.sendEmptyMessageDelayed(MSG_BEGIN_NEW,500);
                    }
                } else {
                    mHandler.removeMessages(MSG_BEGIN_NEW);
                }
            } else if (msg.what == MSG_GET_ONE_MESSAGE) {

                updateTitle();

                // With a count of 0, the call below finds no record to fetch and only clears
                // sending and the resend.
                if (totalWarnMessageNumber == 0) {
                    Toast.makeText(WarnMessageActivity.this, "no alarm information", Toast.LENGTH_SHORT).show();
                }
                sendCommandToGetWarnMessageNew();
            } else if (msg.what == MSG_CHECK_RECEIVE) {

                // A reply clears sending first, so a late check sends no duplicate request.
                if (sending) {
                    sendCommandToGetWarnMessageNew();
                }
            } else if (msg.what == MSG_DISCONNECT) {
                // 断开连接，停止会话和清理
                mHandler.removeMessages(MSG_BEGIN_NEW);
                // The record resend is not cancelled here; it stops once sending is cleared.
                dismissDialog();
            }
        }
    };

    public void showDialog(String text) {
        // The message text is set only when the dialog is created; re-showing a hidden dialog
        // keeps its old text.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(text);
            progressDialog.show();
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        // Set to null so the next showDialog builds a fresh dialog with new text.
        progressDialog = null;
    }

    private void stopAndClear() {
        mHandler.sendEmptyMessage(MSG_DISCONNECT);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Setting the flag makes any MSG_BEGIN_NEW that is still queued stop instead of
            // sending again, and the pending steps are removed before the screen finishes.
            hasGetWarnMessageNumber = true;
            dismissDialog();
            mHandler.removeMessages(MSG_BEGIN_NEW);
            mHandler.removeMessages(MSG_CHECK_RECEIVE);
            mHandler.removeMessages(MSG_REFRESH_UI_NEW);
            mHandler.removeMessages(MSG_GET_ONE_MESSAGE);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
