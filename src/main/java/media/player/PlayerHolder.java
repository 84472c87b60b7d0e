/*
 * Static slots shared across the player code: the Flutter method channel and a pending result.
 */
package media.player;

import io.flutter.plugin.common.MethodChannel;

public class PlayerHolder {
    public static MethodChannel.Result securityResult;
    public static MethodChannel channel;
}
