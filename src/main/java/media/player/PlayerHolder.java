package media.player;

import io.flutter.plugin.common.MethodChannel;

public class PlayerHolder {
    public static MethodChannel.Result playerCallback;
    public static MethodChannel player;
}
