/*
 * Connects Flutter's method channel to the USB and BLE MIDI managers. Outgoing calls pass their
 * bytes to UsbMidiManager, BleMidiSender or BleMidiManager. Incoming MIDI, SysEx, Bluetooth status
 * and nearby-device names are pushed back to Dart through MidiPlugin.methodChannel, so MidiPlugin
 * must have attached first. Before a SysEx send, MidiPlugin parks a MethodChannel.Result in a
 * static field here. The next matching reply completes and clears that Result, and any reply with
 * no Result waiting is sent as a "getSysExMessages" event. setUsbState(false) drops any Result
 * still waiting.
 */
package midi.bridge;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.ble.BleMidiManager;
import app.ble.BleMidiSender;
import app.ble.BleScanner;
import app.common.AppContext;
import app.common.Logger;
import heartbeat.HeartManager;
import io.flutter.plugin.common.MethodChannel;
import midi.MidiMessage;
import app.usb.UsbMidiManager;

import java.util.HashMap;
import java.util.Map;

public class MidiBridgeImpl implements MidiBridge {
    /**
     * The three singletons are fetched once, when this object is constructed.
     */
    private final UsbMidiManager usbManager = UsbMidiManager.getInstance();
    private final BleScanner bleScanner = BleScanner.getInstance();
    private final HeartManager heartManager = HeartManager.getInstance();
    /**
     * Static, so MidiPlugin can set it directly before a USB SysEx send. Only
     * handleUsbSysexResponse consumes it, and setUsbState(false) clears it.
     */
    static MethodChannel.Result usbSysexResult;
    static MethodChannel.Result bleSysexResult;
    boolean sysexPending = false;

    /**
     * On API 28 and newer this reads the long version code. Older releases only expose the int
     * versionCode field.
     */
    private long getVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    @Override
    public void sendUsbSysex(byte[]data){
        usbManager.sendSysex(data);
    }

    @Override
    public void handleBleSysex(byte[]sysex){
        boolean isExtendedSysex = false;
        if(sysex.length>9){ //SYSEX至少10位，判断是不是扩展sysex
            for(byte id : new byte[]{}){
                if(sysex[8]==id){
                    isExtendedSysex = true;
                    break;
                }
            }
            if(sysex[1]==0&&sysex[9]==0&&isExtendedSysex){
                MidiPlugin.methodChannel.invokeMethod("getSysExMessages", sysex);
                return;
            }
        }

        // A waiting Result from sendBleMidiSystemMessage receives this one reply and is then
        // cleared. A later SysEx with no new request goes out as a getSysExMessages event instead.
        if(bleSysexResult!=null){
            bleSysexResult.success(sysex);
            bleSysexResult = null;
            sysexPending = false;
        }else{
            MidiPlugin.methodChannel.invokeMethod("getSysExMessages", sysex);
        }
    }

    @Override
    public void receiveBleMidi(byte[]midi){
        MidiPlugin.methodChannel.invokeMethod("getMidiMessage", midi);
    }

    @Override
    public void reportBleStatus(String status){
        MidiPlugin.methodChannel.invokeMethod("sendBleStatus", status);
    }

    @Override
    public void sendBleSystemMessage(byte[]param){
        // The outgoing bytes are wrapped in a MidiMessage for BleMidiSender, unlike sendBleSysex,
        // which writes raw bytes.
        MidiMessage sysex = new MidiMessage(param);
        BleMidiSender.getInstance().send(sysex);

        // Requires at least 11 bytes so that index 10 exists. With byte 8 equal to 2 and byte 10
        // equal to 1, it broadcasts action_usb_close_heart, which MidiBroadcastReceiver handles by
        // cancelling the heartbeat watchdog. This happens even though the message was sent over
        // BLE.
        if(param.length>10&&param[8]==2&&param[10]==1){
            AppContext.context.sendBroadcast(new Intent("action_usb_close_heart"));
        }
        else if(param.length>10&&param[8]==2&&param[10]==02){

        }
    }
    
    @Override
    public boolean connectBluetooth(int index){
        return bleScanner.connect(index);
    }

    @Override
    public void sendUsbMidi(byte[]data){ usbManager.sendMidi(data); }

    @Override
    public void receiveUsbMidi(byte[]data){
        MidiPlugin.methodChannel.invokeMethod("getMidiMessage", data);
    }

    @Override
    public void notifyHeartState(int state){
        heartManager.notifyState(state);
    }

    @Override
    public void openBluetoothPage(){
        bleScanner.requestPermissions();
    }

    @Override
    public void sendUsbSystemMessage(byte[]param){
        usbManager.sendSysex(param);
        // Uses the same frame test as the BLE path. A matching USB send also cancels the heartbeat
        // watchdog through the broadcast.
        if(param.length>10&&param[8]==2&&param[10]==1){
            AppContext.context.sendBroadcast(new Intent("action_usb_close_heart"));
        }
        else if(param.length>10&&param[8]==2&&param[10]==02){

        }
    }

    @Override
    public void startHeartBag(){ AppContext.context.sendBroadcast(new Intent("action_start_heart_bag")); }

    @Override
    public void receiveNearbyBleNames(String names){MidiPlugin.methodChannel.invokeMethod("getNearbyBleNames", names);}

    @Override
    public void refreshBluetooth(){ bleScanner.restartScan(); }

    /**
     * Writes the bytes unchanged, with none of the two-byte header that sendBleMidi adds.
     */
    @Override
    public void sendBleSysex(byte[]data){BleMidiManager.getInstance().writePacket(data);}


    @Override
    public void handleUsbSysexResponse(byte[]data){
        boolean isExtendedSysex = false;
        if (data.length > 9) {
            for (byte id : new byte[]{}) {
                if (data[8] == id) {
                    isExtendedSysex = true;
                    break;
                }
            }
            if (data[1] == 0 && data[9] == 0 && isExtendedSysex) {
                MidiPlugin.methodChannel.invokeMethod("getSysExMessages", data);
                return;
            }
        }

        // Matches the BLE path: a waiting Result from sendUsbMidiSystemMessage gets this reply
        // once and is cleared, and otherwise the bytes go out as an event.
        if(usbSysexResult!=null){
            usbSysexResult.success(data);
            usbSysexResult = null;
            sysexPending = false;
        }else{
            MidiPlugin.methodChannel.invokeMethod("getSysExMessages", data);
        }
    }

    @Override
    public boolean disconnectBluetooth(int index){
        // The index is ignored and the current BLE link is dropped. connectedName is reset, and it
        // is what getNearbyBleNamesReconnected returns. The result is always true.
        BleMidiManager.getInstance().disconnect();
        bleScanner.connectedName = "";
        return true;
    }

    @Override
    public void setUsbState(boolean state){
        // On disconnect, waiting Results are dropped so that a reply arriving later is sent as an
        // event rather than answering a request made before the drop.
        if(!state){
            usbSysexResult = null;
            bleSysexResult = null;
            sysexPending = false;
        }

        // The Dart event depends on whether the USB manager still reports a connection:
        // findUsbState if it does, otherwise bleReconnect. When state is false in the second case,
        // the BLE link is also dropped. The heartbeat watchdog reaches this path with false when
        // it times out.
        if(usbManager.isConnected()){
            MidiPlugin.methodChannel.invokeMethod("findUsbState", state);
        }else{
            MidiPlugin.methodChannel.invokeMethod("bleReconnect", state);
            if(!state){
                BleMidiManager.getInstance().disconnect();
            }
        }
    }

    @Override
    public Map<String, String> getPlatformInformation(){
        Map<String, String> map = new HashMap<>();
        try {
            PackageManager pm = AppContext.context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(AppContext.context.getPackageName(), 0);
            map.put("appName", packageInfo.applicationInfo.loadLabel(pm).toString());
            map.put("packageName", AppContext.context.getPackageName());
            map.put("version", packageInfo.versionName);
            map.put("buildNumber", String.valueOf(getVersionCode(packageInfo)));
            map.put("deviceType", "iPhone");
            map.put("OSVersion", Build.VERSION.RELEASE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the map is emptied so that Dart receives no partial
            // entries.
            map.clear();
        }
        return map;
    }

    @Override
    public void sendBleMidi(byte[]data){
        Logger.logBytes("Flutter \u63a5\u53d7 BLE MIDI \u6d88\u606f",data);
        // Prepends the BLE-MIDI header and timestamp bytes, both 0x80 (high bit set, timestamp
        // bits zero). For example, note-on {0x90,0x3C,0x64} becomes the five-byte packet
        // {0x80,0x80,0x90,0x3C,0x64}.
        byte[]header = new byte[2 + data.length];
        header[0] = (byte)0x80;
        header[1] = (byte)0x80;
        System.arraycopy(data,0,header,2,data.length);
        BleMidiManager.getInstance().writePacket(header);
    }
}
