/*
 * Runs a share dialog that turns the current scene into a video and sends it to local storage,
 * YouTube or VKontakte through a converting service. The save button starts conversion at once,
 * while the YouTube and VK buttons first obtain a YouTube OAuth token in a background task, check
 * that the account has a linked channel, then ask for a title and description. The chosen
 * destination lives in mTargetDestination and the upload details pile up in mShareData, which
 * processVideo attaches to the service intent. Activity results from the account chooser, Play
 * services and auth screens re-enter processYoutube to retry.
 */
package ru.prinoto.stickman.share;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.CountryPolicy;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.FullPreview;
import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.social.vk.VKAccessToken;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.social.vk.VKSdkListener;
import ru.prinoto.stickman.social.vk.VKUIHelper;
import ru.prinoto.stickman.social.vk.api.VKError;
import ru.prinoto.stickman.social.vk.dialogs.VKCaptchaDialog;
import ru.prinoto.stickman.utils.DbUtils;

/**
 * Must be shown by a FullPreview activity, since onViewCreated casts the host activity to that
 * type.
 */
public class ShareFragment extends DialogFragment implements View.OnClickListener {
	
	private static final String TAG = "ShareFragment";

	/**
	 * The selected account name is appended to the end of this string before it is opened in a
	 * browser.
	 */
	public static final Uri CREATE_CHANNEL_URI = Uri
			.parse("https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252Fm.youtube.com%252Fcreate_channel");
	/**
	 * Key under the "share" preferences that remembers the Google account between attempts;
	 * removed whenever token or channel lookup fails.
	 */
	private static final String PREF_ACCOUNT_NAME = "account_name";
	
	public static final String YOUTUBE = "youtube";
	public static final String VKONTAKTE = "vkontakte";
	public static final String FACEBOOK = "facebook";
	public static final String SDCARD = "sdcard";
	public static final String UPLOAD_TAG = "video-upload";

	/**
	 * Request codes passed to startActivityForResult and the Play services error dialog, and
	 * matched again in onActivityResult.
	 */
	public static final int GMS_REQUEST = 993;
	public static final int AUTH_REQUEST = 994;
	public static final int ACCOUNT_REQUEST = 995;
	
	private FullPreview mHost;

	private View mRoot;
	private Button mShare, mVk, mYt;

	/**
	 * Decides where processVideo sends the result and which branches of the upload dialog apply;
	 * each button click overwrites it before any other work.
	 */
	private String mTargetDestination = SDCARD;

	/**
	 * Accumulates token, title and description across the auth flow; reused as-is on later shares
	 * from the same fragment.
	 */
	private Bundle mShareData = new Bundle();
	private boolean mHasGooglePlay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.share));
		mRoot = inflater.inflate(R.layout.post_shoot_frag, null);
		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		mShare = (Button) mRoot.findViewById(R.id.post_prod_video);
		mVk = (Button) mRoot.findViewById(R.id.post_prod_vk);
		mYt = (Button) mRoot.findViewById(R.id.post_prod_yt);

		// Checked once here; without Play services the VK and YouTube buttons get no click
		// listener and do nothing when pressed.
		mHasGooglePlay = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;

		mShare.setOnClickListener(this);
		if (!CountryPolicy.isRu()) {
			mVk.setVisibility(View.GONE);
		}
		
		if (mHasGooglePlay) {
			mVk.setOnClickListener(this);
			mYt.setOnClickListener(this);
		}
		
		mHost = (FullPreview) getActivity();
	}

	@Override
	public void onClick(View v) {

		String action = null;
		
		if (v.getId() == R.id.post_prod_video) {
			mTargetDestination = SDCARD;
			processVideo();
			action = "video";
		} else if (v.getId() == R.id.post_prod_vk) {
			mTargetDestination = VKONTAKTE;
			// VK also goes through the YouTube auth flow first; processVk only runs after the
			// upload dialog is confirmed.
			if (checkGMSAvailable())
				processYoutube();
			action = "vk";
		} else if (v.getId() == R.id.post_prod_yt) {
			mTargetDestination = YOUTUBE;
			if (checkGMSAvailable())
				processYoutube();
			action = "yt";
		}

		if (action != null) {
			Analytics.event("ui", "share_frag", action);
		}
	}

	private void processVideo() {

		Analytics.event("share3", "video_convert_from_preview", mTargetDestination);

		// The destination is written into the shared bundle before it is attached, so the service
		// sees the latest choice.
		Intent i = StickmanApp.sInstance.mSceneManager.getConvertingIntent();
		mShareData.putString(ShareService.SHARE_DESTINATION,
				mTargetDestination);
		
		i.putExtra(FramesGeneratorService.EXTRA_SHARE_DATA, mShareData);

		getActivity().startService(i);

		Log.d(TAG, "targetDest: " + mTargetDestination);
		
		// Dismisses the share dialog only after the user acknowledges the hint, not when
		// conversion starts.
		showVideoHint(getActivity(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}
	
	/**
	 * Shows a notice with an example image; the optional listener is forwarded the OK click, and a
	 * null listener just closes the alert.
	 */
	public static void showVideoHint(Activity ctx, final DialogInterface.OnClickListener listener) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(R.string.video_can_be_long_title);
		b.setMessage(R.string.video_can_be_long);
		
		ImageView im = new ImageView(ctx);
		im.setImageResource(R.drawable.notif_example);
		im.setPadding(0, 0, 0, 15);
		
		b.setView(im);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		});
		
		b.create().show();
	}

	private void processVk() {
		// Passed both to the first authorize call and to the re-authorize in onTokenExpired so
		// both request the same permissions.
		final String[] scope = new String[] { "friends", "wall",
				"photos", "nohttps" };

		VKUIHelper.onCreate(getActivity());
		VKSdkListener listener = new VKSdkListener() {
			@Override
			public void onCaptchaError(VKError captchaError) {
				new VKCaptchaDialog(captchaError).show();
			}

			@Override
			public void onTokenExpired(VKAccessToken expiredToken) {
				VKSdk.authorize(scope);
			}

			@Override
			public void onAccessDenied(VKError authorizationError) {
			}

			@Override
			public void onReceiveNewToken(VKAccessToken newToken) {
				Log.d(TAG, "onReceiveNewToken");
				processVideo();
			}

			@Override
			public void onAcceptUserToken(VKAccessToken token) {
			}

			@Override
			public void onRenewAccessToken(VKAccessToken token) {
			}
		};

		// Listener must be registered before wakeUpSession so a newly received token can trigger
		// processVideo.
		VKSdk.initialize(listener, VKSdk.ID);

		// An existing saved session converts immediately; otherwise authorization runs and
		// processVideo waits for onReceiveNewToken.
		if (VKSdk.wakeUpSession())
			processVideo();
		else {
			VKSdk.authorize(scope, true, false, this);
		}
	}

	/**
	 * Returns a name only when exactly one Google account exists; zero or several accounts give
	 * null, which sends the caller to the account chooser.
	 */
	private String getSingleAccountName() {
		Account[] accounts = AccountManager.get(getActivity())
				.getAccountsByType("com.google");

		return accounts.length == 1 ? accounts[0].name : null;
	}

	private void processYoutube() {

		GoogleAccountCredential credential = GoogleAccountCredential
				.usingOAuth2(getActivity(),
						Arrays.asList("https://www.googleapis.com/auth/youtube.upload",
								"https://www.googleapis.com/auth/youtube.readonly"));

		// Account lookup order: remembered preference, then the sole device account, then the
		// chooser dialog.
		String selectedName = getActivity().getSharedPreferences(
				"share", Context.MODE_PRIVATE).getString(
				PREF_ACCOUNT_NAME, null);

		if (selectedName == null)
			selectedName = getSingleAccountName();

		if (selectedName == null) {
			startActivityForResult(credential.newChooseAccountIntent(),
					ACCOUNT_REQUEST);
		} else {
			credential.setSelectedAccountName(selectedName);
			// The task is created per attempt, since an AsyncTask instance can execute only once.
			new YtAuthTask(credential, getActivity()).execute();
		}
	}

	private void showGMSAvailabilityError(int connectionStatusCode) {
		Dialog d = GooglePlayServicesUtil.getErrorDialog(
				connectionStatusCode, getActivity(), GMS_REQUEST);
		d.show();
	}

	/**
	 * Re-checks at click time and shows the Play services error dialog on failure; its result
	 * returns as GMS_REQUEST.
	 */
	private boolean checkGMSAvailable() {
		int gmsCheck = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		if (gmsCheck != ConnectionResult.SUCCESS) {
			showGMSAvailabilityError(gmsCheck);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any cancelled or failed result closes the share dialog, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case GMS_REQUEST:
			case AUTH_REQUEST:
				// try auth again
				processYoutube();
				break;
			case ACCOUNT_REQUEST: {
				// The chosen account is saved before retrying so processYoutube finds it in
				// preferences and skips the chooser.
				if (intent != null && intent.getExtras() != null) {
					String accountName = intent
							.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					SharedPreferences settings = getActivity()
							.getSharedPreferences(
									"share",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(PREF_ACCOUNT_NAME, accountName);
					editor.commit();

					processYoutube();
				}
				break;
			}
			// Forwarded to the VK helper so its authorization result reaches the listener set up
			// in processVk.
			case 61992:
				VKUIHelper.onActivityResult(getActivity(), requestCode,
						resultCode, intent);
				break;
			default:
				break;
			}
		} else {
			dismiss();
		}
	}

	/**
	 * Fetches the OAuth token and the channel state off the main thread, then on the main thread
	 * either routes the error to a recovery path or opens the upload dialog.
	 */
	private class YtAuthTask extends AsyncTask<Void, Void, String> {

		private final Context ctx;
		private final GoogleAccountCredential cred;
		/**
		 * Written in doInBackground and read in onPostExecute; ex being non-null marks the failure
		 * path.
		 */
		private boolean channelExists;
		private Exception ex;
		private String token;
		private ProgressDialog mPd;

		private YtAuthTask(GoogleAccountCredential credential, Context ctx) {
			this.cred = credential;
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			mPd = new ProgressDialog(getActivity());
			mPd.show();
		}

		@Override
		protected String doInBackground(Void... nulls) {
			try {
				// token is assigned before the channel check, so a later failure in that check
				// still leaves the token available for invalidation.
				token = cred.getToken();
				channelExists = checkChannelExists();
				return token;
			} catch (Exception e) {
				ex = e;
				// A 401 from the API or an auth exception means the cached token is bad, so it is
				// invalidated to force a fresh one on the next attempt.
				if (token != null
						&& ((ex instanceof HttpResponseException && ((HttpResponseException) ex)
								.getStatusCode() == 401) || ex instanceof GoogleAuthException)) {
					cred.getGoogleAccountManager()
						.invalidateAuthToken(token);
				}
				// Clearing the remembered account on every failure makes the next attempt re-run
				// account selection.
				cleanPrefData();
				return null;
			}
			
		}

		private void cleanPrefData() {
			getActivity()
					.getSharedPreferences("share", Context.MODE_PRIVATE)
					.edit().remove(PREF_ACCOUNT_NAME).commit();
		}

		/**
		 * Asks only for the status part of the caller's own channels and returns true as soon as
		 * one reports being linked; no linked channel gives false.
		 */
		private boolean checkChannelExists() throws IOException {
			YouTube yt = new YouTube.Builder(new NetHttpTransport(),
					new JacksonFactory(), cred)
					.setApplicationName(ctx.getPackageName()).build();
			YouTube.Channels.List channelRequest = yt.channels().list(Arrays.asList("status"));
			channelRequest.setMine(true);
			// Field mask keeps the response down to the status objects that the loop reads.
			channelRequest.setFields("items/status");
			ChannelListResponse channelResult = channelRequest.execute();

			List<Channel> channels = channelResult.getItems();

			for (Channel c : channels) {
				if (c.getStatus().getIsLinked()) {
					return true;
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(final String token) {
			// The progress dialog is closed before any follow-up dialog or activity is shown.
			mPd.dismiss();
			if (ex != null) {
				ex.printStackTrace();
				// Order matters: the two user-recoverable types carry an intent that lets the user
				// grant access, and their result comes back as AUTH_REQUEST for a retry.
				if (ex instanceof GooglePlayServicesAvailabilityIOException) {
					showGMSAvailabilityError(((GooglePlayServicesAvailabilityIOException) ex)
							.getConnectionStatusCode());
				} else if (ex instanceof UserRecoverableAuthException) {
					startActivityForResult(
							((UserRecoverableAuthException) ex).getIntent(),
							AUTH_REQUEST);
				} else if (ex instanceof UserRecoverableAuthIOException) {
					startActivityForResult(
							((UserRecoverableAuthIOException) ex).getIntent(),
							AUTH_REQUEST);

				} else if (ex instanceof GoogleAuthException) {
					if (token != null) {
						cred.getGoogleAccountManager()
								.invalidateAuthToken(token);
					}

					cleanPrefData();

					authAlert(ex);

				} else if (ex instanceof HttpResponseException
						&& ((HttpResponseException) ex).getStatusCode() == 401) {
					authAlert(ex);
				} else if (ex instanceof IOException) {
					ioAlert();
				}

			} else {
				if (token != null) {

					// Without a linked channel an upload cannot proceed, so the user is offered
					// the channel creation page instead of the upload form.
					if (!channelExists) {

						final Uri uri = Uri.parse(CREATE_CHANNEL_URI
								+ cred.getSelectedAccountName());

						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.youtube_no_channel)
								.setMessage(R.string.youtube_no_channel_advice)
								.setPositiveButton(
										R.string.youtube_create_channel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												getActivity()
														.startActivity(
																new Intent(
																		Intent.ACTION_VIEW,
																		uri));
											}
										})
								.setNegativeButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create().show();
					} else {

						LayoutInflater factory = LayoutInflater
								.from(getActivity());
						final View view = factory.inflate(
								R.layout.yt_share_dialog, null, false);

						final EditText titleEdit = (EditText) view
								.findViewById(R.id.yt_title);
						final EditText descEdit = (EditText) view
								.findViewById(R.id.yt_description);
						final CheckBox inclDescr = (CheckBox) view
								.findViewById(R.id.yt_include_link);

						// The include-link checkbox is editable only when the item is unlocked or
						// the destination is FACEBOOK.
						boolean isEnabled = DbUtils.isUnlocked(
								getActivity(), "") ||
								mTargetDestination.equals(FACEBOOK);
						
						inclDescr.setEnabled(isEnabled);

						final String appname = getResources().getString(
								R.string.appname);

						if (mTargetDestination.equals(FACEBOOK)) {
							inclDescr.setChecked(false);
						}

						titleEdit
								.setText(mTargetDestination.equals(FACEBOOK) ? ""
										: getResources().getString(
												R.string.yt_title));

						new AlertDialog.Builder(getActivity())
								.setView(view)
								.setPositiveButton(R.string.yt_do_upload,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Example: description "Hi" with the checkbox ticked
												// gives "Hi", a space, a newline, then the template
												// filled with the app name and store link.
												final String defDescr = " " + '\n'
														+ getResources()
														.getString(	R.string.yt_desc_template,
																		appname,
																		"https://play.google.com/store/apps/details?id=ru.prinoto.stickman");

												String finalDescr = (inclDescr
														.isChecked() && !mTargetDestination
														.equals(FACEBOOK)) ? defDescr
														: "";

												// Token, title and description travel in the shared
												// bundle that processVideo hands to the converting
												// service.
												mShareData.putString(
														ShareService.SHARE_YT_AUTH_TOKEN,
														token);
												mShareData.putString(
														ShareService.SHARE_TITLE,
														titleEdit.getText()
																.toString());
												mShareData.putString(
														ShareService.SHARE_DESCRIPTION,
														descEdit.getText()
																+ finalDescr);

												// VK needs its own login before conversion; other
												// destinations convert right away.
												if (mTargetDestination.equals(VKONTAKTE)) {
													processVk();
												} else {
													processVideo();
												}
											}
										}).show();
					}
				}
			}
		}

		private void ioAlert() {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.youtube_cannot_io)
					.setMessage(R.string.youtube_cannot_io_advice).create()
					.show();
		}

		/**
		 * Show alert about an authentication error.
		 */
		private void authAlert(Exception ex) {
			// Uses the exception's localized message as the body, so the text shown depends on
			// what the auth library reported.
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.youtube_cannot_auth)
					.setMessage(ex.getLocalizedMessage()).create().show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outbundle) {
		// Puts a fixed key and value into the outgoing state so the bundle always holds at least
		// one entry before the superclass saves its own.
		outbundle.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outbundle);
	}
}
