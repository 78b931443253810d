/*
 * Takes share requests as Intents and works through them one at a time on a background
 * HandlerThread. A request for the SD card only shows a notification that opens the finished
 * video. Any other destination runs the service in the foreground and uploads the file to YouTube
 * with the OAuth token from the request bundle. The outcome is then posted to the main-thread
 * Handler, which shows a success notification linking to the video, posts the link to the VK wall,
 * or shows an error notification that opens the local file. A ShareData object carries each
 * request from the worker thread to the main thread, and the video URL is set on it only after the
 * upload succeeds.
 */
package ru.prinoto.stickman.share;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatistics;
import com.google.api.services.youtube.model.VideoStatus;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.VideoPlayer;
import ru.prinoto.stickman.social.vk.VKAccessToken;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.social.vk.VKSdkListener;
import ru.prinoto.stickman.social.vk.api.VKApi;
import ru.prinoto.stickman.social.vk.api.VKError;
import ru.prinoto.stickman.social.vk.api.VKParameters;
import ru.prinoto.stickman.social.vk.api.VKRequest;
import ru.prinoto.stickman.social.vk.api.VKResponse;
import ru.prinoto.stickman.social.vk.api.model.VKApiLink;
import ru.prinoto.stickman.social.vk.api.model.VKAttachments;
import ru.prinoto.stickman.social.vk.api.model.VKWallPostResult;

/**
 * A service which does youtube uploading and vkontakte posting.
 */
public class ShareService extends Service {

  public static final String TAG = "ShareService";

  /**
   * Keys inside the bundle stored under FramesGeneratorService.EXTRA_SHARE_DATA. An absent or
   * empty destination is treated as the SD card in onHandleIntent.
   */
  public static final String SHARE_DESTINATION = "com.lansatro.rigid.share.yt.destination";
  public static final String SHARE_YT_AUTH_TOKEN = "com.lansatro.rigid.share.yt.token";
  public static final String SHARE_TITLE = "com.lansatro.rigid.share.yt.title";
  public static final String SHARE_DESCRIPTION = "com.lansatro.rigid.share.yt.description";

  /**
   * Read from the Intent itself, not from the share bundle.
   */
  public static final String EXTRA_FILE_PATH = "com.lansatro.rigid.share.yt.filepath";
  public static final String EXTRA_DESTINATION = "com.lansatro.rigid.share.yt.destination";

  /**
   * The id returned by the insert call is appended to this prefix, so an id of "abc" gives the
   * watch URL ending in "v=abc". That URL feeds both the success notification and the VK link
   * attachment.
   */
  private static final String PREFIX = "https://www.youtube.com/watch?v=";

  /**
   * Multiplier applied to the uploader's minimum chunk size.
   */
  public static final int CHUNK_SIZE = 4;

  /**
   * Opened in a browser by the notification shown when the account has no YouTube channel.
   */
  public static final Uri CREATE_CHANNEL_URI = Uri
      .parse("https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252Fm.youtube.com%252Fcreate_channel");


  /**
   * Looper of the worker thread. onDestroy quits it, and that ends the thread.
   */
  private Looper mLooper;
  /**
   * All requests go through this single looper, so uploads run one after another and never in
   * parallel.
   */
  private Handler mHandler;

  @Override
  public void onCreate() {
    super.onCreate();

    HandlerThread thread = new HandlerThread("YtShareService");
    // The thread must be started before getLooper, which waits until the thread's looper exists.
    thread.start();

    // onCreate runs on the main thread, so this Handler posts to the main thread. Notifications
    // and VK calls are sent through it from the worker.
    final Handler mainHandler = new Handler();

    mLooper = thread.getLooper();
    mHandler = new Handler(mLooper) {
      @Override
      public void handleMessage(Message msg) {
        onHandleIntent((Intent) msg.obj, mainHandler);
      }
    };    
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each start is queued rather than handled here, so the long upload never blocks the main
    // thread.
    Message msg = mHandler.obtainMessage();
    msg.arg1 = startId;
    msg.obj = intent;
    mHandler.sendMessage(msg);

    // If the process is killed, the system does not redeliver the Intent, so an interrupted upload
    // is not retried.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Messages still waiting in the queue are discarded when the looper quits.
    mLooper.quit();
  }

  /**
   * Runs on the worker thread. The share bundle must be present, because its getString calls are
   * made without a null check.
   */
  private void onHandleIntent(Intent intent, final Handler mainHandler) {
    Bundle shareData = intent.getBundleExtra(FramesGeneratorService.EXTRA_SHARE_DATA);
    String filepath = intent.getStringExtra(EXTRA_FILE_PATH);

    String destination = shareData.getString(SHARE_DESTINATION);
    if (TextUtils.isEmpty(destination)) {
      destination = FramesGeneratorService.SDCARD;
    }
    Log.d(TAG, "Sharing file " + filepath);

    final File src;
    try {
      src = new File(filepath);
      // A missing file ends the request with no notification; the finally block still calls
      // stopForeground.
      if (!src.exists()) {
        return;
      }

      // Runs before the destination branch, so both the local case and the upload case get temp
      // images removed and the video scanned into the media store.
      FramesGeneratorService.cleanTempImages();
      EnvUtils.mediascan(src.getAbsolutePath());

      // The SD-card case returns before startForeground, so no ongoing notification is ever shown
      // for it.
      if (FramesGeneratorService.SDCARD.equals(destination)) {
        showLocalFileNotification (getString(R.string.video_ready), src);
        return;
      }

      //foreground service with ongoing notification
      startForeground(
          FramesGeneratorService.ONGOING_NOTIF_ID, 
          new NotificationCompat.Builder(this)
          .setSmallIcon(R.drawable.icon_gray_small)
          .setContentTitle(getString(R.string.appname))
          .setContentText(getString(R.string.video_uploading))
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
          .build()
          );      
      // Any of these values may be null. They are passed unchanged into ShareData and then into
      // the upload request.
      String token = shareData.getString(SHARE_YT_AUTH_TOKEN);
      String title = shareData.getString(SHARE_TITLE);
      String descr = shareData.getString(SHARE_DESCRIPTION);
      
      // doUpload catches every IOException and reports it; the video is kept unless the upload
      // went through, so the error notification still opens it.
      if (doUpload (mainHandler, new ShareData(destination, title, descr, src, token))) {
        src.delete();
      }
    } finally {
      // Runs on every exit path, including the early returns, and removes the ongoing upload
      // notification.
      stopForeground(true);
    }
  }

  /**
   * @return true when the video was uploaded, false when an error was reported
   */
  private boolean doUpload(final Handler mainHandler, final ShareData data) {
    Log.d("ShareService", "Uploading " + data.src.getAbsolutePath());

    try {
      // Set up the HTTP transport and JSON factory
      HttpTransport httpTransport = new NetHttpTransport();
      JsonFactory jsonFactory = new JacksonFactory();

      // The credential holds only an access token and no refresh data. An expired or revoked token
      // therefore shows up as a 401 response in the JSON error handler below.
      YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, new GoogleCredential().setAccessToken(data.ytToken))
      .setApplicationName(getPackageName()).build();

      // Make the API call
      YouTube.Videos.List listVideosRequest = youtube.videos().list(Arrays.asList("snippet,statistics,status")).setId(Arrays.asList("5BlazElwPkA"));
      // If this lookup throws, control jumps to the catch blocks and the upload below never
      // starts.
      VideoListResponse listResponse = listVideosRequest.execute();

      // Get video from list
      List<Video> videoList = listResponse.getItems();
      Log.e ("!!!!", "" + videoList.size());
    
      // The fixed video only feeds the log: the upload below goes on whether it is found or not.
      if (videoList.isEmpty()) {
        System.out.println("Can't find a video with ID: ");
      }
      else {
        // get the first video in the list 
        Video videoTest = videoList.get(0);
        // read the like count of this video; it is null when its owner hides it
        VideoStatistics stats = videoTest.getStatistics();
        BigInteger likeCount = stats.getLikeCount();
        Log.e("!!!!!!!!!!!!!!", "" + likeCount);
      }

      // public video with title, description and tags
      Video video = new Video();
      VideoStatus videoStatus = new VideoStatus();
      // Every upload is made public; title and description come from the request, and the tags are
      // fixed.
      videoStatus.setPrivacyStatus("public");
      video.setStatus(videoStatus);

      List<String> tags = new ArrayList<String>();
      tags.add("cartoon");
      tags.add("android");
      tags.add("drawingcartoons");
      tags.add("stickman");
      tags.add("animator");

      VideoSnippet snippet = new VideoSnippet();
      snippet.setTitle(data.title);
      snippet.setDescription(data.description);
      snippet.setTags(tags);
      video.setSnippet(snippet);

      // The file is streamed from disk, not loaded into memory. The same parts string is used here
      // as in the lookup.
      InputStreamContent mediaContent = new InputStreamContent("video/*", new FileInputStream(data.src));
      YouTube.Videos.Insert videoInsert = youtube.videos().insert(Arrays.asList("snippet,statistics,status"), video, mediaContent);

      // resumable upload in 1 MB chunks
      MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
      uploader.setDirectUploadEnabled(false);
      // Video bytes are sent as they are, without gzip compression of the chunks.
      uploader.setDisableGZipContent(true);
      uploader.setChunkSize(CHUNK_SIZE * MediaHttpUploader.MINIMUM_CHUNK_SIZE);
      // The listener only logs each state change; no progress is shown to the user.
      uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
        @Override
        public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
          Log.d(TAG, "State=" + mediaHttpUploader.getUploadState());
        }
      });

      Log.d(TAG, "Inserting video...");
      // Blocks the worker thread until the last chunk is accepted, which is why uploading never
      // runs on the main thread.
      Video res = videoInsert.execute();
      Log.d(TAG, "Upload finished, video id " + res.getId());
      // The URL is set before the post below, so the main-thread runnable always sees it.
      data.url = PREFIX + res.getId();

      // A destination that matches none of the three branches shows nothing, but true is still
      // returned and the local file is deleted.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (FramesGeneratorService.YOUTUBE.equals(data.destination)) {
            showSuccessNotification(FramesGeneratorService.YOUTUBE, data.title, data.url);
          } else if (FramesGeneratorService.VKONTAKTE.equals(data.destination)) {
            socialShareVk(data);
          } else if (FramesGeneratorService.FACEBOOK.equals(data.destination)) {
            socialShareFb(data);
          }
        }
      });
      return true;
    } catch (GooglePlayServicesAvailabilityIOException e) {
      // Caught before the broader auth and IO cases, because these exception types extend
      // IOException.
      Log.e("ShareService", "Error sharing video", e);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          showErrorNotification(getString(R.string.gms_unavailable), data);
        }
      });
      return false;
    } catch (UserRecoverableAuthIOException e) {
      Log.e("ShareService", "Error sharing video", e);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          showErrorNotification(getString(R.string.yt_auth_error), data);
        }
      });
      return false;
    } catch (GoogleJsonResponseException e) {
      // This stays true when no error reason asks for YouTube signup. In that case the generic
      // failure is shown. A signup reason shows only the channel notification, once for each
      // matching error.
      // A response with no JSON error body has no details: the generic failure is shown.
      boolean ytSignup = true;
      if (e.getDetails() != null && e.getDetails().getErrors() != null) {
        for (GoogleJsonError.ErrorInfo einfo : e.getDetails().getErrors()) {
          if ("youtubeSignupRequired".equals(einfo.getReason())) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                showYtSignupNotification ();
              }
            });
            ytSignup = false;
          }
        }
      }
      if (ytSignup) {
        // A 401 means the token was rejected. Clearing it from the Google auth cache makes the
        // next request fetch a fresh one. The call blocks, so it belongs on this worker thread.
        if (e.getStatusCode() == 401) {
          clearToken(data.ytToken);
        }
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            showErrorNotification(getString(R.string.connection_failure), data);
          }
        });
        Log.e("ShareService", "Error sharing video", e);
        return false;
      }
    } catch (IOException e) {
      Log.e("ShareService", "Error sharing video", e);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          showErrorNotification(getString(R.string.connection_failure), data);
        }
      });
      return false;
    }
    // Reached only when a signup reason was found. False keeps the video on disk.
    return false;
  }
  
  /**
   * Reuses ONGOING_NOTIF_ID, so it replaces any notification already shown under that id instead
   * of adding a new one.
   */
  private void showYtSignupNotification() {
    Intent channelActivity = new Intent(Intent.ACTION_VIEW, CREATE_CHANNEL_URI);
    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // A random request code stops Android from handing back an earlier PendingIntent for an equal
    // Intent.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), channelActivity, 0);
    nm.notify(
        FramesGeneratorService.ONGOING_NOTIF_ID,
        new NotificationCompat.Builder (this)
        .setSmallIcon(R.drawable.icon_gray_small)
        .setContentTitle(getString(R.string.appname))
        .setContentText(getString(R.string.no_channel))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setSound(Uri.parse ("android.resource://" + this.getPackageName() + "/" + R.raw.notif_sound))
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
        .build());
  }

  private void showErrorNotification (String error, ShareData data) {
    // For example, the connection-failure case shows the upload_error text, then ": ", then the
    // connection_failure text. Tapping it still opens the local video.
    String message = getString(R.string.upload_error) + ": " + error;
    
    showLocalFileNotification(message, data.src);
  }

  private void showSuccessNotification (String target, String title, String url) {
    Intent videoActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), videoActivity, 0);
    // A random id keeps each success notification separate instead of replacing the previous one.
    nm.notify(
        new Random().nextInt(),
        new NotificationCompat.Builder (this)
        .setSmallIcon(R.drawable.icon_gray_small)
        .setContentTitle(getString(R.string.appname))
        .setContentText(getString(R.string.upload_finished, "" + title))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setSound(Uri.parse ("android.resource://" + this.getPackageName() + "/" + R.raw.notif_sound))
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
        .build());
  }

  private void showLocalFileNotification(String message, File src) {
    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    Intent videoActivity = new Intent(this, VideoPlayer.class);
    // VideoPlayer reads the "play" extra as the absolute path of the video to open.
    videoActivity.putExtra("play", src.getAbsolutePath());
    // Extras do not count when Android compares Intents. Without a distinct request code,
    // notifications for two different files could end up sharing one PendingIntent and open the
    // same video.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), videoActivity, 0);
    nm.notify(
        new Random().nextInt(),
        new NotificationCompat.Builder (this)
        .setSmallIcon(R.drawable.icon_gray_small)
        .setContentTitle(getString(R.string.appname))
        .setContentText(message)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setSound(Uri.parse ("android.resource://" + this.getPackageName() + "/" + R.raw.notif_sound))
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
        .build());
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is driven only by startService Intents.
    return null;
  }

  /**
   * Carries one request from the worker thread to the main thread. Every field except url is fixed
   * at construction; url stays null until an upload succeeds.
   */
  private static class ShareData {
    public final String destination;
    public final String title;
    public final String description;
    public final File src;
    public final String ytToken;
    
    public String url;
    
    private ShareData (String destination, String title, String description, File src, String ytToken) {
      super();
      this.destination = destination;
      this.title = title;
      this.description = description;
      this.src = src;
      this.ytToken = ytToken;
    }
    
  }

  /**
   * Called on the main thread from the runnable posted after a successful upload. The listener
   * callbacks are empty, so token events raise no notifications of their own.
   */
  private void socialShareVk (final ShareData data) {
    //VK code
    VKSdk.initialize(new VKSdkListener() {
      @Override
      public void onCaptchaError(VKError captchaError) {
      }

      @Override
      public void onTokenExpired(VKAccessToken expiredToken) {
      }

      @Override
      public void onAccessDenied(VKError authorizationError) {
      }

      @Override
      public void onReceiveNewToken (VKAccessToken  newToken) {
      }

      @Override
      public void onAcceptUserToken(VKAccessToken token) {

      }

      @Override
      public void onRenewAccessToken (VKAccessToken token) {
      }
    }, VKSdk.ID);

    // The post is sent only when wakeUpSession returns true; otherwise the error notification
    // opens the local video.
    if (VKSdk.wakeUpSession()) {
      Log.d(TAG, "got vk token");
      doPostVk(data);
    }
    else {
      showErrorNotification("VK authorization problem", data);
    }    
  }

  /**
   * Posts the video URL as a link attachment, with the description as the message, on the wall
   * whose owner id is the user id taken from the current VK token.
   */
  private void doPostVk(final ShareData data) {
    VKApiLink vkApiLink = new VKApiLink();
    vkApiLink.title = data.title;
    vkApiLink.url = data.url;

    VKAttachments vkAttachments = new VKAttachments();
    vkAttachments.add(vkApiLink);

    // The id is parsed from the token's string field, so the session restored in socialShareVk
    // must already exist.
    Long userId = Long.parseLong(VKSdk.getAccessToken().userId);

    VKRequest vkRequest = VKApi.wall().post(VKParameters.from(
        "owner_id", userId,
        "message", data.description,
        "attachments", vkAttachments));

    // Three analytics events track the attempt, success and failure of each VK post.
    Analytics.event("share3", "shared_vk", "trying..");

    vkRequest.setModelClass(VKWallPostResult.class);
    // The request runs asynchronously, and the listener fires later, after socialShareVk has
    // returned.
    vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
      @Override
      public void onComplete(VKResponse response) {
        // Success links to the VK site itself, not to the new post.
        showSuccessNotification (FramesGeneratorService.VKONTAKTE, data.title, "https://vk.com");
        Analytics.event("share3", "shared_vk", "success");
        Log.e(TAG, "SUCCESS VK");
      }

      @Override
      public void onError(VKError error) {
        // Failure leaves the video on disk, because doUpload already returned true only for the
        // YouTube step. The notification still points to the local file path.
        showErrorNotification("Cannot connect to VK", data);
        Analytics.event("share3", "shared_vk", "fail");
        Log.e(TAG, "FAIL VK");
      }
    });
  }

  private void socialShareFb (ShareData data) {

  }
  
  /**
   * Both failure types are only logged. The caller still shows the connection-failure notification
   * either way.
   */
  private void clearToken (String token) {
    try {
      GoogleAuthUtil.clearToken(this, token);
    } catch (GoogleAuthException e) {
      Log.e(TAG, "Failed to clean token after authentication failure.", e);
    } catch (IOException e) {
      Log.e(TAG, "Failed to clean token after authentication failure.", e);
    }    
  }
}
