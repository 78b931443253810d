/*
 * Runs one Facebook task chosen by the launching intent, first making sure a Facebook session
 * exists. onCreate sets up the shared client in Utility once, restores the saved session and
 * registers SessionListener so the session is saved on login and cleared on logout. It then picks
 * an IAction from the extras and either runs it at once or starts authorization, in which case
 * LoginDialogListener runs it after success. The upload action hands the file path to
 * FbUploadVideo. The friends action shows a friends list from a static cache or a fresh request,
 * and onActivityResult passes the picked friend back to the caller.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Utility;

import java.io.IOException;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.utils.EnvUtils;

public class FbAuthActivity extends RoboActivity {
	/**
	 * Request code passed to authorize; onActivityResult matches it to route the result into
	 * authorizeCallback.
	 */
	final int AUTHORIZE_FACEBOOK_RESULT_CODE = 24;
	/**
	 * Request code for FriendsList; its result is passed straight back to this activity's caller.
	 */
	final int GET_AVATAR = 25;


	private String[] mFbPermissions = new String[] { "user_about_me","user_videos", "publish_stream" };
	/**
	 * Set once in onCreate, which finishes and returns when neither extra is present, so every
	 * later perform call has an action.
	 */
	private IAction mAction;
	
	public static final String EXTRA_UPLOAD = "upload";
	public static final String EXTRA_FRIENDS = "friends";
	/**
	 * Static, so a friends response outlives this activity instance and is reused by the next one
	 * within the process.
	 */
	private static CachedResponse sCachedResponse;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The client and runner live in static Utility fields, so they are built only once;
        // FbUploadVideo later reads the same Utility.mFacebook.
        if(Utility.mFacebook == null || Utility.mAsyncRunner == null) {
            Utility.mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
            Utility.mAsyncRunner = new AsyncFacebookRunner(Utility.mFacebook);
        }
		// Restores the stored session before the validity check below, so a returning user skips
		// the login dialog.
		SessionStore.restore(Utility.mFacebook, this);
        SessionListener sl = new SessionListener();
        SessionEvents.addAuthListener(sl);
        SessionEvents.addLogoutListener(sl);
        
        // EXTRA_UPLOAD is checked first, so an intent that carries both extras runs the upload.
        if (getIntent().hasExtra(EXTRA_UPLOAD)) {
        	mAction = new UploadAction();
        } else if (getIntent().hasExtra(EXTRA_FRIENDS)) {
        	mAction = new RequestFriendAction();
        } else {
        	finish();
        	return;
        }
        
        // Without a valid session the action waits for LoginDialogListener.onComplete; otherwise
        // it runs now.
        if (!Utility.mFacebook.isSessionValid()) {
        	Utility.mFacebook.authorize(this, mFbPermissions, AUTHORIZE_FACEBOOK_RESULT_CODE, new LoginDialogListener());
        } else {
	    	mAction.perform();
        }
	}
	
	/**
	 * Only onComplete performs the action; the error and cancel callbacks just report a message to
	 * SessionEvents.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
	    public void onComplete(Bundle values) {
	        SessionEvents.onLoginSuccess();
	        mAction.perform();
	    }

	    public void onFacebookError(FacebookError error) {
	        SessionEvents.onLoginError(error.getMessage());
	    }
	    
	    public void onError(DialogError error) {
	        SessionEvents.onLoginError(error.getMessage());
	    }

	    public void onCancel() {
	        SessionEvents.onLoginError("Action Canceled");
	    }
	}
	
	private class UploadAction implements IAction {
		@Override
		public void perform() {
        	// The path is read under the same key it is forwarded with, which FbUploadVideo
        	// requires before it will stay open.
        	String filename = getIntent().getStringExtra(EXTRA_UPLOAD);
        	Intent i = new Intent(FbAuthActivity.this, FbUploadVideo.class);
        	i.putExtra(EXTRA_UPLOAD, filename);
        	startActivity(i);
        	// Finishing here keeps Back from returning to this screen after the upload screen
        	// opens.
        	finish();
		}
	}
	

	
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
		
		 public void onAuthSucceed() {
			 SessionStore.save(Utility.mFacebook, FbAuthActivity.this);	
		 }
		
		 public void onAuthFail(String error) {
		 }
		 
		 public void onLogoutBegin() {
		 }
		
		 public void onLogoutFinish() {
			 SessionStore.clear(FbAuthActivity.this);
		 }
	}
	
	public class FriendsRequestListener  extends BaseRequestListener {
        public void onComplete(final String response, final Object state) {
        	
        	// Each successful response replaces the cache and resets its age before the list is
        	// shown.
        	sCachedResponse = new CachedResponse();
        	sCachedResponse.timestamp = System.currentTimeMillis();
        	sCachedResponse.response = response;
        	
        	FbAuthActivity.this.startFriendsList(response);
        	
        }

        public void onFacebookError(FacebookError e) {
            Toast.makeText(getApplicationContext(), "Facebook Error: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }       
		@Override
		public void onIOException(IOException e, Object state) {
			// Moves the error dialog onto the UI thread, since this callback may run elsewhere.
			FbAuthActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					EnvUtils.showNetworkError(FbAuthActivity.this);
				}
			});
			
		}
    }

	private void startFriendsList(String response) {
        Intent myIntent = new Intent(getApplicationContext(), FriendsList.class);
        // The raw JSON text is passed as is under "API_RESPONSE"; FriendsList does the parsing.
        myIntent.putExtra("API_RESPONSE", response);  
        startActivityForResult(myIntent, GET_AVATAR); 
	}
	
	private class CachedResponse {
		 String response;
		 long timestamp;
	}
	
	private class RequestFriendAction implements IAction {
		@Override
		public void perform() {
            // The cache is used only while it is younger than 600000 ms: a response cached 9
            // minutes ago is reused, while one exactly 10 minutes old fails the strict comparison
            // and triggers a new request.
            if (sCachedResponse != null && sCachedResponse.response != null &&
            		System.currentTimeMillis() - sCachedResponse.timestamp < (10 * 60 * 1000)) {
            	startFriendsList(sCachedResponse.response);	
            } else {
            	Bundle params = new Bundle();
            	// Asks the friends edge for just the name and picture fields.
            	params.putString("fields", "name, picture"); 
            	Utility.mAsyncRunner.request("me/friends", params, new FriendsRequestListener());          
            }
		}
	}
	
	private interface IAction {
		void perform();
	}
	 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// dialog canceled by user
		if (resultCode == RESULT_CANCELED) {
			finish();
			return;
		}
		
		switch (requestCode) {
		case AUTHORIZE_FACEBOOK_RESULT_CODE:
			Utility.mFacebook.authorizeCallback(requestCode, resultCode, data);
			break;
		case GET_AVATAR:
			// Forwards the friends list's data unchanged to whoever started this activity.
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}
}
