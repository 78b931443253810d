/*
 * Uploads a video file to the Facebook Graph video endpoint, using a title and description the
 * user types in. The file path arrives in FbAuthActivity.EXTRA_UPLOAD, and the activity closes at
 * once if that extra or the shared Utility.mFacebook client is missing. The upload button starts
 * an AsyncTask that posts the file as a counting multipart body. Byte counts from the body go to a
 * SeekBar in a progress dialog, and cancelling that dialog cancels the task. A caught exception
 * shows a network error; any finished response closes the activity.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.facebook.android.Utility;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

import ru.prinoto.stickman.utils.CountingMultipartEntity;
import ru.prinoto.stickman.utils.EnvUtils;

public class FbUploadVideo extends RoboActivity {
    @InjectView(R.id.fb_title)                  private EditText mTitle;
    @InjectView(R.id.fb_descr)                  private EditText mDescr;
    @InjectView(R.id.fb_upload)                 private Button mUpload;
    private String mPath;
    private AlertDialog mProgressDialog;
    private SeekBar mUploadProgress;
    /**
     * Holds the latest task so the dialog's cancel listener can stop it; each button press
     * replaces it.
     */
    private AsyncTask<String, Long, Boolean> mTask;
    /**
     * Title, description and access token are added to this as query parameters in doInBackground.
     */
    private static final String VIDEO_UPLOAD_URL = "https://graph-video.facebook.com/me/videos";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        if (Utility.mFacebook == null) {
        	finish();
        	return;
        }
        
        if (!getIntent().hasExtra(FbAuthActivity.EXTRA_UPLOAD)) {
        	finish();
        	return;
        }
        
        // Read once here; the click handler passes it on as the task's single parameter.
        mPath = getIntent().getExtras().getString(FbAuthActivity.EXTRA_UPLOAD);
        setContentView(R.layout.fb_upload);
        mUpload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("fbUpload");

				uploadVideo(mPath);
			}
		});
        
        mUploadProgress = new SeekBar(this);
        mUploadProgress.setPadding(20, 10, 20, 10);
        // A transparent ColorDrawable(0) removes the visible thumb, so the SeekBar looks like a
        // plain progress bar.
        mUploadProgress.setThumb(new ColorDrawable(0));
        mUploadProgress.setFocusable(false);
        
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.uploading));
        b.setView(mUploadProgress);
        mProgressDialog = b.create();
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) may interrupt the upload thread; AsyncTask then calls onCancelled,
				// which resets the bar, and skips onPostExecute.
				if (mTask != null) mTask.cancel(true);
			}
		});
	}
	
    @Override
    protected void onStart()
    {
      super.onStart();
      FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	private void uploadVideo(final String file) {
		mTask = new AsyncTask<String, Long, Boolean>() {
			
	        // Read on the UI thread in onPreExecute and used as the denominator for progress.
	        long mFileSize; 
			
			
			@Override
			protected void onPostExecute(Boolean result) {
				mProgressDialog.hide();
				// Null means an exception was caught; true and false both close the screen.
				if (result == null) {
					EnvUtils.showNetworkError(FbUploadVideo.this);
				} else {
					finish();
				}
			}
			
			@Override
			protected void onPreExecute() {
				mProgressDialog.show();
				mFileSize = new File(mPath).length();
			}
			
			@Override
			protected void onProgressUpdate(Long[] values) {
				
                long sent = values[0];
                // Float division keeps fractions: with the default max of 100, 5,000,000 bytes
                // sent of 20,000,000 gives 0.25 * 100 = 25.
                int progress = (int) ((float) sent / mFileSize * mUploadProgress.getMax());
				mUploadProgress.setProgress(progress);
			}
			
			@Override
			protected void onCancelled() {
				mUploadProgress.setProgress(0);
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
		
				HttpClient httpclient = new DefaultHttpClient();
				// Title and description are URL-encoded into the query string, so empty fields
				// send empty parameters.
				String url = VIDEO_UPLOAD_URL + 
						"?title=" + URLEncoder.encode(mTitle.getText().toString()) +
						"&description=" + URLEncoder.encode(mDescr.getText().toString());

				// the access token is appended after logging so it never reaches the log
				Ln.d(url);
				url += "&access_token=" +  Utility.mFacebook.getAccessToken();
				HttpPost httppost = new HttpPost(url); 
				
				
				CountingMultipartEntity multipartentity = new CountingMultipartEntity(new CountingMultipartEntity.ProgressListener() {
					
					@Override
					public void transferred(long num) {
						// Each count is wrapped in a one-element array for publishProgress, which
						// delivers it to onProgressUpdate on the UI thread.
						Long[] ls = new Long[] {num};
						publishProgress(ls);
					}
				});
		
		        // The task parameter names the file, sent as the multipart part "file".
		        multipartentity.addPart("file", new FileBody(new File(params[0])));
		         
		        // Stays null if any step below throws, and onPostExecute treats that as a network
		        // error.
		        Boolean uploaded = null;
		        
		        try {

					httppost.setEntity(multipartentity);
					 
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity responseentity = httpresponse.getEntity();
					String body = EntityUtils.toString(responseentity);
					Ln.e("RESPONSE:" + body);
					
					// Success needs status 200 and a JSON body with an "id" key; a 200 without
					// "id", or any other status, gives false.
					if (httpresponse.getStatusLine().getStatusCode() == 200) {
	        	        JSONObject object = new JSONObject(body);
	        	        uploaded = object.has("id");
					} else {
						uploaded = false;
					}
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		         
		        return uploaded;		         
			}
		}.execute(file);
	}
}
