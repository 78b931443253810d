/*
 * Renders a saved stickman scene into numbered JPEG frames and hands an encoder command line for
 * them to a separate processing service, along with a pending intent to ShareService for the
 * finished file. The incoming intent carries the scene path, the saved name and a share bundle.
 * start stops running :remote processing processes and goes foreground. It then loads the scene
 * into mScene, renders it through generateFrames, and builds the command from an optional audio
 * input, the frame pattern and the output file. The foreground notification is dropped whenever
 * start returns.
 */
package ru.prinoto.stickman.share;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lansatro.commons.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.vp.ProcessingControlService;
import ru.prinoto.stickman.vp.ProcessingService;
import ru.prinoto.stickman.vp.ProcessingService1;
import ru.prinoto.stickman.vp.ProcessingService2;
import ru.prinoto.stickman.widgets.StickmanView;

public class FramesGeneratorService extends IntentService {

    private static final String TAG = "FramesGeneratorService";

    /**
     * EXTRA_SHARE_DATA is also reused as the key when the bundle is passed on to ShareService.
     */
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SHARE_DATA = "share_data";

    public static final String FACEBOOK = "facebook";
    public static final String VKONTAKTE = "vkontakte";
    public static final String YOUTUBE = "youtube";
    public static final String SDCARD = "sdcard";

    public static final int NOTIF_ERROR = 100501;
    public static final int NOTIF_COMPLETED = 100502;

    // progress
    public static final int ONGOING_NOTIF_ID = 100500;

    public enum VIDEO_QUALITY {
        HD,
        AVERAGE,
        SHITTY;
    }

    private VIDEO_QUALITY mDefaultQuality = VIDEO_QUALITY.AVERAGE;

    /**
     * Set by start before generateFrames reads it, so generateFrames depends on that order.
     */
    private Scene mScene;

    public FramesGeneratorService() {
        super("frame_generator");
    }

    /**
     * Returning null means the service cannot be bound; work arrives only through startService
     * intents handled by onHandleIntent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";

    /**
     * IntentService calls this on its worker thread one intent at a time, so renders never overlap
     * within this service; missing extras reach start as null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent.getStringExtra(EXTRA_PATH);
        String name = intent.getStringExtra(EXTRA_NAME);
        Bundle shareData = intent.getBundleExtra(EXTRA_SHARE_DATA);

        start(path, name, shareData);
    }

    private void start(String path, String savedName, Bundle shareData) {
        // Each running :remote processing process is sent a stop request before the new render
        // starts.
        killActiveProcesses();
        startForeground();

        try {
            // generate frames
            int fps = 60;

            mScene = new Scene();
            // Loading fills mScene in place; an IOException here or during rendering ends start
            // through the catch below, before any encoding is launched.
            SceneHelper.performLoadingFromPath(mScene, path);
            // No movie (one frame) or an interrupted render: nothing complete to encode.
            if (!generateFrames()) {
                return;
            }



            // command:
            // audio input or nothing
            String audioPart = "";
            // Audio is added only for a mode other than NO with valid data: a voice is written out
            // as a file, music is copied to a fixed temp name, and a failed copy leaves the video
            // silent.
            if (mScene.mAudioData.mMode != AudioManager.MODE.NO
                    && mScene.mAudioData.isValid()) {
                if (mScene.mAudioData.mMode == AudioManager.MODE.VOICE) {
                    String audioPath = AudioManager.getInstance().saveVoice(mScene.mAudioData, new File(StickmanApp.TEMP_SOUNDS_DIR));
                    if (!TextUtils.isEmpty(audioPath)) {
                        audioPart = "-i "+audioPath+" ";
                    }
                } else if (mScene.mAudioData.mMode == AudioManager.MODE.MUSIC) {
                    File dst = new File(StickmanApp.TEMP_SOUNDS_DIR, "temp_music");
                    File src = new File(AudioManager.getMusicFullPath(mScene.mAudioData));
                    try {
                        FileUtils.copyFile(src, dst, true);
                        audioPart = "-i "+dst.getAbsolutePath()+" ";
                    } catch (Exception e) {}
                }
            }
            // input frames
            int time = (int)(Scene.playtimeInMs(mScene)/1000 + 1);
            Log.e(TAG, "audioPart: "+audioPart);
            // Frames are read as an image2 input at fps per second through frame%03d.jpeg, which
            // matches the zero padding generateFrames writes; -y allows an existing output file to
            // be overwritten.
            String process = audioPart+"-f image2 -r " + fps + " " + "-i "+ StickmanApp.TEMP_IMAGES_DIR+"/frame%03d.jpeg -y ";

            // output: encoders, filename
            String filename = StickmanApp.getVideoForName(savedName);
            // The -t value is the whole seconds of playtime plus one, so 2000 ms and 2500 ms both
            // give 3.
            String output = "-qscale 1 -t "+time+" "+filename;
            String[] commands = new String[] {process+output};

            launchConvertingIntent(savedName, commands, shareData);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after the hand-off, an early return or an IOException alike, and removes the
            // progress notification.
            stopForeground(true);
        }
    }

    private void startForeground() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_gray_small)
                        .setContentTitle(getString(R.string.appname))
                        .setContentText(getString(R.string.video_processing))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray));

        Notification notification = builder.build();
        // Keeps the service in the foreground for the length of the render, showing this
        // notification under ONGOING_NOTIF_ID.
        startForeground(ONGOING_NOTIF_ID, notification);
    }

    private void launchConvertingIntent(String savedName, String[] commands, Bundle shareData) {
        // Recomputes the same output path that start put in the command, so the share intent
        // points at the file being encoded.
        final String output = StickmanApp.getVideoForName(savedName);

        Intent shareIntent = new Intent(FramesGeneratorService.this, ShareService.class);
        shareIntent.putExtra(EXTRA_SHARE_DATA, shareData);
        shareIntent.putExtra(ShareService.EXTRA_FILE_PATH, output);
        shareIntent.putExtra(EXTRA_SHARE_DATA, shareData);
        // A random request code keeps this PendingIntent from matching an earlier one for
        // ShareService; with flags 0, a match would come back with the earlier extras and an old
        // file path.
        PendingIntent pending = PendingIntent.getService( FramesGeneratorService.this,
                new Random().nextInt(), shareIntent, 0 );

        // The processing service receives the command, the output path, the pending share intent,
        // and the texts and id for its notification.
        Intent i = new Intent(this, ProcessingControlService.class);
        i.setAction(START_ACTION);

        i.putExtra("version", 2);
        i.putExtra("name", savedName);
        i.putExtra("num", 0);
        i.putExtra("commands", commands);
        i.putExtra("package", getPackageName());
        i.putExtra("pending", pending);
        i.putExtra("fullpath", output);
        i.putExtra("appname", getString(R.string.appname));
        i.putExtra("progress_message", getString(R.string.video_processing));
        i.putExtra("finish_message", getString(R.string.video_ready));
        i.putExtra("notif_id", ONGOING_NOTIF_ID);
        i.putExtra("no_queue", true);

        Log.d(TAG, "Calling for the processing service...");
        startService(i);
    }

    /**
     * Deletes every file in the temp image folder, .nomedia included; if the folder is missing,
     * listFiles returns null and nothing is deleted.
     */
    public static void cleanTempImages() {
        File[] tempFiles = new File(StickmanApp.TEMP_IMAGES_DIR).listFiles();
        if (tempFiles != null) {
            for (File f: tempFiles) {
                f.delete();
            }
        }
    }

    /**
     * Returns false when the scene yields no movie or the thread is interrupted mid-render, and
     * true after every frame is written; frames written before an interruption stay until the next
     * cleanup.
     */
    private boolean generateFrames() throws IOException {

        // delete previous temp images
        cleanTempImages();

        File frame;
        String frameName;
        File folder = new File(StickmanApp.TEMP_IMAGES_DIR);
        File nomedia = new File(folder, ".nomedia");
        // .nomedia is recreated after the cleanup removed it, keeping the frames out of media
        // scans; createNewFile throws IOException if the folder does not exist.
        nomedia.createNewFile();

        // no bounding boxes in the rendered frames
        StickmanView sview = new StickmanView(this, true);
        sview.mDrawBound = false;
        sview.mDefaultMultiplier = 1.0f;

        Scene movie = mScene.generateMovie(null);

        if(movie == null)
            return false;

        sview.setScene(mScene);

        int counter = 0;
        String paddedIndex;
        for (Frame movieFrame : movie.getFrames()) {
            // Thread.interrupted also clears the interrupt flag, so a stop request is seen once.
            if (Thread.interrupted())
                return false;

            movieFrame.updateBoundingBoxes();

            Bitmap bm = sview.makeBitmap(movieFrame);

            // Pads to three digits: 7 gives frame007.jpeg and 42 gives frame042.jpeg, while from
            // 100 on the number is used as is, so 1000 gives frame1000.jpeg.
            if (counter < 10) {
                paddedIndex = "00" + counter;
            } else if (counter < 100){
                paddedIndex = "0" + counter;
            } else {
                paddedIndex = ""+counter;
            }

            frameName = "frame" + paddedIndex + ".jpeg";
            frame = new File(folder, frameName);
            frame.createNewFile();

            // try-with-resources closes the stream even if compress fails; JPEG quality is 90 of
            // 100.
            try (FileOutputStream out = new FileOutputStream(frame)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

            // Each frame's bitmap is recycled as soon as it is written, not left for garbage
            // collection.
            bm.recycle();
            counter++;
        }
        Log.d(TAG, counter + " - frames");
        return true;
    }

    /**
     * Matches running processes of this app named with the package name plus :remote and sends
     * STOP_ACTION to the service picked by the name's last character.
     */
    private void killActiveProcesses() {
        String prefix = getPackageName()+":remote";
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = actManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.processName.startsWith(prefix)) {
                Intent intent = new Intent(ProcessingService.STOP_ACTION);
                // The suffix digit is one higher than the class's: :remote1 maps to
                // ProcessingService, :remote2 to ProcessingService1 and :remote3 to
                // ProcessingService2.
                char indexChar = processInfo.processName.charAt(processInfo.processName.length()-1);
                switch (indexChar) {
                    case '1':
                        intent.setClass(this, ProcessingService.class);
                        break;
                    case '2':
                        intent.setClass(this, ProcessingService1.class);
                        break;
                    case '3':
                        intent.setClass(this, ProcessingService2.class);
                        break;
                }
                startService(intent);
                Log.d(TAG, "killing "+processInfo.processName);
            }
        }
    }
}
