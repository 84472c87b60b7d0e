/*
 * Hosts the Flutter screen and answers one method channel that drives a metronome engine and a set
 * of platform tasks: Google and WeChat sign-in, APK download and install, saving to the gallery,
 * toasts and system intents. Playback uses two threads that are started and cancelled together.
 * ClickScheduler steps through the current rhythm pattern on a 2 ms wall-clock loop and broadcasts
 * the beat position. AudioRenderer mixes click PCM into 100 ms blocks and writes them to a
 * streaming AudioTrack. Both threads read shared activity fields (tempo, noteIndex,
 * subDivisionIndex, beatsPerBar, voiceIndex, tickInterval) and the static patternTable, which
 * onCreate must build through initPlayback before any channel call. Download progress and WeChat
 * HTTP replies come back as Messages to the static MainHandler, which passes them on to Dart or to
 * the waiting callback.
 */
package com.torbenor.galaxy.metronomeplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import util.FilePathUtil;
import util.ListenerRegistry;
import util.MessageUtils;
import util.WechatApi;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.torbenor.galaxy.MyApplication;
import com.torbenor.galaxy.R;
import com.torbenor.security.activity.SecurityActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;

import app.config.AppConfig;
import heartbeat.HeartManager;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import log.LogUtil;
import media.player.PlaybackReceiver;
import media.player.PlaybackState;
import media.player.PlayerHolder;
import media.player.Segment;
import media.player.SegmentList;
import media.player.TrackInfo;
import media.player.WavReader;
import wechat.AppContextHolder;
import wechat.MiniProgramHelper;
import wechat.PluginRegistry;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FlutterActivity implements ListenerRegistry.IconChangeListener {

    /**
     * Indexed by noteIndex and used as the divisor in beatMillis * 4 / noteValue, which gives the
     * spacing between pattern starts. At tempo 120 the beat is 500 ms, so index 1 (value 4) spaces
     * patterns 500 ms apart and index 2 (value 8) spaces them 250 ms apart.
     */
    private final int[] noteValues = {2, 4, 8, 16, 32};
    /**
     * Scales the downloaded fraction to a percentage for the progress messages, so half of the
     * content length reports 50.
     */
    private final int maxPercent = 100;
    private int iconId;
    /**
     * After every mixed block, each click still sounding has its gain multiplied by this factor. A
     * gain of 1.0 goes 0.75, 0.5625, 0.42, 0.32, 0.237. Once a gain is below minVolume, the next
     * cleanup pass drops that click, so a click fades out over a few 100 ms blocks.
     */
    private final float volumeDecay = 0.75f;
    private final float minVolume = 0.3f;
    private GoogleSignInClient googleSignInClient;
    /**
     * Set by the changeIcon channel call and consumed by applyPendingIcon, so the launcher alias
     * is switched only when the listener registry calls back, not during the channel call.
     */
    private boolean iconChangeRequested = false;
    private boolean playing = false;
    private PlaybackReceiver receiver;
    private ArrayList<Long> timestamps;
    /**
     * Kept in a field so that a "cancelDownload" call on the main thread can disconnect the
     * connection that downloadFile is reading on its worker thread.
     */
    HttpURLConnection downloadConnection;
    /**
     * Pending Dart replies. MainHandler answers wechatCallback and then nulls it, so one WeChat
     * request gets one reply. googleCallback is overwritten by each Google call and answered by
     * that call's completion.
     */
    MethodChannel.Result wechatCallback = null;
    MethodChannel.Result googleCallback = null;
    /**
     * Outer index matches noteValues (and noteIndex). Inner index is subDivisionIndex. Each
     * SegmentList holds click positions as fractions of one pattern spacing. Both playback threads
     * read it, and it is rebuilt only by buildPatterns.
     */
    private static ArrayList<ArrayList<SegmentList>> patternTable;
    private SoundPool soundPool;
    /**
     * Click PCM in pairs per voice: slot voice*2 is the accent clip and voice*2+1 is the plain
     * beat clip, filled in that order by loadSounds.
     */
    private ArrayList<short[]> audioClips;
    /**
     * Maps a voice index to its TrackInfo, whose start/end fields hold SoundPool sound IDs once
     * loadSoundPool has run.
     */
    private HashMap<Integer, TrackInfo> soundIds;
    private ArrayList<TrackInfo> voiceItems;
    /**
     * Beats per minute. The threads get a beat length of 60000 / tempo ms, so 120 gives 500 ms.
     */
    private int tempo = 120;
    /**
     * Static so that worker threads and WeChat request helpers can post results back to the main
     * thread. It is created in onCreate, which replaces any earlier instance.
     */
    public static MainHandler uiHandler;
    private ClickScheduler clickScheduler;
    private AudioRenderer audioRenderer;
    private AudioTrack audioTrack;
    private int beatsPerBar = 4;
    private int noteIndex = 1;
    private int voiceIndex;
    private int subDivisionIndex;
    /**
     * Latest pattern spacing requested by updateTempo. AudioRenderer compares it to its own
     * spacing at each pattern start, and on a difference it adopts the new value and queues the
     * change on ClickScheduler.
     */
    private float tickInterval;
    /**
     * WeChat OAuth values shared across MainHandler messages. They are written when the token or
     * refresh reply arrives and read when the next request URL is built.
     */
    private static String wechatOpenId;
    private static String wechatAccessToken;
    private static String wechatRefreshToken;
    private static String wechatScope;
    /**
     * Created in the constructor, so it binds to the looper of the thread that builds the
     * activity. restartPlayback uses it to delay the restart.
     */
    private Handler handler;
    private MiniProgramHelper wechatHelper;
    /**
     * One Toast shared by every instance, so a quick series of showToast calls replaces the text
     * instead of queueing several toasts.
     */
    private static Toast toast;

    public MainActivity() { this.handler = new Handler(); }

    /**
     * Runs on the thread started by the downloadApk channel branch and blocks until downloadFile
     * finishes or fails.
     */
    private void downloadApk(final String url) {
        downloadFile(url);
    }

    /**
     * Dispatches channel calls by method name. Branches that set value reply once at the end with
     * methodResult.success(value). Branches that return early either store methodResult for a
     * later answer (WeChat, Google, icon, security) or return without replying.
     */
    private void handleMethodCall(final MethodCall methodCall, final MethodChannel.Result methodResult) {
        Object value = null;
        if (methodCall.method.equals("playTempo")) {
            this.togglePlayback();
            value = true;
        } else if (methodCall.method.equals("changeCurTempoValue")) {
            // The new tempo is stored at once. A running renderer only records the new spacing
            // here. The audible switch happens at the next pattern start, for example 90 BPM gives
            // 666.7 ms per beat. Nothing else is touched when playback is idle; the next start
            // reads tempo.
            this.tempo = (int) methodCall.argument("tempoValue");
            if (this.audioRenderer != null && this.clickScheduler != null) {
                this.audioRenderer.updateTempo(60000.0f / this.tempo);
            }
            value = true;
        } else {
            if (methodCall.method.equals("changeNoteSubDivisionValue")) {
                // stopPlayback cancels both threads but leaves playing true. restartPlayback
                // relies on that: it clears the flag and after 300 ms calls togglePlayback, which
                // starts fresh threads with the new setting. When playback was idle, only the
                // stored index changes.
                this.stopPlayback();
                final int subDivisionIndex = (int) methodCall.argument("mNoteSubDivision");
                this.subDivisionIndex = subDivisionIndex;
                this.restartPlayback();
                value = true;
            } else if (methodCall.method.equals("changeCurrentBeatValue")) {
                this.stopPlayback();
                this.beatsPerBar = (int) methodCall.argument("currentBeatValue");
                this.restartPlayback();
                value = true;
            } else if (methodCall.method.equals("changeCurrentNoteValue")) {
                this.stopPlayback();
                // The subdivision is reset because each note value has a different number of
                // patterns (16, 14, 8, 4 and 1 as built). An old index such as 10 would be out of
                // range for note index 3.
                final int noteIndex = (int) methodCall.argument("mNotePos");
                this.noteIndex = noteIndex;
                this.subDivisionIndex = 0;
                this.restartPlayback();
                value = true;
            } else if (methodCall.method.equals("changeCurrentVoice")) {
                // No restart is needed: fillBuffer recomputes the clip pair from voiceIndex on
                // every block, so the new voice is heard from the next 100 ms block.
                this.voiceIndex = (int) methodCall.argument("voiceIndex");
                return;
            } else if (methodCall.method.equals("obtainWechatInfo")) {
                this.wechatCallback = methodResult;
                // Results arrive later as MainHandler messages, which answer wechatCallback.
                this.wechatHelper.fetchWechatInfo(methodResult);
                return;
            } else if (methodCall.method.equals("jumpMiniProgram")) {
                this.wechatHelper.launch((String) Objects.requireNonNull(methodCall.argument("path")), methodResult);
                return;
            } else if (methodCall.method.equals("loginGoogle")) {
                this.googleCallback = methodResult;
                this.loginGoogle();
                return;
            } else if (methodCall.method.equals("signoutGoogle")) {
                this.googleCallback = methodResult;
                this.signoutGoogle();
                return;
            } else if (methodCall.method.equals("logoffGoogle")) {
                this.googleCallback = methodResult;
                this.logoffGoogle();
                return;
            } else if (methodCall.method.equals("downloadApk")) {
                // The literal "cancelDownload" is a control value rather than a URL. Disconnecting
                // makes the blocked read in downloadFile throw, and that thread then sends the
                // arg1 404 progress message from its catch block.
                if (methodCall.argument("url").equals("cancelDownload")) {
                    if (this.downloadConnection != null) {
                        this.downloadConnection.disconnect();
                    }
                } else {
                    final String url = (String) methodCall.argument("url");
                    // Only URLs containing "?time=" are fetched directly, on a new thread because
                    // downloadFile does blocking network I/O. Any other value opens the app's own
                    // store listing: first through the market scheme pinned to the Play Store
                    // package, then through the store web page if no handler resolves.
                    if (url.contains("?time=")) {
                        new Thread(() -> this.downloadApk(url)).start();
                    } else {
                        final Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
                        if (intent.resolveActivity(this.getPackageManager()) != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setPackage("com.android.vending");
                            this.startActivity(intent);
                        } else {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
                            if (intent.resolveActivity(this.getPackageManager()) != null) {
                                this.startActivity(intent);
                            }
                        }
                    }
                }
                value = true;
            } else if (methodCall.method.equals("installApk")) {
                // Installs from the same cache path that downloadFile writes, so this only works
                // after a completed download.
                this.startInstallIntent(new File(this.getCacheDir().getPath() + "/mz_galaxy.apk"));
                value = true;
            } else if (methodCall.method.equals("saveImageToGallery")) {
                final byte[] imageBytes = (byte[]) methodCall.argument("imageBytes");
                final int quality = (int) methodCall.argument("quality");
                // BitmapFactory.decodeByteArray returns null for bytes it cannot decode. The
                // resulting exception is caught inside saveImageToGallery, which then reports
                // false.
                value = this.saveImageToGallery(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (String) methodCall.argument("name"), quality);
            } else if (methodCall.method.equals("androidToast")) {
                this.showToast((String) methodCall.argument("context"));
                value = true;
            } else {
                if (methodCall.method.equals("callPhone")) {
                    final String phoneNum = (String) methodCall.argument("phoneNum");
                    final Intent callIntent = new Intent("android.intent.action.CALL");
                    // The argument is parsed as a complete URI, so it must already carry its
                    // scheme for ACTION_CALL to resolve.
                    callIntent.setData(Uri.parse(phoneNum));
                    this.startActivity(callIntent);
                    return;
                }
                if (methodCall.method.equals("sendMail")) {
                    // The addresses go in as a String[] because EXTRA_EMAIL expects an array. The
                    // "context" argument becomes the chooser title.
                    final String[] mailAddress = ((List<String>) methodCall.argument("mailAddress")).toArray(new String[0]);
                    final Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.putExtra("android.intent.extra.EMAIL", mailAddress);
                    final Intent chooser = Intent.createChooser(sendIntent, (CharSequence) methodCall.argument("context"));
                    this.startActivity(chooser);
                    return;
                }
                if (methodCall.method.equals("initUmeng")) {
                    UMConfigure.init(this, MyApplication.umengAppKey, MyApplication.umengChannel, 1, null);
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                    return;
                }
                if (methodCall.method.equals("shareWechat")) {
                    final String imagePath = (String) methodCall.argument("imagePath");
                    final SendMessageToWX.Req shareReq = new SendMessageToWX.Req();
                    shareReq.message = new WXMediaMessage(new WXImageObject(BitmapFactory.decodeFile(imagePath)));
                    // The Dart "channel" argument is passed straight through as the WeChat share
                    // scene. The image is decoded from the file path given by Dart.
                    shareReq.scene = ((Integer) methodCall.argument("channel")).intValue();
                    AppContextHolder.wxApi.sendReq(shareReq);
                    return;
                }
                if (methodCall.method.equals("openFileSelector")) {
                    this.openFilePicker();
                    return;
                }
                if (methodCall.method.equals("securityCenter")) {
                    // The result is parked in PlayerHolder so that SecurityActivity can answer it.
                    // The token is saved through AppConfig before that activity starts.
                    PlayerHolder.securityResult = methodResult;
                    final String token = (String) methodCall.argument("token");
                    AppConfig.Companion.getSettings().saveSettings(17, true, 2, false, token);
                    this.startActivity(new Intent(this, SecurityActivity.class));
                    return;
                }
                if (methodCall.method.equals("sendNotify2Native")) {
                    // Only the "closeTransSongProgressDialog" content acts. It hides the progress
                    // dialog that onActivityResult shows after a file is picked.
                    if (((String) methodCall.argument("content")).equals("closeTransSongProgressDialog")) {
                        MessageUtils.dismiss();
                    }
                    return;
                }
                if (methodCall.method.equals("jumpBrowser")) {
                    final Uri uri = Uri.parse((String) methodCall.argument("url"));
                    this.startActivity(new Intent("android.intent.action.VIEW", uri));
                    return;
                }
                // Only records the request and the callback. switchLauncherIcon answers the
                // callback when applyPendingIcon is later invoked.
                if (methodCall.method.equals("changeIcon")) {
                    this.iconId = (int) methodCall.argument("iconId");
                    this.iconChangeRequested = true;
                    this.iconCallback = methodResult;
                }
                return;
            }
        }
        // Single reply point for every branch that assigned value.
        methodResult.success(value);
    }

    private void onDownloadComplete(final File file) {
        this.startInstallIntent(file);
    }

    /**
     * Neither completion handler inspects the task, so Dart receives true whether revoke or
     * sign-out succeeded or failed.
     */
    private void onGoogleLogoffResult(final Task task) { this.googleCallback.success(true); }

    private void onGoogleSignoutResult(final Task task) { this.googleCallback.success(true); }

    /**
     * An account cached by GoogleSignIn is answered at once. Otherwise the sign-in UI is launched
     * with request code 300, and onActivityResult routes that code to handleSignInResult.
     */
    private void loginGoogle() {
        this.buildSignInClient();
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            this.startActivityForResult(this.googleSignInClient.getSignInIntent(), 300);
        } else {
            this.sendGoogleAccount(account);
        }
    }

    private void logoffGoogle() {
        this.buildSignInClient();
        // Revoking access disconnects the app from the account entirely. signoutGoogle only signs
        // out.
        this.googleSignInClient.revokeAccess().addOnCompleteListener(this, task -> this.onGoogleLogoffResult(task));
    }

    /**
     * Creates a streaming 44.1 kHz mono 16-bit AudioTrack sized to the platform minimum buffer and
     * starts it before any data exists, so every later write plays as soon as it is queued. It
     * then decodes the ten WAV resources in accent/beat pairs per voice. A resource that fails to
     * decode is skipped, which moves every later clip down one slot.
     */
    private void loadSounds() {
        final int[] clipIds = {R.raw.click_voice0_accent, R.raw.click_voice0_beat, R.raw.click_voice1_accent, R.raw.click_voice1_beat, R.raw.click_voice2_accent, R.raw.click_voice2_beat, R.raw.click_voice3_accent, R.raw.click_voice3_beat, R.raw.click_voice4_accent, R.raw.click_voice4_beat};
        this.audioClips = new ArrayList<>();
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        this.audioTrack.play();
        for (int i = 0; i < 10; ++i) {
            final byte[] pcm = this.readRawResource(clipIds[i]);
            if (pcm != null) {
                this.audioClips.add(WavReader.bytesToShorts(pcm));
            }
        }
    }

    /**
     * Returns early until loadSoundPool has run. When playing, it clears the flag and toggles 300
     * ms later on the main thread, so togglePlayback takes its start branch with the new settings.
     * When idle, it does nothing.
     */
    private void restartPlayback() {
        if (this.soundPool == null) {
            return;
        }
        if (this.playing) {
            this.playing = false;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    togglePlayback();
                }
            }, 300L);
        }
    }

    /**
     * Stop branch: clears playing and cancels both threads. Start branch: cancels any leftover
     * threads, then starts ClickScheduler and AudioRenderer from the same beat length (60000 /
     * tempo) and tick 0, so both walk the same pattern timeline from the moment they start.
     */
    private void togglePlayback() {
        if (this.playing) {
            this.playing = false;
            if (this.clickScheduler != null) {
                this.clickScheduler.cancel();
                this.clickScheduler = null;
            }
            if (this.audioRenderer != null) {
                this.audioRenderer.cancel();
                this.audioRenderer = null;
            }
        } else {
            this.playing = true;
            long startTick = 0L;
            final float beatMillis = 60000.0f / this.tempo;
            if (this.clickScheduler != null) {
                this.clickScheduler.cancel();
                this.clickScheduler = null;
            }
            if (this.audioRenderer != null) {
                this.audioRenderer.cancel();
                this.audioRenderer = null;
            }
            (this.clickScheduler = new ClickScheduler(beatMillis, this.noteValues[this.noteIndex], startTick, MainActivity.patternTable, this.soundPool, this.soundIds)).start();
            this.startAudioRenderer(beatMillis, (int) startTick);
        }
    }

    /**
     * Results return to onActivityResult under request code 200. EXTRA_MIME_TYPES limits the
     * picker to PDF and MP3 files even though setType carries a combined string.
     */
    private void openFilePicker() {
        final Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("application/pdf|audio/mpeg");
        intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/pdf", "audio/mpeg"});
        this.startActivityForResult(intent, 200);
    }

    /**
     * Packs the account fields under the keys Dart reads (name, userID, email, token, photoUrl)
     * and answers the pending Google call with that map.
     */
    private void sendGoogleAccount(final GoogleSignInAccount googleSignInAccount) {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("name", googleSignInAccount.getDisplayName());
        hashMap.put("userID", googleSignInAccount.getId());
        hashMap.put("email", googleSignInAccount.getEmail());
        hashMap.put("token", googleSignInAccount.getIdToken());
        hashMap.put("photoUrl", googleSignInAccount.getPhotoUrl().toString());
        this.googleCallback.success(hashMap);
    }

    private void signoutGoogle() {
        this.buildSignInClient();
        this.googleSignInClient.signOut().addOnCompleteListener(this, task -> this.onGoogleSignoutResult(task));
    }

    /**
     * Uses the same noteValues entry as the ClickScheduler created just before, so both threads
     * use the same pattern spacing.
     */
    private void startAudioRenderer(final float beatMillis, final int startTick) {
        (this.audioRenderer = new AudioRenderer(beatMillis, this.noteValues[this.noteIndex], startTick)).start();
    }

    /**
     * Launcher aliases are mutually exclusive: iconId 0 enables TransparentActivity and disables
     * the other alias, and any other id does the reverse. DONT_KILL_APP keeps the running process
     * alive while the launcher updates.
     */
    private void switchLauncherIcon() {
        final PackageManager packageManager = this.getPackageManager();
        if (this.iconId == 0) {
            packageManager.setComponentEnabledSetting(new ComponentName(this, this.getPackageName() + ".美得理40周年庆"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(this, this.getPackageName() + ".TransparentActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            packageManager.setComponentEnabledSetting(new ComponentName(this, this.getPackageName() + ".美得理40周年庆"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(this, this.getPackageName() + ".TransparentActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        this.iconCallback.success(true);
    }

    /**
     * Callback from the last changeIcon call, answered with true by switchLauncherIcon.
     */
    MethodChannel.Result iconCallback;

    /**
     * Streams the URL into the cache APK in 1 KB chunks and posts a progress message (what 0)
     * after every chunk. Example: 1,024,000 of 2,048,000 bytes gives arg1 = 0.5 * 100 = 50. Any
     * exception, including a cancel disconnect, closes the streams and posts arg1 404 instead.
     * Install starts only after a full success.
     */
    private void downloadFile(final String url) {
        final File file = new File(this.getCacheDir().getPath() + "/mz_galaxy.apk");
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // The file goes to internal cache, but the download still refuses to start unless
            // external storage reports mounted, and it takes the failure path otherwise.
            if ("mounted".equals(Environment.getExternalStorageState())) {
                this.downloadConnection = (HttpURLConnection) new URL(url).openConnection();
                bufferedInputStream = new BufferedInputStream(this.downloadConnection.getInputStream());
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                final int contentLength = this.downloadConnection.getContentLength();
                final byte[] buffer = new byte[1024];
                int downloaded = 0;
                while (true) {
                    final int read = bufferedInputStream.read(buffer, 0, buffer.length);
                    if (read == -1) {
                        break;
                    }
                    bufferedOutputStream.write(buffer, 0, read);
                    downloaded += read;
                    final Message message = new Message();
                    message.what = 0;
                    message.arg1 = (int) (downloaded / (float) contentLength * this.maxPercent);
                    MainActivity.uiHandler.sendMessage(message);
                }
                bufferedInputStream.close();
                bufferedOutputStream.close();
                this.downloadConnection.disconnect();
            } else {
                throw new IOException("External storage is not mounted");
            }
        } catch (final Exception ex) {
            // Close errors are swallowed so that the failure message below is always sent.
            try {
                if (bufferedOutputStream != null) bufferedOutputStream.close();
                if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (final IOException ignored) {
            }
            if (this.downloadConnection != null) this.downloadConnection.disconnect();
            final Message message = new Message();
            message.what = 0;
            message.arg1 = 404;
            MainActivity.uiHandler.sendMessage(message);
            return;
        }
        // The install intent is started on the main thread, after the streams and connection have
        // been closed.
        this.runOnUiThread(() -> this.onDownloadComplete(file));
    }

    /**
     * Builds one list of patterns per note value, as above. Positions are fractions of one pattern
     * spacing: 0.5 at a 500 ms spacing sounds 250 ms after the pattern start, and 0.3333/0.6667
     * give triplets. Each case completes its last pattern through the shared code after the
     * switch. The method also rebuilds voiceItems with resource IDs, which loadSoundPool later
     * converts to sound IDs.
     */
    private void buildPatterns() {
        MainActivity.patternTable = new ArrayList<>();
        // One list of rhythm patterns per note value; each click is placed at a fraction of the beat
        for (int n = 0; n < this.noteValues.length; n++) {
            final ArrayList<SegmentList> patterns = new ArrayList<>();
            MainActivity.patternTable.add(patterns);
            SegmentList sl;
            ArrayList<Segment> segs;
            Segment s;
            // Case numbers follow the noteValues indexes, so case 1 fills the patterns used for
            // value 4.
            switch (n) {
                case 0:
                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.3333f));
                    segs.add(new Segment(false, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.25f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.75f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.1667f));
                    segs.add(new Segment(false, 0.3334f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.6667f));
                    segs.add(new Segment(false, 0.8335f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.1667f));
                    segs.add(new Segment(false, 0.3334f));
                    segs.add(new Segment(true, 0.5f));
                    segs.add(new Segment(false, 0.6667f));
                    segs.add(new Segment(false, 0.8335f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(true, 0.1667f));
                    segs.add(new Segment(false, 0.3334f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(true, 0.6667f));
                    segs.add(new Segment(false, 0.8335f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.1667f));
                    segs.add(new Segment(true, 0.3334f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.6667f));
                    segs.add(new Segment(true, 0.8335f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.125f));
                    segs.add(new Segment(false, 0.25f));
                    segs.add(new Segment(false, 0.375f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.625f));
                    segs.add(new Segment(false, 0.75f));
                    segs.add(new Segment(false, 0.875f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.125f));
                    segs.add(new Segment(true, 0.25f));
                    segs.add(new Segment(false, 0.375f));
                    segs.add(new Segment(true, 0.5f));
                    segs.add(new Segment(false, 0.625f));
                    segs.add(new Segment(true, 0.75f));
                    segs.add(new Segment(false, 0.875f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.125f));
                    segs.add(new Segment(false, 0.25f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.625f));
                    segs.add(new Segment(false, 0.75f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.25f));
                    segs.add(new Segment(false, 0.375f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.75f));
                    segs.add(new Segment(false, 0.875f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.375f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.875f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.125f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.625f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.125f));
                    segs.add(new Segment(false, 0.375f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.625f));
                    // The switch leaves this final segment in s. The shared code after the switch
                    // appends it to segs and adds sl as the case's last pattern.
                    s = new Segment(false, 0.875f);
                    break;
                case 1:
                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.3333f));
                    segs.add(new Segment(false, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.3333f));
                    segs.add(new Segment(false, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(true, 0.3333f));
                    segs.add(new Segment(false, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.3333f));
                    segs.add(new Segment(true, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.25f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.75f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.25f));
                    segs.add(new Segment(true, 0.5f));
                    segs.add(new Segment(false, 0.75f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.25f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    segs.add(new Segment(false, 0.75f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.75f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.25f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.25f));
                    s = new Segment(false, 0.75f);
                    break;
                case 2:
                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.3333f));
                    segs.add(new Segment(false, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.3333f));
                    segs.add(new Segment(false, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(true, 0.3333f));
                    segs.add(new Segment(false, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.3333f));
                    segs.add(new Segment(true, 0.6667f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.25f));
                    segs.add(new Segment(false, 0.5f));
                    s = new Segment(false, 0.75f);
                    break;
                case 3:
                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(true, 0.0f));
                    segs.add(new Segment(false, 0.5f));
                    sl.setSegments(segs);
                    patterns.add(sl);

                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    segs.add(new Segment(false, 0.0f));
                    segs.add(new Segment(false, 0.3333f));
                    s = new Segment(false, 0.6667f);
                    break;
                case 4:
                    sl = new SegmentList(false);
                    segs = new ArrayList<>();
                    // The only pattern for the last note value is a single segment at position 0,
                    // added by the shared tail.
                    s = new Segment(false, 0.0f);
                    break;
                // Never taken, because n only runs over the five noteValues indexes handled above.
                default:
                    continue;
            }

            // Completes the last pattern of whichever case ran.
            segs.add(s);
            sl.setSegments(segs);
            patterns.add(sl);
        }

        // Each TrackInfo starts with the accent and beat raw resource IDs in its start/end fields.
        // The flag marks the voice equal to voiceIndex, which resetState has set to 0 before this
        // runs.
        this.voiceItems = new ArrayList<>();
        this.voiceItems.add(new TrackInfo(0, R.raw.click_voice0_accent, R.raw.click_voice0_beat, this.voiceIndex == 0));
        this.voiceItems.add(new TrackInfo(1, R.raw.click_voice1_accent, R.raw.click_voice1_beat, 1 == this.voiceIndex));
        this.voiceItems.add(new TrackInfo(2, R.raw.click_voice2_accent, R.raw.click_voice2_beat, 2 == this.voiceIndex));
        this.voiceItems.add(new TrackInfo(3, R.raw.click_voice3_accent, R.raw.click_voice3_beat, 3 == this.voiceIndex));
        final ArrayList<TrackInfo> voiceItems = this.voiceItems;
        boolean selected = false;
        if (4 == this.voiceIndex) {
            selected = true;
        }
        voiceItems.add(new TrackInfo(4, R.raw.click_voice4_accent, R.raw.click_voice4_beat, selected));
    }

    /**
     * Parses a raw WAV resource with WavReader and returns only its PCM bytes. On any exception it
     * returns null, and loadSounds skips that clip.
     */
    private byte[] readRawResource(final int resId) {
        try {
            final InputStream stream = this.getResources().openRawResource(resId);
            final WavReader wavReader = new WavReader(stream);
            stream.close();
            return wavReader.getPcmData();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A failed or cancelled sign-in still reaches Dart through success(), carrying the
     * ApiException status code as an int instead of a map.
     */
    private void handleSignInResult(final Task<GoogleSignInAccount> task) {
        try {
            this.sendGoogleAccount(task.getResult(ApiException.class));
        } catch (final ApiException ex) {
            this.googleCallback.success(ex.getStatusCode());
        }
    }

    /**
     * loadSounds must run first, because it creates the AudioTrack and clips that AudioRenderer
     * writes and reads. resetState then prepares patterns and SoundPool.
     */
    private void initPlayback() {
        this.loadSounds();
        this.resetState();
    }

    /**
     * Listens for the beat-position broadcasts sent by ClickScheduler, headset plug events and the
     * song action. From API 26 the flags overload is used, with RECEIVER_EXPORTED.
     */
    private void registerHeadsetReceiver() {
        this.receiver = new PlaybackReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_send_currentposition_cn");
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        intentFilter.addAction("action_send_song");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(this.receiver, intentFilter);
        }
    }

    /**
     * Order matters: voiceIndex is set before buildPatterns reads it for the selected flag, and
     * buildPatterns must create voiceItems before loadSoundPool iterates them.
     */
    private void resetState() {
        this.timestamps = new ArrayList<>();
        this.voiceIndex = 0;
        this.buildPatterns();
        this.loadSoundPool();
        this.playing = false;
        this.subDivisionIndex = 0;
    }

    /**
     * Builds a new client on every Google call, asking for email and an ID token for the
     * configured web client.
     */
    private void buildSignInClient() {
        this.googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build());
    }

    /**
     * Releases any previous pool first. With one stream, each new play stops the sound already
     * playing. Each TrackInfo's start/end fields hold resource IDs on entry and sound IDs
     * afterwards, so this must follow a fresh buildPatterns; a second run would treat sound IDs as
     * resource IDs.
     */
    private void loadSoundPool() {
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;
        }
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        this.soundIds = new HashMap<>();
        for (int i = 0; i < this.voiceItems.size(); ++i) {
            final TrackInfo trackInfo = this.voiceItems.get(i);
            final int accentSoundId = this.soundPool.load(this.getContext(), trackInfo.getStartTime(), 1);
            final int beatSoundId = this.soundPool.load(this.getContext(), trackInfo.getEndTime(), 1);
            trackInfo.setStartTime(accentSoundId);
            trackInfo.setEndTime(beatSoundId);
            this.soundIds.put(i, this.voiceItems.get(i));
        }
    }

    /**
     * Called through ListenerRegistry. It applies at most one pending icon change per changeIcon
     * request and clears the flag first.
     */
    @Override
    public void applyPendingIcon() {
        if (this.iconChangeRequested) {
            this.iconChangeRequested = false;
            this.switchLauncherIcon();
        }
    }

    /**
     * Exposes the APK through FileProvider under the package name plus ".fileprovider", which must
     * match the provider declared for the app, and opens it with the package-archive MIME type so
     * the system installer handles it.
     */
    void startInstallIntent(final File file) {
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(this.getContext(), this.getContext().getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
        this.startActivity(intent);
    }

    /**
     * The channel is stored in PlayerHolder so that other classes (the handler, the result paths)
     * can call into Dart. The call handler is set last, after the plugin registry, the context
     * holder and HeartManager have been set up.
     */
    @Override
    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        PlayerHolder.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.torbenor.galaxy.metronomeplugin/metronome");
        PluginRegistry.registrar.register(PlayerHolder.channel);
        AppContextHolder.holder.init(this.getApplicationContext());
        HeartManager.getInstance().attach(this);
        PlayerHolder.channel.setMethodCallHandler((methodCall, result) -> this.handleMethodCall(methodCall, result));
    }

    /**
     * From Android Q the row is placed by relative_path under DCIM/. Earlier versions get an
     * absolute _data path under the public Pictures directory. The name is used as given, with no
     * extension added. Any exception, or a null insert URI or output stream, makes the method
     * return false.
     */
    public boolean saveImageToGallery(final Bitmap bitmap, final String name, final int quality) {
        boolean saved = false;
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", name);
            // get picture directory path
            String value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                value = "DCIM/";
                contentValues.put("relative_path", value);
            }
            else {
                value = Environment.getExternalStoragePublicDirectory("Pictures").getPath();
                contentValues.put("_data", value + "/" + name);
            }
            contentValues.put("mime_type", "image/JPEG");
            final Uri insert = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (insert != null) {
                final OutputStream outputStream = this.getContentResolver().openOutputStream(insert);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    saved = true;
                }
            }
        } catch (Exception e) {
            saved = false;
        }
        return saved;
    }

    /**
     * Reuses the static toast when it exists, resetting text and duration, so only one toast is
     * visible at a time.
     */
    public void showToast(final String text) {
        if (MainActivity.toast == null) {
            MainActivity.toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            MainActivity.toast.setText(text);
            MainActivity.toast.setDuration(Toast.LENGTH_SHORT);
        }
        MainActivity.toast.show();
    }

    @Override
    public void onForeground() {}

    /**
     * Request 200 (file picker) is handled only on RESULT_OK: it shows the parse-progress dialog
     * and sends the resolved path to Dart as "addMusic". Request 300 is handled whatever the
     * result code, so a cancelled Google sign-in also reaches Dart as an ApiException status.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            MessageUtils.show(this, this.getResources().getString(R.string.parse_file));
            final String path = FilePathUtil.getPath(this, intent.getData());
            PlayerHolder.channel.invokeMethod("addMusic", path);
        } else if (requestCode == 300) {
            this.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent));
        }
    }

    /**
     * Keeps the screen on for the metronome, registers for icon callbacks, and prepares audio
     * before the receiver and handlers. initPlayback must finish before Dart sends playback calls,
     * because they use soundPool, patternTable and audioTrack.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UmengCommonSdkPlugin.setContext(this);
        ListenerRegistry.getInstance(this).register(this);
        this.initPlayback();
        this.registerHeadsetReceiver();
        this.wechatHelper = new MiniProgramHelper();
        MainActivity.uiHandler = new MainHandler(this);
    }

    /**
     * Playback threads are cancelled before the AudioTrack and SoundPool they use are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
        }
        ListenerRegistry.getInstance(this).unregister(this);
        this.stopPlayback();
        this.audioTrack.release();
        this.soundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Cancels both threads without touching playing, which is what lets restartPlayback detect
     * that playback was running.
     */
    public void stopPlayback() {
        if (this.clickScheduler != null) {
            this.clickScheduler.cancel();
            this.clickScheduler = null;
        }
        if (this.audioRenderer != null) {
            this.audioRenderer.cancel();
            this.audioRenderer = null;
        }
    }

    /**
     * Mixes click clips into 100 ms PCM blocks and writes them to the activity's AudioTrack. Time
     * is counted in ms from the renderer's start: offset is the start of the current pattern and
     * blockCount * 100 is the start of the current block. Clicks are placed at sample precision
     * inside the block where they fall.
     */
    class AudioRenderer extends Thread {
        private final byte[] buffer;
        private ArrayList<Segment> steps;
        private volatile boolean running;
        private long tickCount;
        private float beatSpacing;
        private float offset;
        private final int noteValue;
        private int stepIndex;
        private short[] mixBuffer;
        private long blockCount;
        private ArrayList<PlaybackState> activeSamples;
        private boolean firstStep;

        public AudioRenderer(final float beatMillis, final int noteValue, final int startTick) {
            this.running = true;
            this.stepIndex = 0;
            this.noteValue = noteValue;
            // Pattern spacing in ms. It is mirrored into tickInterval so that a later updateTempo
            // can be detected as a difference. Example: 500 ms beat with value 8 gives 250.
            this.beatSpacing = beatMillis * 4.0f / noteValue;
            MainActivity.this.tickInterval = this.beatSpacing;
            // one block holds 100 ms of 16-bit mono PCM at 44.1 kHz
            this.buffer = new byte[8820];
            // 4410 mono samples, that is 100 ms at 44.1 kHz. They are summed here and then packed
            // into the byte buffer, which is twice as long.
            this.mixBuffer = new short[4410];
            // The pattern is taken once here and again at each pattern end, so a subdivision
            // change is heard from the next pattern onward.
            this.steps = MainActivity.patternTable.get(MainActivity.this.noteIndex).get(MainActivity.this.subDivisionIndex).getSegments();
            this.firstStep = true;
            this.offset = 0.0f;
            this.activeSamples = new ArrayList<>();
            // Counts completed patterns. fillBuffer uses it modulo beatsPerBar to choose the
            // accent clip.
            this.tickCount = startTick;
        }

        /**
         * The first value picks the clip in audioClips, and mixSamples starts the clip at the
         * second value, a sample index inside the current block, then plays it from sample 0 in
         * later blocks.
         */
        private void scheduleSample(final int channelCount, final int sampleRate) {
            final PlaybackState playbackState = new PlaybackState(channelCount, sampleRate);
            this.activeSamples.add(playbackState);
        }

        /**
         * Walks pattern steps from where the last block stopped and schedules every click that
         * falls inside the current block. At the first step beyond the block, it mixes and packs
         * the block and remembers that step for the next call.
         */
        private void fillBuffer() {
            boolean shouldFill = false;
            // Selects the voice's clip pair and clamps it to the last full pair. With ten clips,
            // voice 4 gives 8, and an out-of-range voice 7 (14) is pulled back to 8.
            int clipIndex = MainActivity.this.voiceIndex * 2;
            if (clipIndex < 0) {
                clipIndex = 0;
            } else if (clipIndex > MainActivity.this.audioClips.size() - 2) {
                clipIndex = MainActivity.this.audioClips.size() - 2;
            }
            // schedule clicks until one falls beyond the current 100 ms block, then mix the block
            do {
                int i = this.stepIndex;
                while (i < this.steps.size()) {
                    final Segment segment = this.steps.get(i);
                    final float stepOffset = this.computeStepOffset(segment);
                    // A step 100 ms or more past the block start belongs to a later block. The
                    // current block is therefore complete, and the step is left unscheduled for
                    // the next call.
                    if (!(stepOffset < 100.0f)) {
                        try {
                            this.mixSamples();
                            for (int j = 0; j < this.mixBuffer.length; ++j) {
                                // Little-endian, low byte first, as the 16-bit PCM AudioTrack
                                // expects.
                                this.buffer[j * 2] = (byte) (this.mixBuffer[j] & 0xFF);
                                this.buffer[j * 2 + 1] = (byte) (this.mixBuffer[j] >> 8 & 0xFF);
                            }
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                        this.stepIndex = i;
                        shouldFill = true;
                        break;
                    }
                    // Once per pattern, before its first click: if updateTempo changed
                    // tickInterval, the renderer adopts it here and tells ClickScheduler to switch
                    // at the same moment, changeTime ms from start. Example: offset 2000, position
                    // 0, new interval 400 queues the change at 2000 ms.
                    if (this.firstStep) {
                        this.firstStep = false;
                        final float changeTime = segment.getPosition() * this.beatSpacing + this.offset;
                        final ClickScheduler scheduler = MainActivity.this.clickScheduler;
                        if (this.beatSpacing != MainActivity.this.tickInterval && scheduler != null) {
                            this.beatSpacing = MainActivity.this.tickInterval;
                            scheduler.addTempoChange(this.beatSpacing, changeTime);
                        }
                    }

                    // Converts ms into the block to a sample index: 25 ms gives 0.25 * 8820 = 2205
                    // bytes, halved to sample 1102.
                    final int sampleOffset = (int) (stepOffset / 100.0f * this.buffer.length);
                    // The accent clip plays at position 0 of every pattern whose count is a
                    // multiple of beatsPerBar: with 4, patterns 0, 4, 8 and so on. That check
                    // comes before the rest check, so a downbeat segment always gets the accent.
                    // Other non-rest segments get the beat clip.
                    if (this.tickCount % MainActivity.this.beatsPerBar == 0L && segment.getPosition() < 0.001) {
                        this.scheduleSample(clipIndex, sampleOffset / 2);
                    } else if (!segment.isRest()) {
                        this.scheduleSample(clipIndex + 1, sampleOffset / 2);
                    }
                    // After the last step, the pattern is reloaded, the count and offset move one
                    // spacing forward, and the do-while scans the new pattern from step 0 until a
                    // step falls past the block.
                    if (i != this.steps.size() - 1) {
                        ++i;
                        continue;
                    }
                    this.steps = MainActivity.patternTable.get(MainActivity.this.noteIndex).get(MainActivity.this.subDivisionIndex).getSegments();
                    this.firstStep = true;
                    this.stepIndex = 0;
                    ++this.tickCount;
                    this.offset += this.beatSpacing;
                    break;
                }
            } while (!shouldFill);
            // Moves the block origin forward 100 ms for computeStepOffset.
            this.blockCount++;
        }

        /**
         * Gives the step's time relative to the current block: position * spacing + pattern offset
         * - blockCount * 100. Example: position 0.5, spacing 500, offset 1000, blockCount 12 gives
         * 1250 - 1200 = 50 ms into the block. A step that is already late is clamped to 0 and
         * logged, so it sounds at the block start.
         */
        private float computeStepOffset(final Segment segment) {
            final float stepOffset = segment.getPosition() * this.beatSpacing + this.offset - this.blockCount * 100;

            if (stepOffset < 0.0f) {
                Log.e("Log", "偏移量<0, ERRRRRRRRRRRRRRRRor:" + stepOffset);
                return 0.0f;
            }
            return stepOffset;
        }

        /**
         * Clears the block, then for each sample adds every active clip that has reached its start
         * index, scaled by its gain with +0.5 rounding. A clip that runs out is marked paused.
         * Finished clips and clips below minVolume are removed, and survivors fade by volumeDecay
         * with their start reset to 0, so they continue from the first sample of the next block.
         */
        private void mixSamples() {
            Arrays.fill(this.mixBuffer, (short) 0);
            if (this.activeSamples != null && this.activeSamples.size() > 0) {
                for (int i = 0; i < this.mixBuffer.length; ++i) {
                    for (int j = 0; j < this.activeSamples.size(); ++j) {
                        final PlaybackState state = this.activeSamples.get(j);
                        if (i >= state.getSampleRate() && !state.isPaused()) {
                            if (state.getIndex() < MainActivity.this.audioClips.get(state.getChannelCount()).length) {
                                final short mixed = (short) (MainActivity.this.audioClips.get(state.getChannelCount())[state.getIndex()] * state.getSpeed() + 0.5f);
                                short[] mixBuffer = this.mixBuffer;
                                mixBuffer[i] += mixed;
                                state.setIndex(state.getIndex() + 1);
                            }
                            else state.setPaused(true);
                        }
                    }
                }
                final ArrayList alPausedSamples = new ArrayList();
                for (int k = 0; k < this.activeSamples.size(); ++k) {
                    final PlaybackState state = this.activeSamples.get(k);
                    if (state.isPaused() || state.getSpeed() < MainActivity.this.minVolume) alPausedSamples.add(state);
                }

                this.activeSamples.removeAll(alPausedSamples);
                for (int idx = 0; idx < this.activeSamples.size(); ++idx) {
                    final PlaybackState state = this.activeSamples.get(idx);
                    state.setSpeed(state.getSpeed() * volumeDecay);
                    state.setSampleRate(0);
                }
            }
        }

        /**
         * Clearing running ends run() at its next loop check. Clearing the active clips keeps a
         * block mixed after this from sounding old clicks.
         */
        public void cancel() {
            this.running = false;
            this.activeSamples.clear();
        }

        /**
         * Only records the new spacing, for example 150 BPM gives 400 ms per beat and 400 for
         * value 4. fillBuffer adopts it at the next pattern start, which keeps each pattern at one
         * spacing.
         */
        public void updateTempo(final float beatMillis) {
            MainActivity.this.tickInterval = beatMillis * 4.0f / this.noteValue;
        }

        /**
         * Busy-polls the clock and renders one block each time 100 ms have passed. The last-render
         * time starts 10 s in the past, so the first pass renders at once, and that pass queues
         * two blocks so about 200 ms of audio is ahead of the clock from the start.
         */
        @Override
        public void run() {
            final long[] times = new long[2];
            times[0] = (times[1] = System.currentTimeMillis()) - 10000L;
            int firstBlock = 1;

            while(this.running) {
                if (times[1] - times[0] < 100L) times[1] = System.currentTimeMillis();
                else {
                    times[0] = times[1];
                    this.fillBuffer();

                    if (firstBlock != 0) {
                        MainActivity.this.audioTrack.write(this.buffer, 0, this.buffer.length);
                        this.fillBuffer();
                        MainActivity.this.audioTrack.write(this.buffer, 0, this.buffer.length);
                        firstBlock = 0;
                    } else MainActivity.this.audioTrack.write(this.buffer, 0, this.buffer.length);
                }
            }
        }
    }

    /**
     * Tracks pattern progress on a 2 ms polling loop. It accumulates elapsed time scaled to the
     * starting spacing, advances steps as their positions are reached, and broadcasts the
     * beat-in-bar index at each pattern start. Tempo changes arrive from the renderer thread as
     * TempoChange entries.
     */
    class ClickScheduler extends Thread {
        int stepIndex;
        volatile boolean running = true;
        private long[] timeStamps = new long[2];
        private int beatCounter;
        /**
         * beatLength is the spacing when the scheduler was created. currentInterval is the spacing
         * now in effect after any queued tempo changes.
         */
        private float beatLength;
        private float currentInterval;
        private SoundPool soundPool;
        private HashMap<Integer, TrackInfo> soundIds;
        private ArrayList<ArrayList<SegmentList>> patternTable;
        SegmentList currentPattern;
        private int noteValue;
        private double accumulatedTime;
        ArrayList<Segment> currentSteps;
        /**
         * Synchronized because AudioRenderer adds to the list on its thread while run() reads and
         * removes entries here.
         */
        private List<TempoChange> tempoChanges;

        public ClickScheduler(final float beatMillis, final int noteValue, final long startTick, final ArrayList<ArrayList<SegmentList>> patternTable, final SoundPool soundPool, final HashMap<Integer, TrackInfo> soundIds) {
            this.tempoChanges = Collections.synchronizedList(new ArrayList<>());
            this.beatLength = beatMillis * 4.0f / noteValue;
            this.currentInterval = this.beatLength;
            this.noteValue = noteValue;
            this.stepIndex = 0;
            this.patternTable = patternTable;
            this.soundPool = soundPool;
            this.soundIds = soundIds;
        }

        /**
         * The delay is compared with ms since this scheduler's run() began.
         */
        public void addTempoChange(final float interval, final float delay) {
            this.tempoChanges.add(new TempoChange(interval, delay));
        }

        public void cancel() {
            this.tempoChanges.clear();
            this.running = false;
        }

        @Override
        public void run() {
            final long[] times = new long[2];
            // The last-tick time is set 10 s in the past so the first iteration passes the 2 ms
            // gate at once.
            times[0] = (times[1] = System.currentTimeMillis()) - 10000L;
            this.timeStamps[0] = (this.timeStamps[1] = System.currentTimeMillis());
            final long startTime = System.currentTimeMillis();

            while (this.running) {
                if (times[1] - times[0] < 2L) {
                    times[1] = System.currentTimeMillis();
                }
                else {
                    this.timeStamps[0] = this.timeStamps[1];
                    this.timeStamps[1] = System.currentTimeMillis();
                    final double elapsed = this.timeStamps[1] - this.timeStamps[0];
                    // Only the head change is checked, at most one per tick. It applies once wall
                    // time since start reaches its delay.
                    if (this.tempoChanges != null && this.tempoChanges.size() > 0 && this.tempoChanges.get(0) != null && System.currentTimeMillis() - startTime >= this.tempoChanges.get(0).delay) {
                        this.currentInterval = this.tempoChanges.get(0).interval;
                        this.tempoChanges.remove(0);
                    }
                    final double accumulatedTime = this.accumulatedTime;
                    // Elapsed wall time is rescaled to the original spacing. Example: 10 ms at a
                    // current interval of 400 with beatLength 500 adds 12.5, so a faster tempo
                    // moves through pattern positions sooner.
                    final double advance = elapsed * (this.beatLength / this.currentInterval);
                    this.accumulatedTime = accumulatedTime + advance;
                    // Steps are processed once accumulated time reaches the start of the current
                    // beat, beatCounter * beatLength.
                    if (this.accumulatedTime >= this.beatCounter * this.beatLength) {
                        // Sent at each pattern start while playing. The value cycles 0 to
                        // beatsPerBar - 1 and is picked up by the receiver registered in onCreate.
                        if (MainActivity.this.playing && this.stepIndex == 0) {
                            final Intent intent = new Intent();
                            intent.setAction("action_send_currentposition_cn");
                            intent.putExtra("currentposition", this.beatCounter % MainActivity.this.beatsPerBar);
                            MainActivity.this.sendBroadcast(intent);
                        }
                        // The pattern is re-read only at step 0, so changes made mid-pattern apply
                        // from the next beat.
                        if (this.stepIndex == 0) {
                            this.currentPattern = this.patternTable.get(MainActivity.this.noteIndex).get(MainActivity.this.subDivisionIndex);
                            this.currentSteps = this.currentPattern.getSegments();
                        }
                        final Segment segment = this.currentSteps.get(this.stepIndex);
                        // The downbeat and the other beats follow the same rule. Step 0 advances
                        // as soon as the beat starts, and later steps wait until accumulated time
                        // reaches beat start + position * beatLength. Example: beat 2, beatLength
                        // 500, position 0.5 waits for 1250.
                        if (this.beatCounter % MainActivity.this.beatsPerBar == 0) {
                            if (this.stepIndex != 0) {
                                if (this.accumulatedTime >= this.beatCounter * this.beatLength + this.beatLength * segment.getPosition()) this.stepIndex++;
                            } else this.stepIndex++;
                        }
                        else if (this.stepIndex != 0) {
                            if (this.accumulatedTime >= this.beatCounter * this.beatLength + this.beatLength * segment.getPosition()) ++this.stepIndex;
                        } else ++this.stepIndex;
                        // Finishing the last step moves on to the next beat.
                        if (this.stepIndex == this.currentSteps.size()) {
                            ++this.beatCounter;
                            this.stepIndex = 0;
                        }
                    }
                }
            }
        }

        /**
         * A queued spacing change: interval becomes currentInterval once delay ms have passed
         * since run() started.
         */
        class TempoChange {
            public float delay;
            public float interval;

            public TempoChange(final float interval, final float delay) {
                this.interval = interval;
                this.delay = delay;
            }
        }
    }

    /**
     * Static with a WeakReference, so queued messages do not keep a destroyed activity reachable.
     * What 0 forwards download progress to Dart. What 1 and 3 store tokens and chain the next
     * request. What 2 checks the auth reply. What 4 answers wechatCallback with the user info. The
     * failure codes answer it with fixed errcode JSON.
     */
    public static class MainHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MainHandler(final MainActivity mainActivity) {
            this.activityRef = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(final Message message) {
            final int what = message.what;
            final Bundle data = message.getData();
            if (what != 0) {
                // Token reply: stores the OAuth values, then asks the auth-check endpoint, whose
                // reply comes back as what 2.
                if (what == 1) {
                    try {
                        final JSONObject json = new JSONObject(data.getString("result"));
                        MainActivity.wechatOpenId = json.getString("openid");
                        MainActivity.wechatAccessToken = json.getString("access_token");
                        MainActivity.wechatRefreshToken = json.getString("refresh_token");
                        MainActivity.wechatScope = json.getString("scope");
                        WechatApi.request(MainActivity.uiHandler, String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", MainActivity.wechatAccessToken, MainActivity.wechatOpenId), 2);
                    } catch (JSONException ex) {
                        LogUtil.error("TAG", ex.getMessage());
                    }
                } else if (what != 2) {
                    if (what != 3) {
                        if (what != 4) {
                            if (what != PluginRegistry.LOGIN_DENIED) {
                                if (what != PluginRegistry.LOGIN_CANCELLED) {
                                    // Each failure path answers the pending WeChat call at most
                                    // once and clears it, and returns quietly when no call is
                                    // waiting.
                                    if (what == WechatApi.REQUEST_FAILED) {
                                        if (this.activityRef.get().wechatCallback == null) {
                                            return;
                                        }
                                        this.activityRef.get().wechatCallback.success("{\"errcode\":500}");
                                        this.activityRef.get().wechatCallback = null;
                                    } else if (what == PluginRegistry.LOGIN_FAILED) {
                                        if (this.activityRef.get().wechatCallback == null) {
                                            return;
                                        }
                                        this.activityRef.get().wechatCallback.success("{\"errcode\":501}");
                                        this.activityRef.get().wechatCallback = null;
                                    }
                                } else {
                                    if (this.activityRef.get().wechatCallback == null) {
                                        return;
                                    }
                                    this.activityRef.get().wechatCallback.success("{\"errcode\":40014}");
                                    this.activityRef.get().wechatCallback = null;
                                }
                            } else {
                                if (this.activityRef.get().wechatCallback == null) {
                                    return;
                                }
                                this.activityRef.get().wechatCallback.success("{\"errcode\":403}");
                                this.activityRef.get().wechatCallback = null;
                            }
                        } else {
                            if (this.activityRef.get().wechatCallback == null) {
                                return;
                            }
                            // User-info reply: the raw JSON text goes to Dart unchanged.
                            this.activityRef.get().wechatCallback.success(data.getString("result"));
                            this.activityRef.get().wechatCallback = null;
                        }
                    } else {
                        // Refresh reply: stores the new tokens, then requests user info (what 4).
                        try {
                            final JSONObject json = new JSONObject(data.getString("result"));
                            MainActivity.wechatOpenId = json.getString("openid");
                            MainActivity.wechatAccessToken = json.getString("access_token");
                            MainActivity.wechatRefreshToken = json.getString("refresh_token");
                            MainActivity.wechatScope = json.getString("scope");
                            WechatApi.request(MainActivity.uiHandler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", MainActivity.wechatAccessToken, MainActivity.wechatOpenId), 4);
                        } catch (JSONException ex) {
                            LogUtil.error("TAG", ex.getMessage());
                        }
                    }
                } else {
                    try {
                        final JSONObject json = new JSONObject(data.getString("result"));
                        // errcode 0 from the auth check leads straight to the user-info request
                        // (what 4). Any other value uses the stored refresh token first (what 3).
                        if (json.getInt("errcode") == 0) {
                            WechatApi.request(MainActivity.uiHandler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", MainActivity.wechatAccessToken, MainActivity.wechatOpenId), 4);
                        } else {
                            WechatApi.request(MainActivity.uiHandler, String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", "YOUR_WECHAT_APP_ID", MainActivity.wechatRefreshToken), 3);
                        }
                    } catch (JSONException ex) {
                        LogUtil.error("TAG", ex.getMessage());
                    }
                }
            } else {
                // what 0 comes from downloadFile: a 0 to 100 percentage, or 404 from its failure
                // path, forwarded to Dart unchanged.
                final int progress = message.arg1;
                PlayerHolder.channel.invokeMethod("downloadProgress", progress);
            }
        }
    }
}
