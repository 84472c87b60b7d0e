package midi.bridge;

import java.util.Map;

public interface MidiBridge {
    // 发送USB系统消息
    void sendUsbSystemMessage(byte[] message);
    
    // 处理BLE System Exclusive
    void handleBleSysex(byte[] data);
    
    // 处理BLE MIDI消息
    void receiveBleMidi(byte[] data);
    
    // 处理USB MIDI消息
    void receiveUsbMidi(byte[] data);
    
    // 处理USB SysEx消息
    void handleUsbSysexResponse(byte[] data);
    
    // 连接蓝牙设备
    boolean connectBluetooth(int index);
    
    // 断开蓝牙设备
    boolean disconnectBluetooth(int index);
    
    // 通知heart状态
    void notifyHeartState(int state);
    
    // 获取平台信息
    Map<String, String> getPlatformInformation();
    
    // 报告Bluetooth状态
    void reportBleStatus(String status);
    
    // 发送BLE MIDI消息
    void sendBleMidi(byte[] data);
    
    // 发送USB MIDI消息
    void sendUsbMidi(byte[] data);
    
    // 发送BLE系统消息
    void sendBleSystemMessage(byte[] message);

    // 启动心跳包
    void startHeartBag();

    // 发送USB系统Ex响应
    void sendUsbSysex(byte[] values);

    // 刷新蓝牙状态
    void refreshBluetooth();

    // 发送BLE系统Ex
    void sendBleSysex(byte[] data);

    // 接收周围蓝牙名称
    void receiveNearbyBleNames(String names);

    // 打开蓝牙页面
    void openBluetoothPage();

    // 设置USB状态
    void setUsbState(boolean connected);
}
