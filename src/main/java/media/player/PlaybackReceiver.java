/*
 * Receives broadcasts and forwards them to the Flutter side through the shared
 * PlayerHolder.channel: a subtitle index change, the headset plug state, and a request to add an
 * opened or shared song. onReceive picks the branch by intent action, and the song branch resolves
 * the uri to a file path before sending it after a delay. PlayerHolder.channel must be assigned
 * before any broadcast arrives, since every branch calls it.
 */
package media.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.torbenor.galaxy.R;

import util.FilePathUtil;
import util.MessageUtils;

public class PlaybackReceiver extends BroadcastReceiver {

    private static final String ACTION_SEND_CN = "action_send_currentposition_cn";


    private void changeSubIndex(int sub) {
        PlayerHolder.channel.invokeMethod("changeCurrSubIndex", sub);
    }

    private void onHeadsetPlugged(int state) {
        PlayerHolder.channel.invokeMethod("headsetPlugStatus", state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SEND_CN.equals(intent.getAction())) {
            changeSubIndex(intent.getIntExtra("currentposition", 1));
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // Forwarding only when the extra is present keeps the default 0 from being reported as
            // a real state.
            if (intent.hasExtra("state")) {
                onHeadsetPlugged(intent.getIntExtra("state", 0));
            }
        }else if ("action_send_song".equals(intent.getAction())){
            handleSendSong(context,intent);
        }
    }

    private void handleSendSong(Context context, Intent intent){
        String type = intent.getStringExtra("type");
        String action = intent.getStringExtra("action");
        // The default -1 has every bit set, so an intent without this extra fails the history
        // check below and is ignored.
        int flags = intent.getIntExtra("flages",-1);
        Uri uri = Uri.parse(intent.getStringExtra("uri"));
        if (type != null) {
            if (Intent.ACTION_VIEW.equals(action)
                    || Intent.ACTION_SEND.equals(action)) {
                if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {

                    MessageUtils.show(context,context.getResources().getString(R.string.parse_file));
                    String path = FilePathUtil.getPath(context, uri);
                    // An empty path means the uri could not be turned into a file path, so the
                    // progress message is closed and nothing is sent.
                    if (path.equals("")){
                        MessageUtils.dismiss();
                        return;
                    }

                    // The Handler is bound to the looper of the thread running onReceive, and
                    // addMusic is sent 5000 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> sendAddMusic(path), 5000);
                }
            }
        }
    }

    private static void sendAddMusic(String path) {
        PlayerHolder.channel.invokeMethod("addMusic", path);

    }
}
