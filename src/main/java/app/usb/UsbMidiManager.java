/*
 * Finds a USB audio-class MIDI Streaming interface, asks permission to use it, and keeps one open
 * connection with a UsbMidiConnection reading from it. Creating the singleton registers a receiver
 * for permission results and for device attach and detach, then scans the attached devices. Each
 * event reopens or tears down the link through connectDevice, and the connection state is
 * broadcast to the app as connected or disconnected intents. sendMidi and sendSysex forward to the
 * current link and do nothing while none exists.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import app.common.AppContext;
import app.common.Logger;

public class UsbMidiManager {

    private boolean connected = false;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;

    private UsbEventReceiver eventReceiver;
    private UsbMidiConnection midiConnection;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * The device last picked by scanDevices; the permission handler connects this device rather
     * than one named in the intent.
     */
    UsbDevice device;

    public static UsbMidiManager getInstance() {
        if (instance == null) {
            synchronized (UsbMidiManager.class) {

                if (instance == null) {
                    instance = new UsbMidiManager();
                }
            }
        }
        return instance;
    }

    private static UsbMidiManager instance;

    private UsbMidiManager() {
        register();
    }

    class UsbEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Each branch locks on the receiver, so the branches never run at the same time as
                // each other.
                synchronized (this) {
                    UsbDevice usbDevice = device;
                    // A denied permission, or no device picked yet, leaves the state untouched and
                    // sends nothing.
                    if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                        UsbInterface midiInterface = findMidiInterface(usbDevice);
                        Intent broadcast;
                        // connected becomes true only here; a failed connect broadcasts
                        // disconnected without changing the flag.
                        if (connectDevice(device, midiInterface)) {
                            connected = true;
                            broadcast = new Intent(ACTION_USB_MIDI_CONNECTED);
                            AppContext.context.sendBroadcast(broadcast);
                        } else {
                            broadcast = new Intent(ACTION_USB_MIDI_DISCONNECTED);
                            AppContext.context.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                //USB设备接入时先标记为未连接,再重新扫描
                synchronized (this) {
                    connected = false;
                    // Rescanning may request permission again, and the answer arrives later
                    // through the permission branch.
                    scanDevices();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                synchronized (this) {
                    // Only the held device's removal counts: if it has a MIDI interface it triggers a
                    // disconnect and a broadcast, and device is cleared. Another device changes nothing.
                    UsbDevice removed = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The device the system reports as removed is compared with the held one by
                    // equals.
                    if (device == null || !device.equals(removed)) {
                        return;
                    }
                    if (findMidiInterface(device) != null) {
                        connectDevice(null, null);
                        Intent broadcast = new Intent(ACTION_USB_MIDI_DISCONNECTED);
                        AppContext.context.sendBroadcast(broadcast);
                    }
                    device = null;
                }
            }
        }
    }

    private static final String ACTION_USB_PERMISSION = "com.example.USB_PERMISSION";
    private static final String ACTION_USB_MIDI_CONNECTED = "action_usb_midi_connected";
    private static final String ACTION_USB_MIDI_DISCONNECTED = "action_usb_midi_disconnected";

    private void register() {
        usbManager = (UsbManager) AppContext.context.getSystemService(Context.USB_SERVICE);//获取USB服务
        Intent permissionResult = new Intent(ACTION_USB_PERMISSION);
        permissionResult.setPackage(AppContext.context.getPackageName());
        // setPackage addresses the permission result to this app, and the PendingIntent is created
        // immutable.
        permissionIntent = PendingIntent.getBroadcast(AppContext.context, 0,
                permissionResult, PendingIntent.FLAG_IMMUTABLE);

        eventReceiver = new UsbEventReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //兼容代码
            AppContext.context.registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppContext.context.registerReceiver(eventReceiver, filter);
        }

        // The first scan runs after the receiver is registered, so permission results it triggers
        // can be received.
        scanDevices();
    }

    /**
     * 扫描USB设备列表
     */
    private void scanDevices() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Logger.log("Log", "扫描设备个数:" + (deviceList != null ? deviceList.size() : 0));
        if (deviceList == null || deviceList.size() <= 0) {
            return;
        }
        // Every device with a MIDI interface gets a permission request, but device ends up as the
        // last one, so with several MIDI devices a granted result connects that last one.
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            Logger.log("Log", "扫描设备：key：" + entry.getKey());
            Logger.log("Log", "扫描设备：device:" + entry.getValue());
            UsbInterface midiInterface = findMidiInterface(entry.getValue());
            if (midiInterface == null) {
                continue;
            }
            device = entry.getValue();
            usbManager.requestPermission(device, permissionIntent);

        }
    }

    /**
     * 查找音频类的 MIDI Streaming 接口
     */
    private UsbInterface findMidiInterface(UsbDevice device) {
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Audio class with subclass 3, which is MIDI Streaming in the USB audio class, and
            // protocol 0; the first matching interface wins.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == 0x03
                    && usbInterface.getInterfaceProtocol() == 0x00) {
                return usbInterface;
            }
        }
        return null;
    }

    /**
     * 释放当前连接后连接到USB接口上，连接失败时停止读取
     */
    private boolean connectDevice(UsbDevice usbDevice, UsbInterface usbInterface) {
        // Any existing connection is released and closed first, so a call with null arguments only
        // tears down.
        if (connection != null) {
            if (this.usbInterface != null) {
                connection.releaseInterface(this.usbInterface);
                this.usbInterface = null;
            }
            connection.close();
            connection = null;
        }
        if (usbDevice != null && usbInterface != null) { //确认为音乐设备,且已经可以正式通信
            UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
            if (usbDeviceConnection != null) { //能够打开设备
                // force = true lets the claim detach a kernel driver bound to the interface.
                if (usbDeviceConnection.claimInterface(usbInterface, true)) { //获取设备接口的控制权
                    connection = usbDeviceConnection;
                    this.usbInterface = usbInterface;
                    try {
                        // The previous link's reader is stopped before its replacement starts.
                        if (midiConnection != null) {
                            midiConnection.stopReading();
                        }
                        midiConnection = new UsbMidiConnection(connection, usbInterface, AppContext.context);
                        midiConnection.startReading();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // true reports the claimed interface; an exception while building or starting
                    // the reader is only printed.
                    return true;
                } else {
                    // A failed claim closes the connection that was just opened.
                    usbDeviceConnection.close();
                }
            }
        }

        // Reached on teardown or on any failed open or claim; with no connection left, the reader
        // is stopped and dropped.
        if ((connection == null) && midiConnection != null) {
            midiConnection.stopReading();
            midiConnection = null;
        }
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The message is silently dropped while no link exists.
     */
    public void sendMidi(@NonNull byte[] data) {
        if (connection != null && midiConnection != null) {
            midiConnection.sendShortMessage(data);
        }
    }

    public void sendSysex(@NonNull byte[] data) {
        if (connection != null && midiConnection != null) {
            midiConnection.sendSysex(data);
        }
    }

}
