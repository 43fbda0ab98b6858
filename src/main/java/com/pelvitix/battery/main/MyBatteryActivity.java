/*
 * Lists nearby Bluetooth LE devices whose names start with "SLP", lets the user connect to one,
 * and opens CharacteristicActivity once that device's GATT services are discovered. onCreate binds
 * BleService and registers bleReceiver. When the service connects, a SERVICE_BIND message on
 * mHandler installs the GATT listeners. Scan, connect and disconnect results then come back as
 * broadcasts that edit deviceList and refresh deviceAdapter. Scanning waits on a chain of runtime
 * permission requests whose results re-enter through onRequestPermissionsResult. The English or
 * German choice is held in Config and in shared preferences, and the screen's strings are picked
 * from it.
 */
package com.pelvitix.battery.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.junkchen.blelib.BleListener;
import com.junkchen.blelib.BleService;
import com.pelvitix.battery.main.adapter.CommonAdapter;
import com.pelvitix.battery.main.adapter.ViewHolder;
import com.pelvitix.battery.main.utils.Config;
import com.pelvitix.battery.main.utils.UUIDHelper;
import com.pelvitix.battery.main.utils.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyBatteryActivity extends AppCompatActivity {
    private TextView tvBatteryTitle;
    private TextView tvScan;
    private RelativeLayout rlScan;
    private ListView lstv_devList;
    private TextView tvSelectLanguage;
    private RelativeLayout rlLookDetail;
    private SharedPreferences.Editor mEditor;
    private static final String TAG = "jdoe";
    /**
     * Each entry holds "name" (String), "address" (String) and "isConnect" (Boolean), and the
     * adapter, the broadcast handlers and the ordered insert all read these keys. A connect tap
     * cuts the list down to one entry, so index 0 is then the device being connected.
     */
    private List<Map<String,Object>> deviceList;
    private BleService mBleService;
    public static final int SERVICE_BIND = 1;
    public static final int SERVICE_SHOW = 2;
    /**
     * Set from the tapped row just before connect is called, together with connDeviceName.
     */
    private String connDeviceAddress;
    private String connDeviceName;
    /**
     * Cleared on a disconnect together with characteristicList; nothing in this class adds to
     * either.
     */
    private List<String> serviceList;
    private List<String[]> characteristicList;
    private List<BluetoothGattService> gattServiceList;

    /**
     * Replaced by each showDialog call and set to null by dismissDialog, so calling dismissDialog
     * with no open dialog does nothing.
     */
    private ProgressDialog progressDialog;
    // 标记是否已经连接
    private boolean isConnect = false;
    private CommonAdapter<Map<String, Object>> deviceAdapter;

    /**
     * Carries only ACTION_STATE_CHANGED, for mReceiver, which is registered in onResume and
     * unregistered in onPause.
     */
    private IntentFilter mFilter;
    /**
     * True during the window after a first back press; MSG_BACK clears it 5000 ms later.
     */
    private boolean backFirst = false;
    public static final int MSG_BACK = 3;

    /**
     * Preference key under which choice 1 (English) or 2 (German) is saved; onResume reads it with
     * English as the default.
     */
    public static final String LANGUAGE_CHOICE = "language_choice";
    public static final int CHOICE_ENGLISH = 1;
    public static final int CHOICE_GERMAN = 2;

    private RadioGroup rgLanguage;
    private RadioButton rbEnglish;
    private RadioButton rbGerman;
    private CheckBox cbCheckEnglish;
    private CheckBox cbCheckGerman;
    private SharedPreferences mPreference;

    private TextView tvVersionInfo;
    private TextView tvCompanyName;
    private TextView tvCompanyNet;
    private TextView tvContactInfo;
    private TextView tvContactInfo1;

    /**
     * Request code used by verifyIfRequestPermission and matched in onRequestPermissionsResult; it
     * shares the value 1 with SERVICE_BIND, but the two go to different callbacks.
     */
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private ImageView ivScanStatus;
    /**
     * Holds the result of bindService; doUnBindService only unbinds when it is true.
     */
    private boolean mIsBind;
    /**
     * initView must run before initAdapter, because initAdapter sets the adapter on lstv_devList.
     * bleReceiver is registered here as not exported and stays registered until onDestroy, so it
     * keeps receiving BleService broadcasts while other screens are in front.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_battery);
        initView();
        initAdapter();

        // 注册广播接受者
        registerReceiver(bleReceiver, makeIntentFilter(),RECEIVER_NOT_EXPORTED);
        // 绑定服务
        doBindService();
        // mPreference stores the language choice and mEditor serves clearTemp; onResume reads
        // mPreference, so it must exist before the first resume.
        mPreference = getSharedPreferences(Config.SHARE_PREFERENCE, MODE_PRIVATE);
        mEditor = mPreference.edit();
        // Starts the storage-then-Bluetooth permission chain. Scanning itself starts only from a
        // scan tap, a Bluetooth-on broadcast or a permission result.
        verifyReadWritePermission();
    }

    /**
     * Asks for storage first, and asks for the Bluetooth group only once storage is granted. A
     * storage grant re-enters through REQ_PERM_EXTERNAL_STORAGE.
     */
    private void verifyReadWritePermission(){
         // 1.检测是否已经获取到授权
        if (Build.VERSION.SDK_INT > 21){
            // Only WRITE_EXTERNAL_STORAGE is checked, but read and write are requested together;
            // the answer comes back under REQ_PERM_EXTERNAL_STORAGE.
            if (ActivityCompat.checkSelfPermission(MyBatteryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(MyBatteryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(MyBatteryActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Config.REQ_PERM_EXTERNAL_STORAGE);
            }else{
                // 2.申请蓝牙权限
                if (ActivityCompat.checkSelfPermission(
                        MyBatteryActivity.this,
                        Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(MyBatteryActivity.this, Manifest.permission.BLUETOOTH_SCAN);
                    // The same six permissions that requestScanPermission checks are requested
                    // here under REQ_PERM_BLUETOOTH. A grant re-runs this method, which then finds
                    // BLUETOOTH_SCAN granted and asks for nothing more.
                    ActivityCompat.requestPermissions(
                            MyBatteryActivity.this,
                            new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_PRIVILEGED, Manifest.permission.ACCESS_FINE_LOCATION},
                            Config.REQ_PERM_BLUETOOTH
                    );
                }
            }
        }
    }

    private void requestScanPermission(){
        // Scans only when all six permissions are granted. Otherwise it asks for them with
        // REQ_AFTER_BLUETOOTH, whose grant starts the scan.
        if (ContextCompat.checkSelfPermission(
                MyBatteryActivity.this,
                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
          MyBatteryActivity.this,
          Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
            MyBatteryActivity.this,
            Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
            MyBatteryActivity.this,
            Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
            MyBatteryActivity.this,
            Manifest.permission.BLUETOOTH_PRIVILEGED) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
            MyBatteryActivity.this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ){
            // Clearing first means each manual scan starts from an empty list; executeAddDevice
            // then rebuilds it from the device broadcasts.
            deviceList.clear();
            startScanAnim();
            mBleService.scanLeDevice(true);
           // 可以扫描
        }else{
            // 否则请求权限
            ActivityCompat.requestPermissions(
                MyBatteryActivity.this,
                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_PRIVILEGED, Manifest.permission.ACCESS_FINE_LOCATION},
                Config.REQ_AFTER_BLUETOOTH
            );
        }
    }

    // 解决Android6.0 ble scan不到ble
    private void verifyIfRequestPermission() {
        // The location check applies from API 23, and older devices scan at once. This runs from
        // mReceiver when Bluetooth is on, and unlike requestScanPermission it does not clear
        // deviceList, so new results join the rows already shown.
        if (Build.VERSION.SDK_INT>=23){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        Toast.makeText(this, getString(R.string.open_location_for_scan), Toast.LENGTH_SHORT).show();
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        Toast.makeText(this, getString(R.string.open_location_for_scan_ger), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A grant arrives in onRequestPermissionsResult under
                    // REQUEST_CODE_ACCESS_COARSE_LOCATION, and that branch starts the scan.
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, REQUEST_CODE_ACCESS_COARSE_LOCATION);
                }
            }else{
                startScanAnim();
                mBleService.scanLeDevice(true);
            }
        }else{
            // 扫描 SLPO
            startScanAnim();
            mBleService.scanLeDevice(true);
        }
    }

    /**
     * Unbinds the service and then unregisters bleReceiver, undoing the two setups made in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnBindService();
        unregisterReceiver(bleReceiver);
    }

    /**
     * Routes by request code. A location grant starts a scan, a storage or Bluetooth grant
     * re-enters verifyReadWritePermission to move the chain on, and a REQ_AFTER_BLUETOOTH grant
     * clears the list and scans. A denial shows a toast in the current language for the first
     * three codes and nothing for REQ_AFTER_BLUETOOTH; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry of grantResults is checked.
        Log.i(TAG,"onRequestPermissionsResult requestCode is "+requestCode);
        if (requestCode == REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            Log.i(TAG, "onRequestPermissionsResult: permissions.length = " + permissions.length + ", grantResults.length = " + grantResults.length);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // 开始扫描 SLPO
                startScanAnim();
                mBleService.scanLeDevice(true);
            }else {
                // Toasts are picked by language, and a language value that is neither choice shows
                // nothing here.
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(this, getString(R.string.refuse_location_can_not_scan), Toast.LENGTH_SHORT).show();
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    Toast.makeText(this, getString(R.string.refuse_location_can_not_scan_ger), Toast.LENGTH_SHORT).show();
                }
            }
        }else if (requestCode == Config.REQ_PERM_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Storage is now granted, so this pass falls into the Bluetooth branch.
                verifyReadWritePermission();
            }else {
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(this, getString(R.string.pls_open_file_write_permission), Toast.LENGTH_LONG).show();
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    Toast.makeText(this, getString(R.string.pls_open_file_write_permission_ger), Toast.LENGTH_LONG).show();
                }
            }
        }else if (requestCode == Config.REQ_PERM_BLUETOOTH){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // If BLUETOOTH_SCAN is now granted, this pass requests nothing further.
                verifyReadWritePermission();
            }else {
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(this, getString(R.string.pls_open_file_write_permission), Toast.LENGTH_LONG).show();
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    Toast.makeText(this, getString(R.string.pls_open_file_write_permission_ger), Toast.LENGTH_LONG).show();
                }
            }
        }else if (requestCode == Config.REQ_AFTER_BLUETOOTH){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Same steps as the granted branch of requestScanPermission, run once the user
                // accepts.
                deviceList.clear();
                startScanAnim();
                mBleService.scanLeDevice(true);
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Looks up the views and wires the scan, detail and language controls. mFilter is built here
     * so that onResume can register mReceiver with it.
     */
    private void initView() {
        rlScan = findViewById(R.id.rlScan);
        lstv_devList = findViewById(R.id.lstv_devList);
        // 扫描动画
        ivScanStatus = findViewById(R.id.ivScanStatus);
        rlScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap during a running scan is ignored; rlScan is re-enabled by the
                // scan-finished broadcast.
                if (!mBleService.isScanning()){
                    // 申请扫描权限
                    requestScanPermission();
                }
            }
        });
        // 需要检测当前的状态
        rlLookDetail = findViewById(R.id.rlLookDetail);
        rlLookDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isConnect turns true only after service discovery, not at the connected
                // broadcast, and it is cleared on a disconnect state change or in onResume. A
                // device that is connected but still discovering services does not open the detail
                // screen yet.
                if (isConnect) {
                    Intent intent = new Intent(MyBatteryActivity.this, CharacteristicActivity.class);
                    startActivity(intent);
                } else {
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE){
                        Toast.makeText(MyBatteryActivity.this, getString(R.string.pls_scan_device_and_connect), Toast.LENGTH_SHORT).show();
                    }else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        Toast.makeText(MyBatteryActivity.this, getString(R.string.pls_scan_device_and_connect_ger), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        tvSelectLanguage = findViewById(R.id.tvSelectLanguage);
        tvVersionInfo = findViewById(R.id.tvVersionInfo);
        tvVersionInfo.setText("Version:" + VersionUtils.getVersionName(this));
        cbCheckEnglish = findViewById(R.id.cbCheckEnglish);
        cbCheckGerman = findViewById(R.id.cbCheckGerman);
        // Each box gets its own listener instance, and the listener tells the boxes apart by view
        // id.
        cbCheckEnglish.setOnCheckedChangeListener(new MyCheckedChangedListener());
        cbCheckGerman.setOnCheckedChangeListener(new MyCheckedChangedListener());
        tvBatteryTitle = findViewById(R.id.tvBatteryTitle);
        tvScan = findViewById(R.id.tvScan);
        // The company and contact texts sit inside the companyInfo container, so they are looked
        // up through it.
        tvCompanyName = findViewById(R.id.companyInfo).findViewById(R.id.tvCompanyName);
        tvCompanyNet = findViewById(R.id.companyInfo).findViewById(R.id.tvCompanyNet);
        tvContactInfo = findViewById(R.id.companyInfo).findViewById(R.id.tvContactInfo);
        tvContactInfo1 = findViewById(R.id.companyInfo).findViewById(R.id.tvContactInfo1);
        // These two are set here from the default strings; switchLanguage overwrites them once a
        // language box becomes checked.
        tvContactInfo.setText(getString(R.string.contact_info));
        tvContactInfo1.setText(getString(R.string.contact_info_1));

        mFilter = new IntentFilter();
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * OnCheckedChangeListener fires only on a real state change. Unchecking the other box calls
     * back here with isChecked false, which the guards ignore, so there is no loop.
     */
    private class MyCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Calling setChecked(true) on a box that is already checked fires nothing, so only real
         * changes reach the language switch below.
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton.getId() == R.id.cbCheckEnglish) {
                if (isChecked) {
                    cbCheckEnglish.setChecked(true);
                    cbCheckGerman.setChecked(false);
                    // Config holds the current language, and switchLanguage reads it right after,
                    // so it must be set before the switch.
                    Config.setCurLanguage(Config.ENGLISH_CHOICE);
                    switchLanguage();
                    // commit writes at once, so the saved choice is stored before the next
                    // onResume reads it.
                    mPreference.edit().putInt(LANGUAGE_CHOICE, CHOICE_ENGLISH).commit();
                }
            } else if (compoundButton.getId() == R.id.cbCheckGerman) {
                if (isChecked) {
                    cbCheckEnglish.setChecked(false);
                    cbCheckGerman.setChecked(true);
                    Config.setCurLanguage(Config.GERMAN_CHOICE);
                    switchLanguage();
                    mPreference.edit().putInt(LANGUAGE_CHOICE, CHOICE_GERMAN).commit();
                }
            }
        }
    }

    // 切换 English German公用语言处理方法
    private void switchLanguage() {
        // Rewrites the header, scan and company texts from the language in Config. The adapter
        // refresh makes every visible row run convert again, so the row labels follow the same
        // choice.
        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
            tvSelectLanguage.setText(getString(R.string.select_language));
            tvBatteryTitle.setText(getString(R.string.all_devices));
            tvScan.setText(getString(R.string.begin_scan));

            //公司信息
            tvCompanyName.setText(getString(R.string.company_name));
            tvCompanyNet.setText(getString(R.string.company_net));
            tvContactInfo.setText(getString(R.string.contact_info));
            tvContactInfo1.setText(getString(R.string.contact_info_1));
        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
            tvSelectLanguage.setText(getString(R.string.select_language_ger));
            tvBatteryTitle.setText(getString(R.string.all_devices_ger));
            tvScan.setText(getString(R.string.begin_scan_ger));
            //公司信息
            tvCompanyName.setText(getString(R.string.company_name_ger));
            tvCompanyNet.setText(getString(R.string.company_net_ger));
            tvContactInfo.setText(R.string.contact_info_ger);
            tvContactInfo1.setText(R.string.contact_info_1_ger);
        }
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Registers mReceiver, resets isConnect when the service holds no GATT, and restores the saved
     * language. Checking a box here fires MyCheckedChangedListener when the box's state changes,
     * which runs switchLanguage and saves the choice again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, mFilter);
        // mBleService is null until the service connects, so on the first resume this check is
        // skipped.
        if (mBleService!=null) {
            if (mBleService.getBluetoothGatt() == null) {
                isConnect = false;
            }
        }
        // Example: a saved 2 unchecks English and checks German. A value other than 1 or 2 leaves
        // both boxes as they are.
        int languageChoice = mPreference.getInt(LANGUAGE_CHOICE, CHOICE_ENGLISH);
        if (languageChoice == CHOICE_ENGLISH) {
            cbCheckEnglish.setChecked(true);
            cbCheckGerman.setChecked(false);
        } else if (languageChoice == CHOICE_GERMAN) {
            cbCheckEnglish.setChecked(false);
            cbCheckGerman.setChecked(true);
        }


    }


    /**
     * Unregisters mReceiver to match its registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * Acts on an adapter state change only while the adapter reports enabled, so turning Bluetooth
     * on leads to the location check, a scan and a toast. A change seen while the adapter is
     * disabled is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && mBleService.isEnableBluetooth()) {
                verifyIfRequestPermission();
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(MyBatteryActivity.this, getString(R.string.bluetooth_opened), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MyBatteryActivity.this, getString(R.string.bluetooth_opened_ger), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Builds the row adapter over deviceList. The adapter keeps that same list object, so every
     * later add, insert or clear shows up after notifyDataSetChanged.
     */
    private void initAdapter() {
        deviceList = new ArrayList<>();
        deviceAdapter = new CommonAdapter<Map<String, Object>>(MyBatteryActivity.this, R.layout.item_device, deviceList) {
            @Override
            public void convert(final ViewHolder holder, final Map<String, Object> deviceMap, final int position) {
                // Rows whose map has no name are not filled in.
                if (deviceMap.get("name") != null) {
                    holder.setText(R.id.txtv_name, deviceMap.get("name").toString());
                    holder.setText(R.id.txtv_address, deviceMap.get("address").toString());
                    if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                        holder.setText(R.id.tvNameTitle, getString(R.string.devices_name));
                        holder.setText(R.id.tvAddress, getString(R.string.devices_address));
                    } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                        holder.setText(R.id.tvNameTitle, getString(R.string.devices_name_ger));
                        holder.setText(R.id.tvAddress, getString(R.string.devices_address_ger));
                    }
                    // 更新已连接的设备
                    if ((boolean) (deviceMap.get("isConnect"))) {
                        // A connected row shows the disconnect label and color, matching what a
                        // tap on the status cell then does. The order title gets position + 1, so
                        // the first row reads 1.
                        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                            holder.setText(R.id.tvDeviceOrder, getString(R.string.devices_title, getString(R.string.devices_connected), "" + (position + 1)));
                            holder.setText(R.id.tvConnectStatus, getResources().getString(R.string.disconnected));
                        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                            holder.setText(R.id.tvDeviceOrder, getString(R.string.devices_title_ger, getString(R.string.devices_connected_ger), "" + (position + 1)));
                            holder.setText(R.id.tvConnectStatus, getResources().getString(R.string.disconnected_ger));
                        }
                        RelativeLayout rlConnectStatus = holder.getView(R.id.rlConnectStatus);
                        rlConnectStatus.setBackgroundResource(R.drawable.disconnect_color_status);
                    } else {
                        // An idle row shows the connect label and color, since a tap on it starts
                        // a connection.
                        if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                            holder.setText(R.id.tvDeviceOrder, getString(R.string.devices_title, getString(R.string.devices_disconnected), "" + (position + 1)));
                            holder.setText(R.id.tvConnectStatus, getResources().getString(R.string.connected));
                        } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                            holder.setText(R.id.tvDeviceOrder, getString(R.string.devices_title_ger, getString(R.string.devices_disconnected_ger), "" + (position + 1)));
                            holder.setText(R.id.tvConnectStatus, getResources().getString(R.string.connected_ger));
                        }
                        RelativeLayout rlConnectStatus = holder.getView(R.id.rlConnectStatus);
                        rlConnectStatus.setBackgroundResource(R.drawable.connect_color_status);
                    }
                    // The click listener is replaced on each convert call, so it always reads the
                    // map of the row now shown.
                    holder.getView(R.id.tvConnectStatus).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if ((boolean) (deviceMap.get("isConnect"))) {
                                // The outcome comes back as ACTION_GATT_DISCONNECTED, whose
                                // handler resets the row and closes this dialog.
                                mBleService.disconnect();
                                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                                    showDialog(getString(R.string.disconnecting));
                                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                                    showDialog(getString(R.string.disconnecting_ger));
                                }

                            } else {
                                connDeviceAddress = (String) deviceMap.get("address");
                                connDeviceName = (String) deviceMap.get("name");
                                // UUIDHelper receives the name before the connection is made;
                                // onServicesDiscovered later asks it for the service and
                                // notification UUIDs.
                                UUIDHelper.setNewType(connDeviceName);
                                // A fresh map is built and the list is reduced to it alone, so the
                                // connected and disconnected broadcasts can update entry 0 without
                                // looking the device up. Scan results that arrive afterwards are
                                // still added through the ordered insert.
                                HashMap<String, Object> newMapDev = new HashMap<>();
                                newMapDev.put("name", connDeviceName);
                                newMapDev.put("address", connDeviceAddress);
                                newMapDev.put("isConnect", false);
                                deviceList.clear();
                                deviceList.add(newMapDev);
                                deviceAdapter.notifyDataSetChanged();
                                mBleService.connect(connDeviceAddress);
                                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                                    showDialog(getString(R.string.connecting));
                                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                                    showDialog(getString(R.string.connecting_ger));
                                }
                            }
                        }
                    });
                }
            }
        };
        lstv_devList.setAdapter(deviceAdapter);

        serviceList = new ArrayList<String>();
        characteristicList = new ArrayList<String[]>();
    }


    /**
     * Takes the service from the local binder, then posts SERVICE_BIND so the listeners are
     * installed from mHandler. If initialize succeeds and Bluetooth is off, it asks the service to
     * enable it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service){
            mBleService = ((BleService.LocalBinder) service).getService();
            if (mBleService != null) {
                mHandler.sendEmptyMessage(SERVICE_BIND);
            }
            if (mBleService.initialize()) {
                if (!mBleService.isEnableBluetooth()) {
                    mBleService.enableBluetooth(true);
                }
            }
        }

        // Clearing mIsBind here keeps doUnBindService from calling unbindService later.
        public void onServiceDisconnected(ComponentName componentName){
            mBleService = null;
            mIsBind = false;
        }
    };


    /**
     * Handles two messages. SERVICE_BIND installs listeners on the freshly bound service, and
     * MSG_BACK, posted 5000 ms after a first back press, closes the double-press window; other
     * codes are ignored.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case SERVICE_BIND:
                    setBleServiceListener();
                    break;
                case MSG_BACK:
                    backFirst = false;
                    break;
            }
        }
    };


    /**
     * Installs the discovery, scan-stop, connection and RSSI callbacks on mBleService and passes
     * the service to ServiceKeeper. It must run after mBleService is set, which the SERVICE_BIND
     * path ensures.
     */
    private void setBleServiceListener() {
        mBleService.setOnServicesDiscoveredListener(new BleListener.OnServicesDiscoveredListener() {
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                // On other statuses nothing is enabled and no screen opens.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The service and characteristic UUIDs come from UUIDHelper, which was given
                    // the device name on the connect tap.
                    BluetoothGattCharacteristic characteristic = bluetoothGatt
                            .getService(UUIDHelper.getServiceUUID()).getCharacteristic(UUIDHelper.getServiceNotificationUUID());
                    // Notification is first enabled on the local side; only if that succeeds is
                    // the indication value written to each descriptor of the characteristic.
                    if (bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                                bluetoothGatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                    // isConnect and the screen change sit outside the notification check, so they
                    // happen even when enabling notification fails.
                    isConnect = true;
                    // 连接之后进入指定页面
                    Intent intent = new Intent(MyBatteryActivity.this, CharacteristicActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Only the animation is stopped here; rlScan is re-enabled by the scan-finished broadcast.
        mBleService.setBleServiceCallback(new BleService.BleServiceCallback() {
            @Override
            public void stopScan() {
                stopScanAnim();
            }

        });

        ServiceKeeper.setBleService(mBleService);


        mBleService.setOnConnectListener(new BleListener.OnConnectionStateChangeListener() {
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
                Log.d(TAG,"onConnectionStateChange " + newState);
                // Only the disconnected state is acted on; a successful connection is handled
                // through the ACTION_GATT_CONNECTED broadcast instead.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    isConnect = false;
                    Log.d(TAG, "MyBattery ble disconnect~");
                }
            }
        });

        mBleService.setOnReadRemoteRssiListener(new BleListener.OnReadRemoteRssiListener() {
            @Override
            public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            }
        });
    }


    /**
     * BIND_AUTO_CREATE creates the service if needed. bindService returns true when binding has
     * started, and that result is kept in mIsBind for doUnBindService.
     */
    private void doBindService() {
        mIsBind = bindService(new Intent(this, BleService.class),
                serviceConnection,
                BIND_AUTO_CREATE);
    }
    /**
     * Handles the four actions listed in makeIntentFilter, and each branch returns after its work.
     * A device report passes only when its name is non-null and starts with "SLP". The connected
     * and disconnected events change entry 0 only, which after a connect tap is the chosen device.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.junkchen.blelib.ACTION_BLUETOOTH_DEVICE")) {
                String devName = intent.getStringExtra("name");
                String devAddress = intent.getStringExtra("address");
                if (devName != null && devName.startsWith("SLP")) {
                    HashMap<String, Object> mapDev = new HashMap<String, Object>();
                    mapDev.put("name", devName);
                    mapDev.put("address", devAddress);
                    mapDev.put("isConnect", false);
                    executeAddDevice(devName,mapDev);
                }
                return;
            } else if (intent.getAction().equals("com.junkchen.blelib.ACTION_GATT_CONNECTED")) {
                // The size check skips the update when no row exists, for example after a fresh
                // scan has emptied the list.
                if (deviceList.size() > 0) {
                    //更新已连接的设备
                    deviceList.get(0).put("isConnect",true);
                    deviceAdapter.notifyDataSetChanged();
                    dismissDialog();
                }
                return;
            } else if (intent.getAction().equals("com.junkchen.blelib.ACTION_GATT_DISCONNECTED")) {
                Log.d(TAG,"devices disconnect");
                // A disconnect also clears serviceList, characteristicList and the four stored
                // battery values, so the next connection starts from empty.
                if (deviceList.size() > 0) {
                    //更新已连接的设备
                    deviceList.get(0).put("isConnect",false);
                    serviceList.clear();
                    characteristicList.clear();
                    deviceAdapter.notifyDataSetChanged();
                    dismissDialog();
                    clearTemp();
                }
                return;
            } else if (intent.getAction().equals("com.junkchen.blelib.ACTION_SCAN_FINISHED")) {
                // Scan end re-enables rlScan and stops the scan animation.
                rlScan.setEnabled(true);
                stopScanAnim();
                return;
            }
        }
    };

    /**
     * The first device is simply added. Later ones go through the ordered insert. Entries are
     * never merged, and the list is emptied only by requestScanPermission, the REQ_AFTER_BLUETOOTH
     * permission result and a connect tap.
     */
    private void executeAddDevice(String devName,HashMap<String,Object> mapDev) {
        // The array order sets the order of prefix groups on screen. "SLPO10N" follows "SLPO10"
        // because getDeviceTitlePosition tests the longer prefix first.
        String titles[] = {"SLPO10","SLPO10N","SLPO15N","SLPO20N"};
        if (deviceList.size() == 0) {
            deviceList.add(mapDev);
        } else {
            findPositionToAdd(titles,devName,mapDev);
        }
        deviceAdapter.notifyDataSetChanged();
    }


    /**
     * Inserts mapDev so that rows stay grouped by the prefix index from getDeviceTitlePosition
     * and, within a prefix, ordered by the number that follows it. It first finds the smallest and
     * largest prefix index in the list: a lower index goes to the front and a higher one to the
     * end. Example: rows SLPO10N2 and SLPO20N5 (indexes 1 and 3) with new SLPO15N1 (index 2),
     * whose prefix is absent, go to position 1.
     */
    private synchronized void findPositionToAdd(String[] titles,String devName,HashMap<String,Object> mapDev) {
        boolean isAdd = false;
        int cur_titleIndex = getDeviceTitlePosition(titles,devName);
        int minTitleIndex = Integer.MAX_VALUE;
        int maxTitleIndex = Integer.MIN_VALUE;
        int deviceCount = deviceList.size();
        for (int i = 0;i < deviceCount;i++) {
            String mapName = getMapName(deviceList.get(i));
            int titleIndex = getDeviceTitlePosition(titles,mapName);
            if (minTitleIndex > titleIndex) {
                minTitleIndex = titleIndex;
            }
            if (maxTitleIndex < titleIndex) {
                maxTitleIndex = titleIndex;
            }
        }
        if (cur_titleIndex < minTitleIndex) {
            deviceList.add(0,mapDev);
            isAdd = true;
        } else if (cur_titleIndex > maxTitleIndex) {
            deviceList.add(mapDev);
            isAdd = true;
        } else {
            if (cur_titleIndex >= minTitleIndex && cur_titleIndex <= maxTitleIndex) {
                if (!isExistCurTitle(devName,titles)) {
                    // The loop uses deviceCount, taken before any insert, and stops at the first
                    // row with a larger prefix index.
                    for (int i = 0;i < deviceCount;i++) {
                        String mapName = getMapName(deviceList.get(i));
                        if (getDeviceTitlePosition(titles,mapName) > cur_titleIndex) {
                            deviceList.add(i,mapDev);
                            isAdd = true;
                            break;
                        }
                    }
                } else {
                    try {
                        // The number is the rest of the name after the matched prefix. Example:
                        // "SLPO15N12" with prefix "SLPO15N" gives 12. An empty or non-integer
                        // suffix throws, and the catch appends the device at the end.
                        int number = Integer.parseInt(devName.substring(titles[cur_titleIndex].length(),devName.length()));
                        List<Map<String,Object>> sameTitleList = new ArrayList<Map<String,Object>>();
                        for (int i = 0;i < deviceCount;i++) {
                            String mapName = getMapName(deviceList.get(i));
                            if (getDeviceTitlePosition(titles,mapName) == cur_titleIndex) {
                                sameTitleList.add(deviceList.get(i));
                            }
                        }
                        int listSize = sameTitleList.size();
                        for (int i = 0; i < listSize;i++) {
                            String mapName = getMapName(sameTitleList.get(i));
                            int titleIndex = getDeviceTitlePosition(titles,mapName);
                            // Example: same-prefix rows SLPO15N3 and SLPO15N9 with new SLPO15N5. 3
                            // is not above 5 but 9 is, so the new row takes SLPO15N9's position
                            // and pushes it down. A new SLPO15N12 finds no larger number and is
                            // placed right after SLPO15N9 by the step below.
                            if (Integer.parseInt(mapName.substring(titles[titleIndex].length(),mapName.length())) > number) {
                                deviceList.add(getDeviceListPositionByMap(sameTitleList.get(i)),mapDev);
                                isAdd = true;
                                break;
                            }
                        }
                        if (!isAdd) {
                            deviceList.add(getDeviceListPositionByMap(sameTitleList.get(sameTitleList.size()-1))+1,mapDev);
                            isAdd = true;
                        }
                        sameTitleList.clear();
                    } catch (Exception e){
                        // Any exception, including a row whose own suffix does not parse, ends
                        // with the device appended at the end of the list.
                        e.printStackTrace();
                        deviceList.add(mapDev);
                    }
                }
            }
        }
    }

    /**
     * Tells whether the list already has a row with devName's prefix. Plain "SLPO10" names are
     * matched by prefix while excluding "SLPO10N", so an "SLPO10N" row is no match for an "SLPO10"
     * name. All other names compare prefix indexes, where two names with no known prefix both give
     * -1 and count as the same.
     */
    private boolean isExistCurTitle(String devName,String titles[]) {
        boolean isExist = false;
        if (devName.startsWith("SLPO10") && !devName.contains("SLPO10N")) {
            for (int i = 0; i < deviceList.size(); i++) {
                String mapName = getMapName(deviceList.get(i));
                if (mapName.startsWith("SLPO10") && !mapName.contains("SLPO10N")) {
                    isExist = true;
                    break;
                }
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                String mapName = getMapName(deviceList.get(i));
                int curTitle = getDeviceTitlePosition(titles,devName);
                int listTitle = getDeviceTitlePosition(titles,mapName);
                if (curTitle == listTitle) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * Finds the first row equal to mapDev by map equality, that is by the same keys and values and
     * not by identity. It returns 0 when no row matches.
     */
    private int getDeviceListPositionByMap(Map<String,Object> mapDev) {
        int count = deviceList.size();
        for (int i = 0;i < count;i++) {
            if (mapDev.equals(deviceList.get(i))) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Returns the index of the prefix that devName starts with, or -1 if there is none. "SLPO10N"
     * also starts with "SLPO10", so names beginning with titles[0] are tested against titles[1]
     * first. Examples: "SLPO10N3" gives 1, "SLPO105" gives 0, and "SLPO20N1" skips that branch and
     * the loop gives 3. devName must not be null.
     */
    private int getDeviceTitlePosition(String[] titles,String devName) {
        if(devName.startsWith(titles[0])) {
            if (devName.startsWith(titles[1])) {
                return 1;
            }
            return 0;
        }
        int arraySize = titles.length;
        for (int i = 0;i < arraySize;i++) {
            if (devName.startsWith(titles[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the name entry by a case-insensitive key match and returns null if the map has none.
     * The maps built in this class always use the key "name".
     */
    private String getMapName(Map<String,Object> devMsg) {
        Set<String> keys = devMsg.keySet();
        for (String key:keys) {
            if (key.equalsIgnoreCase("name")) {
                return (String)devMsg.get(key);
            }
        }
        return null;
    }

    /**
     * These action strings are the same literals that bleReceiver compares against.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.junkchen.blelib.ACTION_BLUETOOTH_DEVICE");
        intentFilter.addAction("com.junkchen.blelib.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.junkchen.blelib.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.junkchen.blelib.ACTION_SCAN_FINISHED");
        return intentFilter;
    }


    /**
     * Guarded by mIsBind, so a second call, or a call after onServiceDisconnected, does nothing.
     */
    private void doUnBindService() {
        if (mIsBind) {
            unbindService(serviceConnection);
            mBleService = null;
            mIsBind = false;
        }
    }

    /**
     * Each call builds a new spinner dialog that a touch outside cannot close. It stays open until
     * dismissDialog runs, which the connected and disconnected broadcasts do.
     */
    public void showDialog(String text){
        progressDialog=new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Safe to call repeatedly: after the first call progressDialog is null, and later calls return
     * at once.
     */
    public void dismissDialog(){
        if(progressDialog==null){
            return;
        }
        progressDialog.dismiss();
        progressDialog=null;
    }

    private void doOperation(){
    }

    /**
     * The cast requires ivScanStatus to have an AnimationDrawable background from the layout;
     * startScanAnim and stopScanAnim act on that same drawable.
     */
    public void startScanAnim(){
        Log.d(TAG,"startScanAnim");
        AnimationDrawable animatable =(AnimationDrawable) ivScanStatus.getBackground();
        animatable.start();
    }

    public void stopScanAnim(){
        AnimationDrawable animatable =(AnimationDrawable) ivScanStatus.getBackground();
        animatable.stop();
    }

    /**
     * Blanks the four stored battery values through the shared editor, committing after each put.
     */
    private void clearTemp(){
        mEditor.putString(Config.VALUE_BATTERY_NO,"").commit();
        mEditor.putString(Config.VALUE_BATTERY_STYLE,"").commit();
        mEditor.putString(Config.VALUE_BATTERY_VOL,"").commit();
        mEditor.putString(Config.VALUE_BATTERY_QUA,"").commit();
    }

    /**
     * Back needs two presses within 5000 ms to finish the activity. The first press shows a toast,
     * sets backFirst, posts MSG_BACK to clear it, and returns false without calling the
     * superclass. A second press inside the window calls finish and then also passes the key to
     * the superclass. Other keys go straight to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (!backFirst){
                if (Config.getCurLanguage() == Config.ENGLISH_CHOICE) {
                    Toast.makeText(MyBatteryActivity.this,getString(R.string.once_more_to_exit), Toast.LENGTH_SHORT).show();
                } else if (Config.getCurLanguage() == Config.GERMAN_CHOICE) {
                    Toast.makeText(MyBatteryActivity.this,getString(R.string.once_more_to_exit_ger), Toast.LENGTH_SHORT).show();
                }
                backFirst = true;
                mHandler.sendEmptyMessageDelayed(MSG_BACK,5000);
                return false;
            }else{
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
