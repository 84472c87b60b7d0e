/*
 * Turns the app's own USB/BLE broadcasts and the system Bluetooth broadcasts into MidiBridge
 * calls. It also runs a heartbeat watchdog: action_start_heart_bag sets heartBagActive and posts
 * heartRunnable on a Handler. Each incoming SysEx, and MIDI at a limited rate, pushes that
 * deadline back. If the deadline passes while the heartbeat is still active, the bridge is told
 * USB is disconnected. Some 12- and 13-byte SysEx frames are heartbeat control and are handled
 * here instead of being forwarded.
 */
package midi.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.ble.BleMidiManager;
import app.ble.BleScanner;
import app.common.Logger;

public class MidiBroadcastReceiver extends BroadcastReceiver {
    /**
     * Timeout after USB traffic, and also the minimum gap between BLE MIDI reposts.
     */
    private final long shortDelayMs = 2500;
    /**
     * Timeout after BLE traffic and when the heartbeat starts.
     */
    private final long longDelayMs = 3500;
    /**
     * Time of the last repost. MIDI handlers compare against it to avoid reposting on every
     * message.
     */
    private long lastSendTime = 0;
    
    /**
     * 心跳包状态：
     * true: 心跳包已启动，超时后会上报连接断开
     * false: 心跳包未启动或已停止
     */
    boolean heartBagActive = false;
    
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, and heartRunnable
     * runs on that thread.
     */
    Handler handler = new Handler();
    private MidiBridge bridge;

    public MidiBroadcastReceiver(MidiBridge midiBridge){
        this.bridge = midiBridge;
    }

    /**
     * A single Runnable instance, so that removeCallbacks cancels exactly what postDelayed queued.
     */
    Runnable heartRunnable = this::onHeartTimeout;

    /**
     * Reports a disconnect only if the heartbeat is still active, then clears the flag. A timeout
     * therefore reports once until action_start_heart_bag arms it again.
     */
    private void onHeartTimeout() {
        //心跳超时
        if(heartBagActive){
            bridge.setUsbState(false);
        }
        heartBagActive = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        
        switch(action){

            //蓝牙状态变化
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // The default of 0 matches none of the adapter states below, so a missing extra
                // does nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:{
                        Logger.log("","\u84dd\u7259\u5df2\u7ecf\u5173\u95ed");
                        bridge.reportBleStatus("STATE_OFF");
                        break;
                    }
                    case BluetoothAdapter.STATE_ON:{
                        Logger.log("","\u84dd\u7259\u5df2\u7ecf\u6253\u5f00");
                        BleScanner.getInstance().restartScan();
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON:{
                        Logger.log("","\u84dd\u7259\u6b63\u5728\u6253\u5f00");
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF:{
                        Logger.log("","\u84dd\u7259\u6b63\u5728\u5173\u95ed");
                        break;
                    }
                }
                break;

            //BLE连接状态
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                Logger.log("","\u84dd\u7259\u8bbe\u5907\u5df2\u8fde\u63a5");
                break;
            // An ACL disconnect of any device reports STATE_DISCONNECTED and drops the BLE MIDI
            // link.
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                Logger.log("","\u84dd\u7259\u8bbe\u5907\u5df2\u65ad\u5f00");
                bridge.reportBleStatus("STATE_DISCONNECTED");
                BleMidiManager.getInstance().disconnect();
                break;

            case "action_usb_midi_connected":
                bridge.setUsbState(true);
                break;

            case "action_usb_midi_disconnected":
                    // Cancels the watchdog before reporting, so a pending timeout cannot send a
                    // second disconnect.
                    handler.removeCallbacks(heartRunnable);
                    heartBagActive = false;
                bridge.setUsbState(false);
                break;

            case "action_usb_recv_sysex":{
                    if (heartBagActive) { //如果心跳包在发送和处理状态，则重置心跳包计时器
                        handler.removeCallbacks(heartRunnable);
                        handler.postDelayed(heartRunnable, shortDelayMs);
                        lastSendTime = System.currentTimeMillis();
                    }

                    byte[]sysex = intent.getByteArrayExtra("action_usb_recv_sysex_param");
                    // The timer has already been reset at this point; a frame with no payload just
                    // stops here.
                    if (sysex == null) {
                        break;
                    }
                    // A 12-byte frame with byte 8 equal to 0x03 is answered with an empty SysEx
                    // and not forwarded. The return ends onReceive, the same as a break here.
                    if (sysex.length == 12 && sysex[8] == 0x03) {
                        bridge.sendUsbSysex(new byte[0]);
                        return;
                    }
                    // The heartbeat stays active, so the next received SysEx re-arms the timer.
                    if (sysex.length == 13 && sysex[8] == 0x02 && sysex[10] == 0x01) { //停止心跳计时
                        handler.removeCallbacks(heartRunnable);
                        return;
                    }
                    // A 13-byte frame with byte 10 equal to 0x02 is dropped without any reply.
                    if (sysex.length == 13 && sysex[8] == 0x02 && sysex[10] == 0x02) {
                        return;
                    }

                    // All other frames go to the bridge, which hands them to a waiting Result or
                    // sends them as an event.
                    bridge.handleUsbSysexResponse(sysex);
                break;
            }

            case "action_ble_recv_sysex": {
                    if (heartBagActive) { //如果心跳包在发送/处理状态，重置心跳包计时器
                        handler.removeCallbacks(heartRunnable);
                        // BLE traffic pushes the deadline out by the longer 3500 ms.
                        handler.postDelayed(heartRunnable, longDelayMs);
                        lastSendTime = System.currentTimeMillis();
                    }

                    byte[]sysex = intent.getByteArrayExtra("action_ble_recv_sysex_param");
                    if (sysex == null) {
                        break;
                    }
                        if (sysex.length == 12 && sysex[8] == 0x03) {
                            // Answered over BLE with an empty SysEx, matching the USB case.
                            bridge.sendBleSysex(new byte[0]);
                        return;
                    }

                        if (sysex.length == 13 && sysex[8] == 0x02 && sysex[10] == 0x01) { //停止心跳计时
                        handler.removeCallbacks(heartRunnable);
                        return;
                    }

                        if (sysex.length == 13 && sysex[8] == 0x02 && sysex[10] == 0x02) {
                        return;
                    }
                    bridge.handleBleSysex(sysex);
                    break;
                }
            
            case "action_ble_recv_midi":{
                byte[]midiData = intent.getByteArrayExtra("action_ble_recv_midi_param");
                bridge.receiveBleMidi(midiData);
                // Reposts only when at least 2500 ms have passed since the last repost. For
                // example, after a repost at t=0 the deadline is 3500. A message at t=2000 leaves
                // it unchanged, while one at t=2600 moves it to 6100.
                if (heartBagActive && (System.currentTimeMillis() - lastSendTime) >= shortDelayMs) {
                    handler.removeCallbacks(heartRunnable);
                    handler.postDelayed(heartRunnable, longDelayMs);
                    lastSendTime = System.currentTimeMillis();
                }
                break;
            }

            case "action_usb_recv_midi": {
                    byte[] midiData = intent.getByteArrayExtra("action_usb_recv_midi_param");
                bridge.receiveUsbMidi(midiData);
                // USB uses a 1500 ms gap with a 2500 ms timeout. After a repost at t=0 the
                // deadline is 2500; a message at t=1600 moves it to 4100, while one at t=1000 does
                // not.
                if (heartBagActive && (System.currentTimeMillis() - lastSendTime) >= 1500) {
                    handler.removeCallbacks(heartRunnable);
                    handler.postDelayed(heartRunnable, shortDelayMs);
                    lastSendTime = System.currentTimeMillis();
                }
                break;
            }

            case "action_ble_nearby_recv_names": {
                String names = intent.getStringExtra("action_ble_nearby_recv_names_param");
                bridge.receiveNearbyBleNames(names);
                Logger.log("\u9644\u8fd1\u7684\u84dd\u7259\uff1a",names);
                break;
            }

            case "action_start_heart_bag":
                // Marks the heartbeat active and replaces any queued timeout with a fresh 3500 ms
                // one.
                heartBagActive = true;
                handler.removeCallbacks(heartRunnable);
                handler.postDelayed(heartRunnable, longDelayMs);
                break;

            case "action_usb_close_heart":
                heartBagActive = false;
                handler.removeCallbacks(heartRunnable);
                break;

            case "action_ble_midi_disconnected":
                // Only the flag is cleared. A timeout already queued still runs, but it does
                // nothing because the flag is false.
                heartBagActive = false;
                break;
        }
    }
}
