/*
 * Acts as the Flutter plugin entry point. On attach it stores the application context, opens the
 * "pluginusble" MethodChannel and, if this instance has no bridge yet, creates MidiBridgeImpl and
 * a MidiBroadcastReceiver. The receiver is registered for the app's custom actions and for the
 * system Bluetooth actions. onMethodCall maps Dart method names to bridge calls. Most calls answer
 * at once, but SysEx sends leave their Result in MidiBridgeImpl's static fields until a reply
 * arrives, and getPermission leaves it in pendingResult. The static channel is also how
 * MidiBridgeImpl pushes events to Dart.
 */
package midi.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import app.common.AppContext;
import app.ble.BleScanner;
import app.common.Logger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MidiPlugin implements FlutterPlugin,
        MethodChannel.MethodCallHandler {
    /**
     * Static so MidiBridgeImpl can call invokeMethod; it is replaced on every attach.
     */
    public static MethodChannel methodChannel;
    MidiBroadcastReceiver receiver;
    public MidiBridge bridge;
    /**
     * Holds the Result of the last getPermission call; this class never completes it.
     */
    public static MethodChannel.Result pendingResult;

    /**===================================================
     这里是使用渠道的入口
     ===================================================*/
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        AppContext.context = binding.getApplicationContext(); //全局保存context
        // The channel name must match the one the Dart side opens.
        methodChannel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "pluginusble");
        methodChannel.setMethodCallHandler(this);

        //注册系统广播
        if (bridge == null) {
            bridge = new MidiBridgeImpl();
            receiver = new MidiBroadcastReceiver(bridge);
            IntentFilter filter = new IntentFilter();
            IntentFilter systemFilter = new IntentFilter();
            filter.addAction("action_start_heart_bag");
            filter.addAction("action_usb_midi_connected"); //USB连接
            filter.addAction("action_usb_midi_disconnected"); //USB断开
            filter.addAction("action_usb_recv_midi"); //USB接收到MIDI
            filter.addAction("action_usb_recv_sysex"); //USB接收到SYSEX
            filter.addAction("action_usb_close_heart");
            filter.addAction("action_ble_midi_disconnected"); //BLE断开
            filter.addAction("action_ble_nearby_recv_names"); //附近蓝牙名称
            filter.addAction("action_ble_recv_midi"); //BLE接收到MIDI
            filter.addAction("action_ble_recv_sysex"); //BLE接收到SYSEX
            systemFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); //蓝牙状态变化
            systemFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); //BLE断开
            systemFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); //BLE连接
            // The custom actions are registered as not exported, so only broadcasts from this app
            // reach them. The system Bluetooth broadcasts come from outside the app and need an
            // exported registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppContext.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                AppContext.context.registerReceiver(receiver, systemFilter, Context.RECEIVER_EXPORTED);
            } else {
                AppContext.context.registerReceiver(receiver, filter);
                AppContext.context.registerReceiver(receiver, systemFilter);
            }
        }

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        // Both filters were registered on the same receiver object, so this one call removes both.
        AppContext.context.unregisterReceiver(receiver);
    }

    /**=======================================
     这里是Flutter的接口
     =======================================*/
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method){
            case "getPlatformInformation": //平台信息
                result.success(bridge.getPlatformInformation());
                break;
            case "disconnectBluetooth": //断开蓝牙
                Logger.log("","");
                // The argument is parsed from its string form; a non-numeric value throws
                // NumberFormatException.
                boolean success = bridge.disconnectBluetooth(
                        Integer.parseInt(call.arguments.toString()));
                result.success(success);
                break;
            case "connectBluetooth": //连接蓝牙
                Logger.log("","");
                success = bridge.connectBluetooth(
                        Integer.parseInt(call.arguments.toString()));
                result.success(success);
                break;
            case "sendUsbMidiSystemMessage": //发送USBMIDI系统消息
                // No reply is sent here. The Result is stored before the send so that even a fast
                // reply finds it, and a newer call replaces any Result still waiting.
                MidiBridgeImpl.usbSysexResult = result;
                bridge.sendUsbSystemMessage((byte[]) call.arguments);
                break;
            case "sendBleMidiSystemMessage": //发送BLE系统消息
                // Works like the USB case, but the reply arrives through handleBleSysex.
                MidiBridgeImpl.bleSysexResult = result;
                bridge.sendBleSystemMessage((byte[]) call.arguments);
                break;
            case "sendBleMidiMessage": //发送BLEMIDI消息
                bridge.sendBleMidi((byte[]) call.arguments);
                result.success(true);
                break;
            case "sendUsbMidiMessage": //发送USBMIDI消息
                bridge.sendUsbMidi((byte[]) call.arguments);
                result.success(true);
                break;
            case "getPermission":
                pendingResult = result;
                // The argument must be an Integer, and it is passed to the heart manager.
                bridge.notifyHeartState((Integer) call.arguments);
                break;

            case "getNearbyBleNamesReconnected": //重新连接
                // Returns the scanner's connected name, which disconnectBluetooth resets.
                result.success(BleScanner.getInstance().connectedName);
                break;
            case "refreshBluetooth": //搜索蓝牙
                bridge.refreshBluetooth();
                result.success(true);
                break;
            case "openBluetoothPage": //打开蓝牙界面
                bridge.openBluetoothPage();
                result.success(true);
                break;
            case "startHeartBag":
                bridge.startHeartBag();
                result.success(true);
                break;
            case "initNative": //初始化
                // Does no work and only acknowledges.
                result.success(true);
                break;
            default:
                // Any other method name is reported back to Dart as not implemented.
                result.notImplemented();
                break;
        }
    }
}
