/*
 * Finds nearby Bluetooth LE devices and hands a chosen one to BleMidiManager to connect. A caller
 * starts with requestPermissions, whose callback, once the permissions are granted, runs
 * checkBleAndStart. That method checks the manager's connection state and LE support, then
 * enableAndScan gets the adapter and turns Bluetooth on if needed, and startScan runs a
 * three-second scan. Each named device found is added to the shared devices list and announced by
 * broadcast, so the UI can show names and later pass a list index to connect. The scanning flag
 * and the handler's delayed stop keep startScan from starting a second scan while one runs.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import dialog.PermissionDialogFragment;
import androidx.core.content.ContextCompat;
import com.torbenor.galaxy.R;
import heartbeat.HeartManager;
import permission.PermissionCallback;
import permission.PermissionRequester;
import app.common.AppContext;
import app.common.Logger;
import util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {
    /**
     * Created lazily by getInstance; the second null check inside the class lock keeps two threads
     * from each building an instance.
     */
    private static BleScanner instance;
    /**
     * One callback object is kept so that stopLeScan gets the same instance that startLeScan
     * registered, which is what lets it end that scan.
     */
    private final DeviceScanCallback scanCallback = new DeviceScanCallback();
    /**
     * True from startScan until stopScan; it blocks overlapping scans and makes stopScan do
     * nothing when no scan runs.
     */
    boolean scanning = false;
    /**
     * Null until enableAndScan fetches it from BluetoothManager, so startScan and stopScan check
     * it before use.
     */
    private BluetoothAdapter adapter;
    private final Handler handler = new Handler();
    /**
     * Name of the device picked in connect; reset to empty on a disconnect or when no connection
     * attempt is made.
     */
    public String connectedName = "";
    /**
     * Results of the current scan, cleared when each scan starts; list positions are the indexes
     * that connect and getDevice take.
     */
    private final List<BleDevice> devices = new ArrayList<>();

    private BleScanner() {
    }

    public static BleScanner getInstance() {
        if (instance == null) {
            synchronized (BleScanner.class) {
                if (instance == null) {
                    instance = new BleScanner();
                }
            }
        }
        return instance;
    }

    class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices whose name is null or empty are skipped, so they never enter the list or the
            // broadcast.
            if (!TextUtils.isEmpty(device.getName())) {
                Logger.log("发送扫描的蓝牙：", device.getName());
                BleDevice bleDevice = new BleDevice();
                bleDevice.name = device.getName();
                bleDevice.address = device.getAddress();
                bleDevice.device = device;
                bleDevice.selected = false;
                // An entry is appended only if the list holds no equal BleDevice, so repeated
                // reports of one device do not add more entries.
                if (!devices.contains(bleDevice)) {
                    devices.add(bleDevice);
                }

                // 发送广播
                Intent intent = new Intent("action_ble_nearby_recv_names");
                // The broadcast goes out for every named report, repeats included, and carries
                // only the device name.
                intent.putExtra("action_ble_nearby_recv_names_param", device.getName());
                AppContext.context.sendBroadcast(intent);
            }
        }
    }

    /**
     * 开始扫描蓝牙设备
     */
    private void startScan() {
        if (!scanning) {
            //蓝牙设备没有打开
            if (adapter == null || !adapter.isEnabled()) {
                ToastUtils.show(R.string.ble_bluetooth_off);
                return;
            }

            // Schedules the automatic stop 3000 ms after start; an earlier stopScan clears this
            // pending task.
            handler.postDelayed(this::stopScan, 3000L);

            scanning = true;
            // Clearing before the scan starts means indexes from an earlier scan no longer point
            // at the same devices.
            devices.clear();
            adapter.startLeScan(scanCallback);
            Logger.log("扫描蓝牙", "--------------");
        } else {
            ToastUtils.show(R.string.ble_already_scanning);
        }

    }


    /**
     * 扫描蓝牙设备
     */
    private void enableAndScan() {

        if (adapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) AppContext.context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();
        }
        //蓝牙设备没有打开
        if (adapter == null || !adapter.isEnabled()) {
            // Only asks for Bluetooth to be turned on and starts no scan here, so another call is
            // needed once it is on.
            if (adapter != null) {
                adapter.enable();
                ToastUtils.show(R.string.ble_enabling_bluetooth);
            } else {
                ToastUtils.show(R.string.ble_no_adapter);
            }
        } else {
            startScan();
        }
    }

    /**
     * 停止扫描蓝牙
     */
    private void stopScan() {
        if (scanning) {
            // Passing null removes every pending task on this handler, including the 3-second stop
            // posted by startScan.
            handler.removeCallbacksAndMessages(null);
            scanning = false;
            if (adapter != null) {
                Logger.logWithTag("LogUtils", "------------停止扫描蓝牙设备-----------");
                adapter.stopLeScan(scanCallback);
            }
        }
    }


    /**
     * 连接蓝牙，如果已经连接就断开
     */
    public boolean connect(int index) {
        // Works as a toggle: when the manager reports connected, the index is ignored and the call
        // only disconnects, returning true.
        if (BleMidiManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
            BleMidiManager.getInstance().disconnect();
            connectedName = "";
            return true;
        }

        // A new connection is tried only from the disconnected state; scanning stops first, and
        // the manager's result is returned.
        if (BleMidiManager.getInstance().getState() == BluetoothProfile.STATE_DISCONNECTED) {
            BleMidiManager.getInstance().disconnect();

            BleDevice bleDevice = getDevice(index);
            if (null != bleDevice && null != bleDevice.device) {
                connectedName = bleDevice.name;
                stopScan();
                return BleMidiManager.getInstance().connect(bleDevice.device);
            }
        }

        // Reached in any other state or when the index has no device; for example, index 2 with
        // two devices found gives null from getDevice and ends here with false.
        connectedName = "";
        return false;
    }


    /**
     * 获取搜索到的蓝牙设备
     */
    public BleDevice getDevice(int index) {
        // With three devices, indexes 0 to 2 return entries, while -1 or 3 return null.
        if (index >= 0 && index < devices.size()) {
            return devices.get(index);
        }
        return null;
    }


    /**
     * Each handler first finds the dialog that requestPermissions showed under the same
     * version-dependent tag and hides it, then acts on the result.
     */
    PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onDenied(String[] permissions, boolean shouldShowRequestPermissionRationale) {

            // 这里需要先熄灭对应的显示
            String permissionTag;
            // The tag must match the one picked in requestPermissions, or the dialog is not found
            // and stays visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionTag = "permission_bluetooth";
            } else {
                permissionTag = "permission_location";
            }
            PermissionDialogFragment powerDialog = (PermissionDialogFragment) HeartManager.getInstance().getActivity().getFragmentManager().findFragmentByTag(permissionTag);
            if (null != powerDialog) {
                powerDialog.hide();
            }
            // The same callback is passed on, so the result of handling the denial comes back to
            // these handlers.
            PermissionRequester.handleDenied(AppContext.context, permissionCallback);
        }

        @Override
        public void onPermanentlyDenied(String[] permissions) {

            // 这里需要先熄灭对应的显示
            String permissionTag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionTag = "permission_bluetooth";
            } else {
                permissionTag = "permission_location";
            }
            PermissionDialogFragment powerDialog = (PermissionDialogFragment) HeartManager.getInstance().getActivity().getFragmentManager().findFragmentByTag(permissionTag);
            if (null != powerDialog) {
                powerDialog.hide();
            }
            PermissionRequester.handlePermanentlyDenied(AppContext.context);

        }

        @Override
        public void onGranted() {
            // 这里需要先熄灭对应的显示
            String permissionTag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionTag = "permission_bluetooth";
            } else {
                permissionTag = "permission_location";
            }
            PermissionDialogFragment powerDialog = (PermissionDialogFragment) HeartManager.getInstance().getActivity().getFragmentManager().findFragmentByTag(permissionTag);
            if (null != powerDialog) {
                powerDialog.hide();
            }
            // Granting permission is the path from this request into the state check and the scan.
            checkBleAndStart();

        }
    };


    public void requestPermissions() {
        String permissionTag;
        String[] permissions;
        // Android 12 and later ask for the Bluetooth scan and connect permissions; earlier
        // versions ask for fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    //蓝牙
                    "android.permission.BLUETOOTH_SCAN",//android 12
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH",
            };// android 12 的网络权限被个分配到第2类，android 11 或者 低于11 才需要申请地理位置权限

            permissionTag = "permission_bluetooth";
        } else {
            permissions = new String[]{
                    //蓝牙
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.BLUETOOTH",
            };

            permissionTag = "permission_location";
        }


        // Set when any listed permission is missing; it only decides whether the dialog is shown.
        boolean check = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(HeartManager.getInstance().getActivity(), "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(HeartManager.getInstance().getActivity(), "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(HeartManager.getInstance().getActivity(), "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
                check = true;
            }
        } else {
            if (ContextCompat.checkSelfPermission(HeartManager.getInstance().getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(HeartManager.getInstance().getActivity(), "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
                check = true;
            }
        }

        if (check) {
            PermissionDialogFragment powerDialog = new PermissionDialogFragment();
            // Shown under the tag so the callback can find and hide it later.
            powerDialog.show(HeartManager.getInstance().getActivity().getFragmentManager(), permissionTag);
        }
        // The request is made even when everything is already granted; what follows depends on the
        // callback.
        PermissionRequester.request(AppContext.context, permissions, permissionCallback);

    }

    /**
     * 检查蓝牙设置
     */
    public void checkBleAndStart() {
        //连接状态
        if (BleMidiManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
            // When already connected, no scan runs; the manager only refreshes its connected
            // state.
            BleMidiManager.getInstance().refreshConnectedState();
        } else if (BleMidiManager.getInstance().getState() == BluetoothProfile.STATE_DISCONNECTED) {
            //设备支持情况
            if (!AppContext.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                //设备不支持蓝牙
                ToastUtils.show(R.string.ble_unsupported);
                return;
            }

            // Reached only when disconnected and the device supports Bluetooth LE.
            enableAndScan();
        } else if (BleMidiManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTING) {
            //正在连接中
            ToastUtils.show(R.string.ble_connecting);
        }
    }

    /**
     * 重新扫描
     */
    public void restartScan() {
        // stopScan runs first to clear the scanning flag and the pending stop, so startScan does
        // not refuse with its already-scanning toast.
        stopScan();
        enableAndScan();
    }
}
