/*
 * Drives the tablet's main screen plumbing for sharing files through a server share request, a
 * Facebook feed post and a Twitter status, plus Facebook and Twitter login and in-app billing
 * setup. Requests travel as broadcasts: StartShare stores the email address and sends
 * "request_share", fbBroad receives it and startShare hands the extras to ShareActions, which asks
 * the server for a social link and then posts to the selected networks. ShareActions tracks
 * outstanding work in pendingShare; FineCondivisione reports the outcome once that list is empty.
 * Twitter login runs in two steps through AsyncTwitterLogin, sharing the static request token and
 * client between them. fbBroad is registered in onResume and unregistered in onPause, so
 * broadcasts reach this screen only while it is in the foreground.
 */
package com.veltaro.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;
import com.memopa.billingv2.util.IabHelper;
import com.memopa.billingv2.util.Purchase;
import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.EndShareListener;
import com.veltaro.dati.FileNode;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.social.FacebookBaseRequestListener;
import com.veltaro.social.FacebookSessionEvents;
import com.veltaro.social.TwitterEvents;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.utilities;
import com.veltaro.widget.simpleShareDialog;
import com.veltaro.widget.simpleShareDialog_old;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.IDs;
import twitter4j.Location;
import twitter4j.OEmbed;
import twitter4j.PagableResponseList;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.SavedSearch;
import twitter4j.Trends;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.api.HelpResources;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Base activity holding the share, login and purchase helpers; requestUploadDialog only logs here,
 * and subclasses supply the real screen.
 */
public class main_tablet_v4 extends FragmentActivity {

	public class SampleAuthListener implements FacebookSessionEvents.AuthListener {
		/**
		 * Saves the Facebook session through the user server, then broadcasts "facebook_update"
		 * with enable true; fbBroad turns that into enableFacebook(true) while this activity is
		 * resumed.
		 */
		@Override
		public void onAuthSucceed() {

			if (commonFunction.isDEBUG)
				Log.d(TAG, "Autorizzazione Facebook TRUE");
			memopalapp.getUserServer().saveFacebook(mFacebook,
					main_tablet_v4.this);
			Intent sendIntent;
			// The action string must match the one in the onResume filter, or fbBroad will not see
			// this update.
			sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", true);
			sendBroadcast(sendIntent);
			if (commonFunction.isDEBUG)
				Log.d(TAG, "Intent Attiva Facebook inviato");

		}

		/**
		 * A failed authorization sends the same "facebook_update" action with enable false, so the
		 * share dialogs switch Facebook off.
		 */
		@Override
		public void onAuthFail(String error) {

			if (commonFunction.isDEBUG)
				Log.d(TAG, "Autorizzazione Facebook false");
			Intent sendIntent;
			sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", false);
			sendBroadcast(sendIntent);
		}

	}

	/**
	 * Handles the reply to a "me/feed" post made by ShareSocial or sendtoFacebook; it runs on the
	 * Facebook runner's thread, so every toast goes through runOnUiThread.
	 */
	public class SampleRequestListener extends FacebookBaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			try {
				if (commonFunction.isDEBUG)
					Log.d("Facebook-Example", "Response: " + response.toString());
				// Util.parseJson throws FacebookError when the reply carries an error, which the
				// second catch turns into the failure toast.
				JSONObject json = Util.parseJson(response);
				
				String firstName = "";
				String id = "";
				if (json.has("name")) {
					firstName = json.getString("name");
				}

				if (json.has("id")) {
					id = json.getString("id");

				}
				// A success toast appears only when the reply holds a non-empty "id", for example
				// {"id":"123_456"}; a reply without an id gets no toast but is still broadcast.
				if (id.length() > 0) {
					main_tablet_v4.this.runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(main_tablet_v4.this,
									getString(R.string.share_good),
									Toast.LENGTH_LONG).show();
						}
					});

				}

				// Forwards the raw reply under "Facebook_OnComplete"; that action is not in
				// fbBroad's filter.
				Intent sendIntent = new Intent("Facebook_OnComplete");
				sendIntent.putExtra("response", response.toString());

				sendBroadcast(sendIntent);
				return;

			} catch (JSONException e) {
				// Parse errors and Facebook errors get the same handling: a short failure toast
				// and, when analytics is on, a non-fatal exception report.
				Log.w("Facebook-Example", "JSON Error in response");
				main_tablet_v4.this.runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(main_tablet_v4.this,
								getString(R.string.share_bad),
								Toast.LENGTH_SHORT).show();
					}
				});
				if (commonFunction.getAnalyticsEnabled())
				{
				EasyTracker easyTracker = EasyTracker
						.getInstance(main_tablet_v4.this);

				easyTracker.send(MapBuilder.createException(
						new StandardExceptionParser(main_tablet_v4.this, null)
								.getDescription(Thread.currentThread()
										.getName(), e),
						false).build());
				}
			} catch (FacebookError e) {
				Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
				main_tablet_v4.this.runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(main_tablet_v4.this,
								getString(R.string.share_bad),
								Toast.LENGTH_SHORT).show();
					}
				});
				if (commonFunction.getAnalyticsEnabled())
				{

				EasyTracker easyTracker = EasyTracker
						.getInstance(main_tablet_v4.this);

				easyTracker.send(MapBuilder.createException(
						new StandardExceptionParser(main_tablet_v4.this, null)
								.getDescription(Thread.currentThread()
										.getName(), e),
						false).build());
				}

			}
		}

	}

	/**
	 * Names of the three share channels; toString() yields the constant name, which is what goes
	 * into pendingShare and is removed from it.
	 */
	private static enum ShareAction {
		Facebook, Server, Twitter
	}

	/**
	 * Holds the state of one share run across its asynchronous callbacks; the outer activity keeps
	 * a single instance, so a new StartShare resets the state of the previous run.
	 */
	private final class ShareActions {
		private String subject;

		/**
		 * Completion check called after a channel leaves pendingShare; it acts only when nothing
		 * is left outstanding.
		 */
		private void FineCondivisione() {
			if (pendingShare.size() == 0) {

				if (memopalapp.isDebug())
					Log.d(TAG, "Share Status: \nServer:\t" + server_shareError
							+ "\nFacebook:\t" + facebook_shareError
							+ "\nTwitter:\t" + twitter_shareError);

				main_tablet_v4.this.runOnUiThread(new Runnable() {

					public void run() {

						// The good-share toast needs all three error flags to be false; a failure
						// in any channel suppresses it.
						if (!(facebook_shareError || server_shareError || twitter_shareError)) {
							if (memopalapp.isDebug())
								Log.d(TAG, "Good Share!");
							Toast.makeText(main_tablet_v4.this,
									getString(R.string.share_good),
									Toast.LENGTH_SHORT).show();

						}
						// The result code 9000 is set whether or not errors occurred, so the
						// caller must not read it as success.
						setResult(9000);
						if (memopalapp.isDebug())
							Log.d(TAG, "Close ShareTablet!");
					}
				});


			}
			if (pendingShare.size() > 0) {
				if (memopalapp.isDebug())
					Log.v(TAG, "Ci sono ancora share da completare!");
			}
		}

		/**
		 * The file being shared; ShareSocial reads its name for the Facebook post title.
		 */
		private FileNode currentItem;
		/**
		 * Whether the current run posts to Facebook; EnableTwitter sets the Twitter flag too,
		 * outside a run.
		 */
		private boolean userFacebook;
		private boolean userTwitter;
		/**
		 * Error flags are cleared at the start of each run and read by FineCondivisione.
		 */
		private boolean twitter_shareError;
		private boolean facebook_shareError;
		private boolean server_shareError;
		/**
		 * Starts as the server's share_code and becomes the full public link once
		 * buildSocialShareUrl has run.
		 */
		private String shareFileUrl = "";
		/**
		 * Outstanding channel names; ArrayList.remove drops only the first matching entry, so a
		 * name added twice needs two removals.
		 */
		ArrayList<String> pendingShare = new ArrayList<String>();

		/**
		 * USE SOCIAL SHARE
		 */
		private void ShareSocial(String response) {

			// Unwraps the server envelope: {"api":{"error_code":"0","share_code":"ab"}} loses the
			// prefix and then its last character, leaving {"error_code":"0","share_code":"ab"} for
			// JSONObject to parse.
			String jsonText = response.replace("{\"api\":", "");
			jsonText = jsonText.substring(0, jsonText.length() - 1);

			if (memopalapp.isDebug())
				Log.d(TAG, "Share Result:" + jsonText);

			// Failure is the default; only an "error_code" of exactly "0" clears it, so a reply
			// with no error_code counts as failed.
			boolean responseE = true;
			String thumbUrl = "";
			String sub = subject;
			try {
				JSONObject responseJS = new JSONObject(jsonText);
				if (commonFunction.isDEBUG)
					Log.d(TAG, responseJS.toString());

				if (responseJS.has("error_code")) {

					if (responseJS.getString("error_code").equals("0")) {
						responseE = false;
					}
				}

				// An empty share_code marks the run failed even when error_code was "0"; a
				// non-empty one yields both the thumbnail URL and the public link.
				if (responseJS.has("share_code")) {
					shareFileUrl = responseJS.getString("share_code");
					if (shareFileUrl.length() == 0) {
						responseE = true;
					} else {
						thumbUrl = commonFunction
								.getSocialThumb(shareFileUrl);
						shareFileUrl = commonFunction
								.buildSocialShareUrl(shareFileUrl);
					}

				}

				// On failure neither social post is attempted, and both names are removed in case
				// they were queued.
				if (responseE) {
					pendingShare.remove(ShareAction.Twitter.toString());
					pendingShare.remove(ShareAction.Facebook.toString());

					Toast.makeText(main_tablet_v4.this,
							getString(R.string.share_bad), Toast.LENGTH_LONG)
							.show();
					return;
				}
			} catch (JSONException e) {
				pendingShare.remove(ShareAction.Twitter.toString());
				pendingShare.remove(ShareAction.Facebook.toString());

				e.printStackTrace();
				// google analytic tracking
				if (commonFunction.getAnalyticsEnabled())
				{
				EasyTracker easyTracker = EasyTracker
						.getInstance(main_tablet_v4.this);

				easyTracker.send(MapBuilder.createException(
						new StandardExceptionParser(main_tablet_v4.this, null)
								.getDescription(Thread.currentThread()
										.getName(), e),
						false).build());
				}
				Toast.makeText(main_tablet_v4.this,
						getString(R.string.share_bad), Toast.LENGTH_LONG)
						.show();
				return;
			}

			/**
			 * FACEBOOK SHARE
			 */
			if (memopalapp.isDebug()) {
				Log.d(TAG, "Socialshare Pronto:[" + shareFileUrl + "]"
						+ ": FB[" + userFacebook + "], TWI[" + userTwitter
						+ "], To:[NULL]");
			}

			// Creates the Facebook client on demand from the app ID and the saved session when a
			// post is wanted and no runner exists yet.
			if (userFacebook && (mFacebook == null || mAsyncRunner == null)) {
				mFacebook = new Facebook(commonFunction.getFacebookAppID());
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);
				mFacebook = memopalapp.getUserServer().restoreFacebook(
						mFacebook, main_tablet_v4.this);
				FacebookSessionEvents.addAuthListener(new SampleAuthListener());
			}

			// The Facebook name joins pendingShare only when the post is actually sent through the
			// runner.
			if (userFacebook && mAsyncRunner != null) {
				pendingShare.add(ShareAction.Facebook.toString());

				Bundle params = new Bundle();
				// The post carries the thumbnail as picture, the user's subject as message, a
				// title built from the file and app names, and the public link.
				params.putString("access_token", mFacebook.getAccessToken());
				params.putString("picture", thumbUrl);
				params.putString("message", sub);
				params.putString("name", getString(R.string.fb_message,
						currentItem.getName(), getString(R.string.app_name)));
				try {
					params.putString("picture", thumbUrl);
					params.putString("link", shareFileUrl);
				} catch (Exception e) {
					e.printStackTrace();
					if (commonFunction.getAnalyticsEnabled())
					{
					EasyTracker easyTracker = EasyTracker
							.getInstance(main_tablet_v4.this);

					easyTracker.send(MapBuilder.createException(
							new StandardExceptionParser(main_tablet_v4.this, null)
									.getDescription(Thread.currentThread()
											.getName(), e),
							false).build());

					}
				}
				params.putString(
						"description",
						getString(R.string.fb_caption, commonFunction.getAppName(),
								commonFunction.getAppUrl()));

				// "actions" must be a JSON string; with app name X and link L it reads {"name":
				// "Download from X", "link": "L"}.
				params.putString("actions", "{\"name\": \"Download from "
						+ commonFunction.getAppName() + "\", \"link\": \""
						+ shareFileUrl + "\"}");
				// Sends the post asynchronously; the reply arrives in SampleRequestListener on
				// another thread.
				mAsyncRunner.request("me/feed", params, "POST",
						new SampleRequestListener(), null);
			}

			/**
			 * TWITTER SHARE
			 */
			if (userTwitter && twitter == null) {

				if (memopalapp.isDebug())
					Log.d(TAG, "Twitter nullo");
				// Recovers the Twitter client from stored credentials; it can still be null, and
				// then no tweet is sent.
				twitter = memopalapp.getUserServer().restoreTwitter();
			}

			// The tweet text is built from the twi_message resource with the public link and the
			// app name; the result arrives through the TwitterEvents listener added in
			// EnableTwitter.
			if (userTwitter && twitter != null) {
				pendingShare.add(ShareAction.Twitter.toString());

				String shareTweet = getString(R.string.twi_message,
						shareFileUrl, commonFunction.getAppName());

				if (memopalapp.isDebug())
					Log.d(TAG, "Invio Tweet:" + shareTweet);
				try {
					// Without stored credentials the stored token is blanked and the user is told
					// Twitter is not authorized, instead of a call being attempted.
					if (memopalapp.getUserServer().hasTwitterCredentials())
						twitter.updateStatus(shareTweet);
					else {
						Log.e(TAG,
								"Errore twitter non ancora autorizzato...");
						// Saving empty strings clears the stored Twitter token and secret, which
						// forces a new login next time.
						memopalapp.getUserServer().saveTwitter("", "");
						Toast.makeText(main_tablet_v4.this, R.string.twi_fail,
								Toast.LENGTH_LONG).show();

					}
				} catch (java.lang.IllegalStateException ex) {
					ex.printStackTrace();
					Log.e(TAG,
							"Impossibile inviare su twitter...errore di autenticazione");
					// Any exception thrown while sending is treated as an authentication problem:
					// credentials are cleared and the error is reported with a distinct label.
					memopalapp.getUserServer().saveTwitter("", "");
					if (commonFunction.getAnalyticsEnabled())
					{
					EasyTracker easyTracker = EasyTracker
							.getInstance(main_tablet_v4.this);

					easyTracker.send(MapBuilder.createException(
							new StandardExceptionParser(main_tablet_v4.this,
									null).getDescription(
									"ECCEZIONECONTROLLATA2 "
											+ Thread.currentThread().getName(),
									ex), false).build());

					}

				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG,
							"Impossibile inviare su twitter...errore di autenticazione");
					memopalapp.getUserServer().saveTwitter("", "");
					if (commonFunction.getAnalyticsEnabled())
					{
					EasyTracker easyTracker = EasyTracker
							.getInstance(main_tablet_v4.this);

					easyTracker.send(MapBuilder.createException(
							new StandardExceptionParser(main_tablet_v4.this,
									null).getDescription(
									"ECCEZIONECONTROLLATA3 "
											+ Thread.currentThread().getName(),
									ex), false).build());

					}

				}
				if (memopalapp.isDebug())
					Log.d(TAG, "Tweet Inviato:" + shareTweet);
			}

		}

		/**
		 * Entry point for one share run: it resets the state, then starts the server-side steps;
		 * the social posts wait for the social link reply.
		 */
		public void StartShare(boolean useFacebook, boolean useTwitter,
				String to, String timeShare, FileNode fileNode, String obj,
				String pw) {

			// Clearing flags and pendingShare first keeps a previous run's results out of this
			// one.
			twitter_shareError = false;
			facebook_shareError = false;
			server_shareError = false;
			pendingShare.clear();
			userFacebook = useFacebook;
			userTwitter = useTwitter;
			currentItem = fileNode;
			subject = obj;

			if (memopalapp.isDebug())
				Log.d(TAG, "Richiesto share: FB[" + userFacebook + "], TWI["
						+ userTwitter + "], To:[" + to + "]");

			// Something must be selected: Facebook, Twitter or a non-empty recipient list; "to"
			// must not be null, since length() is called on it.
			if (useFacebook || useTwitter || to.length() > 0) {

				// 1) Get Social Url
				requestmanager rm = new requestmanager(memopalapp, memopalapp);
				// One listener serves both requests made on this requestmanager and tells them
				// apart by request name and reply text.
				rm.setonEndReading(new EndReadingListener() {

					@Override
					public void onEndReading(responseData result) {
						if (commonFunction.isDEBUG)
							Log.d(TAG, "evento di ricezione dati:"
									+ result.RequestData());
						if (commonFunction.isDEBUG)
							Log.d(TAG, "evento di ricezione nome:"
									+ result.RequestName());
						// A reply to getSocialShareUrl leads to the social posts; any other reply
						// is the file share result, where the text "resp=1" (any case) means
						// success.
						if (result.RequestName().equals(
								Comandi.getSocialShareUrl.toString())) {
							if (commonFunction.isDEBUG)
								Log.d(TAG, "Ricevo Social Share Url!");
							shareFileUrl = "";
							ShareSocial(result.RequestData());

						} else if (result.RequestData().toLowerCase()
								.equals("resp=1")) {

							// Success removes Server from pendingShare on the UI thread, then runs
							// the completion check there.
							main_tablet_v4.this.runOnUiThread(new Runnable() {

								public void run() {

									if (memopalapp.isDebug())
										Log.w(TAG, "File condiviso con successo");
									pendingShare
											.remove(ShareAction.Server
													.toString());
									FineCondivisione();
								}
							});

						} else {

							// A failed file share sets the server error flag and shows a toast.
							main_tablet_v4.this.runOnUiThread(new Runnable() {

								public void run() {

									if (memopalapp.isDebug())
										Log.e(TAG, "File condiviso ERRORE");
									server_shareError = true;
									Toast.makeText(main_tablet_v4.this,
											getString(R.string.share_bad),
											Toast.LENGTH_SHORT).show();

								}
							});

						}

					}
				});

				// The social link is requested only when a network is chosen; the path is
				// "sv/realPath" with doubled slashes collapsed, so "PC1" and "/docs/a.txt" give
				// "PC1/docs/a.txt".
				if (useFacebook || useTwitter) {
					rm.getSocialShareUrl(
							"",
							(currentItem.getSV() + "/" + currentItem
									.getRealPath()).replace("//", "/"));
				}

				// 2) Refer to server
				if (to.length() > 0) {

					// Server is added before the request so a fast reply still finds it in
					// pendingShare.
					Toast.makeText(main_tablet_v4.this,
							getString(R.string.share_wait), Toast.LENGTH_SHORT)
							.show();
					if (to.length() > 0) {
						pendingShare.add(ShareAction.Server.toString());
						if (commonFunction.isDEBUG) {
							Log.e("SHARE", "SHARE shareURL:"
									+ currentItem.getShareUrl());
							Log.e("SHARE", "SHARE shareSV:"
									+ currentItem.getSV());
							Log.e("SHARE",
									"SHARE getRealPath:"
											+ currentItem.getRealPath());
							Log.e("SHARE", "SHARE getUrl:"
									+ currentItem.getUrl());
						}

						// Path sent by shareFileNew, rooted at "/My Computers/" and followed by
						// the server and the real path.
						String filePath = "/My Computers/"
								+ currentItem.getSV() + "/"
								+ currentItem.getRealPath();

						// One specific package uses the older shareFile call with recipients,
						// expiry, subject and password; every other package uses shareFileNew with
						// the user token and path.
						if (memopalapp.getPackageName().equals("com.netdisk.tablet")) {
							rm.shareFile(to, timeShare, currentItem.getShareUrl(),
									currentItem.getSV(),
									currentItem.getRealPath(), obj, pw);							
						}						
						else{
							rm.shareFileNew(memopalapp.getUserToken(), filePath,
									false);
							}
					}

				} else {
					// This branch cannot fire, since the outer condition already requires a
					// recipient or a network.
					if (!useFacebook && !useTwitter) {
						Toast.makeText(main_tablet_v4.this,
								"Nulla da condividere, fai una scelta!",
								Toast.LENGTH_SHORT).show();
					}
				}

			} else {
				// Nothing was selected, so the run ends with the failure toast and no request.
				main_tablet_v4.this.runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(main_tablet_v4.this,
								getString(R.string.share_bad),
								Toast.LENGTH_SHORT).show();
						
						
					}
				});
				

			}

		}
	}

	/**
	 * Receives the result of mFacebook.authorize; it forwards success or failure to
	 * FacebookSessionEvents.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// Called after onActivityResult has passed the login result to authorizeCallback.
			FacebookSessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			FacebookSessionEvents.onLoginError(e.getMessage());
			Intent sendIntent;

			sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", false);
		}

		@Override
		public void onError(DialogError e) {
			FacebookSessionEvents.onLoginError(e.getMessage());
			Intent sendIntent;

			sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", false);

		}

		@Override
		public void onCancel() {
			FacebookSessionEvents.onLoginError("Action Canceled");
			Intent sendIntent;

			sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", false);

		}
	}

	/**
	 * Runs the two Twitter OAuth steps off the UI thread; the first parameter picks the step, the
	 * second carries the verifier.
	 */
	private final class AsyncTwitterLogin extends
			AsyncTask<String, Void, String> {

		/**
		 * First step: builds a new client from the consumer key and secret, asks for a request
		 * token bound to the callback URL, then opens the authentication page in a browser.
		 */
		private void TwittergetAuthRequestToken() {

			if (memopalapp.isDebug()) {
				Log.d(TAG,
						"Twitter need Login ->" + commonFunction.getTwitterOAuthCallBack());
			}

			ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
			configurationBuilder.setOAuthConsumerKey(commonFunction
					.getTwitterConsumerKey());
			configurationBuilder.setOAuthConsumerSecret(commonFunction
					.getTwitterConsumerSecret());
			Configuration configuration = configurationBuilder.build();
			// Replaces the static client, so the verifier step uses the same instance that issued
			// the request token.
			twitter = new AsyncTwitterFactory(configuration).getInstance();

			try {
				if (memopalapp.isDebug()) {
					Log.d(TAG, "Sto per richiedere il token!");
				}
				// The token is static because the browser returns through a new intent, possibly
				// to a new activity instance, and the second step needs it.
				twitter_requestToken = twitter.getOAuthRequestToken(commonFunction
						.getTwitterOAuthCallBack());
			} catch (TwitterException e) {

				e.printStackTrace();
				Intent x = new Intent("twitter_update");
				x.putExtra("enable", false);
				sendBroadcast(x);
				if (commonFunction.getAnalyticsEnabled())
				{

				EasyTracker easyTracker = EasyTracker
						.getInstance(main_tablet_v4.this);

				easyTracker.send(MapBuilder.createException(
						new StandardExceptionParser(main_tablet_v4.this, null)
								.getDescription(Thread.currentThread()
										.getName(), e),
						false).build());

				}
				// no request token, nothing to authenticate
				return;

			}

			// The toast and the browser launch run on the UI thread; doInBackground cannot touch
			// views.
			main_tablet_v4.this.runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(
							main_tablet_v4.this,
							String.format(
									getString(R.string.twi_auth), 
									commonFunction.getAppName()), Toast.LENGTH_LONG)
							.show();

					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(twitter_requestToken.getAuthenticationURL())));
				}
			});

		}

		/**
		 * Second step: trades the verifier from the callback URL for an access token, stores it
		 * and broadcasts the new Twitter state.
		 */
		private void TwittergetVerifier(String verifier) {
			try {
				if (memopalapp.isDebug())
					Log.d(TAG, "Verifica:" + verifier);
				// A null or empty verifier clears the stored credentials, for example when the
				// callback URL lacks the verifier parameter.
				if (verifier == null) {
					Log.e(TAG, "Verifica Twitter nullo");
					memopalapp.getUserServer().saveTwitter("", "");
				} else if (verifier.length() == 0) {
					Log.e(TAG, "Verifica Twitter vuoto");
					memopalapp.getUserServer().saveTwitter("", "");
				} else {
					// Rebuilds a client if the static one is gone; the exchange still needs
					// twitter_requestToken from the first step.
					if (twitter == null) {
						if (memopalapp.isDebug())
							Log.d(TAG, "Twitter nullo");
						ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
						configurationBuilder.setOAuthConsumerKey(commonFunction
								.getTwitterConsumerKey());
						configurationBuilder.setOAuthConsumerSecret(commonFunction
								.getTwitterConsumerSecret());
						Configuration configuration = configurationBuilder
								.build();
						twitter = new AsyncTwitterFactory(configuration)
								.getInstance();
					}

					// This call blocks, which is allowed here because the task runs in the
					// background.
					AccessToken accessToken = twitter.getOAuthAccessToken(
							twitter_requestToken, verifier);

					// Stores the token and secret so restoreTwitter can rebuild an authorized
					// client later.
					memopalapp.getUserServer().saveTwitter(
							accessToken.getToken(),
							accessToken.getTokenSecret());

					if (commonFunction.isDEBUG)
						Log.d(TAG,
								"Twitter [" + accessToken.getUserId()
										+ "]Token Salvato!");
					if (accessToken.getToken().length() > 0) {

						main_tablet_v4.this.runOnUiThread(new Runnable() {

							public void run() {
								Intent x = new Intent("twitter_update");
								// The broadcast value is EnableTwitter()'s result, which also
								// attaches the status listener and marks Twitter as chosen for
								// sharing.
								x.putExtra("enable", EnableTwitter());
								sendBroadcast(x);
							}
						});

					}
				}
			} catch (TwitterException e) {
				e.printStackTrace();
				Intent x = new Intent("twitter_update");
				x.putExtra("enable", false);
				sendBroadcast(x);
				if (commonFunction.getAnalyticsEnabled())
				{
				EasyTracker easyTracker = EasyTracker
						.getInstance(main_tablet_v4.this);

				easyTracker.send(MapBuilder.createException(
						new StandardExceptionParser(main_tablet_v4.this, null)
								.getDescription(Thread.currentThread()
										.getName(), e),
						false).build());

				}
			}
		}

		/**
		 * Parameters: ("AUTH_URL") starts login; ("OAUTH_TOKEN", verifier) finishes it; with no
		 * parameters it defaults to starting login.
		 */
		@Override
		protected String doInBackground(String... params) {

			// Example: execute(OAUTH_TOKEN, "v1") sets method to OAUTH_TOKEN and verifier to "v1",
			// so TwittergetVerifier("v1") runs.
			String method = "";
			if (params.length >= 1) {
				method = params[0];
			} else {
				method = commonFunction.getTwitterIEXTRA_AUTH_URL();
			}

			String verifier = "";
			if (params.length >= 2) {
				verifier = params[1];
			}

			// An unknown method string only logs; the return value is unused.
			if (method.equals(commonFunction.getTwitterIEXTRA_AUTH_URL())) {
				TwittergetAuthRequestToken();
			} else if (method.equals(commonFunction.getTwitterIEXTRA_OAUTH_TOKEN())) {
				TwittergetVerifier(verifier);
			} else {
				if (memopalapp.isDebug())
					Log.d(TAG, "Twitter command unrecognized:" + method);
			}

			return "";
		}

	}

	/**
	 * Log tag for this class.
	 */
	protected static final String TAG = "main_tablet";
	/**
	 * Last enable state pushed to the share fragment by enableTwitter; enableFacebook keeps
	 * canUseFacebook the same way.
	 */
	private boolean canUseTwitter;
	private boolean canUseFacebook;
	/**
	 * Static, so the request token survives between the two login steps even across activity
	 * instances.
	 */
	private static RequestToken twitter_requestToken;
	/**
	 * Static client shared by login, sharing and EnableTwitter; each of them may replace it.
	 */
	private static AsyncTwitter twitter;
	/**
	 * Billing helper; null until preparePurchase runs.
	 */
	private IabHelper mHelper;

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * A single login listener reused for every authorize call.
	 */
	private LoginDialogListener facebookLoginDialog = new LoginDialogListener();
	protected veltaroApp memopalapp;
	/**
	 * Only instance of the share state; startShare recreates it if it is null.
	 */
	protected ShareActions shareactions = new ShareActions();
	/**
	 * Not read or written elsewhere in this class.
	 */
	protected boolean needToShareAfterUpload = false;
	/**
	 * Set by the "select_detail" broadcast and cleared by "hide_detail".
	 */
	protected boolean showDetailFile = false;

	/**
	 * Sets window flags, then caches the application object used by every other method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (commonFunction.getHideStatusBar())
			utilities.setFullscreen(main_tablet_v4.this, true);
		canUseFacebook = false;
		canUseTwitter = false;
		// requestWindowFeature must run before a content view is set, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (savedInstanceState != null) {
			savedInstanceState.getInt("theme", -1);

		}

		// memopalapp is set only here, so no other method may run before onCreate.
		memopalapp = (veltaroApp) getApplication();

		if (memopalapp.isDebug())
			Log.d(TAG, "MAINTABLET_LIB" + "-" + "INITED!");

	}

	/**
	 * Passes a Facebook login outcome to whichever share UI is open: the "dialog" fragment, then
	 * the two-pane "dialog_share" one, else a share deferred by checkFacebook.
	 */
	private void enableFacebook(boolean enable) {
		if (commonFunction.isDEBUG)
			Log.d(TAG, "Tento di avviare le connessioni Facebook");
		
		// The tag "dialog" matches the tag used when ShowUploadShareDialogMain shows
		// share_tablet_v4.
		Fragment titleFrag = getSupportFragmentManager().findFragmentByTag("dialog");
									
		if (titleFrag != null) {
			if (commonFunction.isDEBUG)
				Log.d(TAG,
						"Share Fragment Presente:"
								+ titleFrag.getClass().toString());
			if (titleFrag instanceof share_tablet_v4) {

				if (commonFunction.isDEBUG)
					Log.d(TAG, "Share Fragment Presente: istanza corretta!");
				share_tablet_v4 f = (share_tablet_v4) titleFrag;
				f.enableFacebook(enable);
				canUseFacebook = enable;
				return;
			}
		}
		
		//***** INIZIO TWO PANE... ******
		titleFrag = getSupportFragmentManager().findFragmentByTag("dialog_share");

		// Two-pane layouts keep the older share dialog under "dialog_share"; it resumes the
		// waiting share instead of just toggling a switch.
		if (titleFrag != null) {
			if (commonFunction.isDEBUG)
				Log.d(TAG,
						"Share Fragment Presente:"
								+ titleFrag.getClass().toString());
			// A fragment with the right tag but the wrong type falls through to the deferred-share
			// check.
			if (titleFrag instanceof simpleShareDialog_old) {

				if (commonFunction.isDEBUG)
					Log.d(TAG, "Share Fragment Presente: istanza corretta!");
				simpleShareDialog_old f = (simpleShareDialog_old) titleFrag;
				f.resumeShareFacebook(enable);
				canUseFacebook = enable;
				return;
			}
		}
		// ***** FINE TWO PANE... ******
		
		
		if (new_fb_cnode != null) {			
			
			// Sends the share that checkFacebook postponed for login; it runs for both enable
			// values and does not clear new_fb_cnode.
			simpleShareDialog.sendShare(new_fb_cnode, main_tablet_v4.this,
					(veltaroApp) getApplication(), new_fb_mandatory, 0);
		}

	}

	/**
	 * Twitter counterpart of enableFacebook, but it only updates a share_tablet_v4 under the
	 * "dialog" tag.
	 */
	private void enableTwitter(boolean enable) {
		if (commonFunction.isDEBUG)
			Log.d(TAG, "Tento di avviare le connessioni Twitter");

		Fragment titleFrag = getSupportFragmentManager().findFragmentByTag("dialog");

		if (titleFrag != null) {
			if (commonFunction.isDEBUG)
				Log.d(TAG, "Tento di avviare le connessioni Facebook");
			if (titleFrag instanceof share_tablet_v4) {

				if (commonFunction.isDEBUG)
					Log.d(TAG, "Share Fragment Presente: istanza corretta!");
				share_tablet_v4 f = (share_tablet_v4) titleFrag;
				f.enableTwitter(enable);
				canUseTwitter = enable;
			}
		}

	}

	/**
	 * The last file offered for sharing; it survives between calls, so an intent without
	 * "fromupload" reopens the share for the previous file.
	 */
	private FileNode currentNode = null;

	/**
	 * Builds a FileNode from upload extras and opens the share UI for it; missing extras default
	 * to empty strings and length 0.
	 */
	public void ShowUploadShareDialogMain(Intent intent) {

		if (intent.hasExtra("fromupload")) {
			boolean fromupload = intent.getBooleanExtra("fromupload", false);

			// The extra must be present and true; otherwise any node built earlier is reused.
			if (fromupload) {

				String pc = "";
				String path = "";
				String name = "";
				String url = "";
				int length = 0;
				veltaroApp appa = (veltaroApp) getApplication();
				String[] credenziali = appa.getUserServer().getLogin();
				String token = appa.getUserServer().getAuthorization();

				if (intent.hasExtra("pc"))
					pc = intent.getStringExtra("pc");
				if (intent.hasExtra("path"))
					path = intent.getStringExtra("path");
				if (intent.hasExtra("name"))
					name = intent.getStringExtra("name");
				if (intent.hasExtra("fileUrl"))
					url = intent.getStringExtra("fileUrl");
				if (intent.hasExtra("length"))
					length = intent.getIntExtra("length", 0);

				if (commonFunction.isDEBUG)
					Log.d(TAG, "ho file:" + "\nPC: " + pc + "\npath: " + path
							+ "\nname: " + name + "\nurl: " + url + "\nlen: "
							+ length + "\n");

				// Example: path "/docs/" and name "a.txt" give "/docs//a.txt", then "/docs/a.txt",
				// then "docs/a.txt"; the added "/" keeps the string non-empty for charAt(0).
				String realPath = path + "/" + name;
				realPath = realPath.replace("//", "/");
				if (realPath.charAt(0) == '/')
					realPath = realPath.substring(1);

				// The node gets the current date and the upload length as its size, since no
				// server listing is read here.
				currentNode = new FileNode();
				currentNode.setName(name);
				currentNode.setDatefromDate(new Date());
				currentNode.setSize(String.valueOf(length));
				currentNode.setRealPath(realPath);

				// The thumbnail path also includes the computer: pc "PC1" gives "PC1/docs/a.txt".
				realPath = pc + "/" + path + "/" + name;
				realPath = realPath.replace("//", "/");
				if (realPath.charAt(0) == '/')
					realPath = realPath.substring(1);

				currentNode.setSV(pc);

				// The thumbnail URL is built from the stored login pair, the authorization token
				// and the path, at size "256".
				currentNode.setThumb(commonFunction.getWebDavThumb(credenziali[0],
						credenziali[1], token, realPath, "256"));

				if (commonFunction.isDEBUG)
					Log.e("SHARE", "main SHARE shareURL:"
							+ currentNode.getShareUrl());
				if (commonFunction.isDEBUG)
					Log.e("SHARE", "main SHARE shareSV:"
							+ currentNode.getSV());
				if (commonFunction.isDEBUG)
					Log.e("SHARE", "main SHARE getRealPath:"
							+ currentNode.getRealPath());

				if (commonFunction.isDEBUG)
					Log.e("SHARE", "main SHARE getUrl:"
							+ currentNode.getUrl());

			}
		}
		// The share UI depends on the package name: one package gets the full share dialog, all
		// others the email share.
		if (currentNode != null) {
			// Aprire share
			
			
			if (commonFunction.isDEBUG)
				Log.e(TAG, "Pacchetto corrente:"+memopalapp.getPackageName());
			//differenzio tra ttnet e altri
			if (memopalapp.getPackageName().equals("com.netdisk.tablet")) {
				if (commonFunction.isDEBUG)
					Log.e(TAG, "Ricevo upload da share...");

				// Checking the "dialog" tag first keeps a second share dialog from stacking on one
				// already shown.
				Fragment dialogShare = getSupportFragmentManager().findFragmentByTag("dialog");
				if (dialogShare != null
						&& dialogShare instanceof share_tablet_v4) {
					if (commonFunction.isDEBUG)
						Log.e(TAG,
								"Il frammento share \u00ef\u00bf\u00bd gi\u00ef\u00bf\u00bd aperto");
				} else {

					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					share_tablet_v4 myshare = share_tablet_v4
							.newInstance(currentNode);
					// When the dialog finishes it calls the activity's StartShare, which starts
					// the broadcast chain.
					myshare.setOnEndShareListener(new EndShareListener() {

						@Override
						public void onEndShare(boolean useFacebook,
								boolean useTwitter, String to,
								String timeShare, FileNode currentItem,
								String obj, String pw) {

							StartShare(useFacebook, useTwitter, to, timeShare,
									currentItem, obj, pw);

						}
					});
					myshare.show(ft, "dialog");

				}

			} else 
			{   // faccio una condivisione standard e semplice
				if (commonFunction.isDEBUG)
					Log.e(TAG, "Ricevo upload da share[modo NON ttnet]...");
				// The final argument is passed as true; its meaning is not visible in this class.
				utilities.requestShareByEmail(currentNode,  main_tablet_v4.this, (veltaroApp) getApplication(), true);
			}
				
		}

	}

	/**
	 * Saves the recipient list for auto-completion, then repackages the request as a
	 * "request_share" broadcast so fbBroad starts the share.
	 */
	public void StartShare(boolean useFacebook, boolean useTwitter, String to,
			String timeShare, FileNode currentItem, String obj, String pw) {
		if (memopalapp.isDebug() && commonFunction.isDEBUG)
			Log.d(TAG, "Ricevo Share Action..");

		// Save Email for Auto-completion
		if (to.length() > 0) {
			// Inserts the whole "to" string as one row in the email provider, under the provider's
			// title column.
			veltaroApp app = ((veltaroApp) getApplication());
			ContentValues values = new ContentValues();
			values.put(app.getEmailProvider().getTitle(), to);
			getContentResolver().insert(
					app.getEmailProvider().getCONTENT_URI(), values);
		}

		Intent iShare = new Intent("request_share");
		// Limiting the broadcast to this package keeps the file and password extras inside the
		// app.
		iShare.setPackage(getPackageName());
		iShare.putExtra("useFacebook", useFacebook);
		iShare.putExtra("useTwitter", useTwitter);
		iShare.putExtra("to", to);
		iShare.putExtra("timeShare", timeShare);
		iShare.putExtra("currentItem", currentItem);
		iShare.putExtra("obj", obj);
		iShare.putExtra("pw", pw);
		if (memopalapp.isDebug() && commonFunction.isDEBUG)
			Log.d(TAG, "Invio Share Action..");
		sendBroadcast(iShare);

	}

	/**
	 * Dispatches every action from the onResume filter; it exists only between onResume and
	 * onPause, so broadcasts sent while paused are lost.
	 */
	private BroadcastReceiver fbBroad = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (memopalapp.isDebug())
				Log.d(TAG, "Ricevo Azione di broadcast...:" + intent.getAction());

			// getAction() is compared without a null check, so each received intent must carry an
			// action.
			if (intent.getAction()
					.equals("prepare_facebook")) {

				main_tablet_v4.this.initFacebook();

			}

			else if (intent.getAction().equals(
					"request_facebook_login")) {

				main_tablet_v4.this.FacebookAuthorize();

			}

			else if (intent.getAction()
					.equals("request_share")) {

				// Goes to the lower-case startShare, which reads the extras and runs ShareActions.
				startShare(intent);

			}

			else if (intent.getAction().equals("share_twitter")) {

				main_tablet_v4.this.avviaTwitter(intent);

			}

			else if (intent.getAction().equals(
					"facebook_update")) {
				boolean isEnable = false;
				if (intent.hasExtra("enable"))
					isEnable = intent.getBooleanExtra("enable", false);

				main_tablet_v4.this.enableFacebook(isEnable);
			}

			else if (intent.getAction().equals(
					"twitter_update")) {
				boolean isEnable = false;
				if (intent.hasExtra("enable"))
					isEnable = intent.getBooleanExtra("enable", false);
				main_tablet_v4.this.enableTwitter(isEnable);
			}

			else if (intent.getAction()
					.equals("close_app")) {
				if (commonFunction.isDEBUG)
					Log.d(TAG, "dovrei chiudere l'app");
				// Launches the home screen, which moves the app to the background instead of
				// finishing this activity.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);

			}
			else if (intent.getAction()
					.equals("select_detail")) {
				showDetailFile = true;

			}
			else if (intent.getAction()
					.equals("hide_detail")) {
				showDetailFile = false;

			}
			

		}
	};

	/**
	 * Registers the receiver, reports the screen view when analytics is on, then checks whether
	 * the launch intent is the Twitter login callback.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Every action added here needs a matching branch in fbBroad.
		IntentFilter filter = new IntentFilter("prepare_facebook");
		filter.addAction("request_facebook_login");
		filter.addAction("request_share");
		filter.addAction("share_twitter");
		filter.addAction("facebook_update");
		filter.addAction("twitter_update");
		filter.addAction("close_app");
		filter.addAction("select_detail");
		filter.addAction("hide_detail");
		// Only this app's own broadcasts reach it: another app could ask it to share or to close.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			registerReceiver(fbBroad, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(fbBroad, filter);

		// Analytics calls are guarded in the same way everywhere in this class.
		if (commonFunction.getAnalyticsEnabled())
		{
		Tracker easyTracker = EasyTracker.getInstance(main_tablet_v4.this);
		easyTracker.set(Fields.SCREEN_NAME, "Main Screen");
		easyTracker.send(MapBuilder.createAppView().build());
		}
		
		if (memopalapp.isDebug())
			Log.d(TAG, "MAINTABLET_LIB" + "-" + "RESUMED!");
		// TWITTER
		if (commonFunction.isDEBUG)
			Log.d(TAG,
					"TABLET Sono la main_tablet...qualcuno mi ha richiesto...");

		// getIntent() keeps returning the original intent on later resumes, so a callback URL
		// there is handled again each time the activity resumes.
		Intent i = this.getIntent();

		if (i != null) {
			if (i.getAction() != null)
				if (commonFunction.isDEBUG)
					Log.d(TAG, "Azione Intent: " + i.getAction());
			Uri uri = i.getData();
			if (uri != null) {

				if (commonFunction.isDEBUG)
					Log.d(TAG, "Uri:" + uri.toString());
			}

			// A URL starting with the OAuth callback prefix means the browser returned from
			// Twitter; its verifier query parameter may be null, which TwittergetVerifier handles.
			if (uri != null
					&& uri.toString().startsWith(
							commonFunction.getTwitterOAuthCallBack())) {
				String verifier = uri
						.getQueryParameter(commonFunction.getTwitterIEXTRA_OAUTH_VERIFIER());

				// Creo un Task AUTORIZZAZIONE TWITTER
				AsyncTwitterLogin tLogin = new AsyncTwitterLogin();

				// execute throws if this task instance has already run; each call here creates a
				// fresh task.
				try {
					tLogin.execute(commonFunction.getTwitterIEXTRA_OAUTH_TOKEN(),
							verifier);

				} catch (Exception ex) {
					Log.e(TAG, "Twitter non autorizzato");
					ex.printStackTrace();
					if (commonFunction.getAnalyticsEnabled())
					{
					EasyTracker easyTracker = EasyTracker
							.getInstance(main_tablet_v4.this);

					easyTracker.send(MapBuilder.createException(
							new StandardExceptionParser(main_tablet_v4.this, null)
									.getDescription(Thread.currentThread()
											.getName(), ex),
							false).build());
					}
				}

			}
		}
		// TWITTER-FINE

	}
	
	/**
	 * Starts analytics session tracking when enabled; onStop closes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (commonFunction.getAnalyticsEnabled())
		EasyTracker.getInstance(this).activityStart(this);

	}

	  @Override
	  protected void onStop() {
	    super.onStop();
	    if (commonFunction.getAnalyticsEnabled())
	    EasyTracker.getInstance(this).activityStop(this);
	  }

	

	/**
	 * Undoes the onResume registration; an error, for example when the receiver was not
	 * registered, is reported instead of crashing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			this.unregisterReceiver(fbBroad);
		} catch (Exception ex) {
			if (commonFunction.getAnalyticsEnabled())
			{
						
			EasyTracker easyTracker = EasyTracker
					.getInstance(main_tablet_v4.this);

			easyTracker.send(MapBuilder.createException(
					new StandardExceptionParser(main_tablet_v4.this, null)
							.getDescription(Thread.currentThread()
									.getName(), ex),
					false).build());
			}
		}
	}

	/**
	 * Receives the Twitter callback when the activity is already running and gets the browser's
	 * result as a new intent; it repeats the check in onResume.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (commonFunction.isDEBUG)
			Log.d(TAG,
					"TABLET Sono la onNewIntent...qualcuno mi ha richiesto...");

		if (intent != null) {
			
			Uri uri = intent.getData();
			if (uri != null) {

				if (commonFunction.isDEBUG)
					Log.d(TAG, "Uri:" + uri.toString());
			}

			// Same prefix test and task start as in onResume.
			if (uri != null
					&& uri.toString().startsWith(
							commonFunction.getTwitterOAuthCallBack())) {
				String verifier = uri
						.getQueryParameter(commonFunction.getTwitterIEXTRA_OAUTH_VERIFIER());

				// Creo un Task AUTORIZZAZIONE TWITTER
				AsyncTwitterLogin tLogin = new AsyncTwitterLogin();

				try {
					tLogin.execute(commonFunction.getTwitterIEXTRA_OAUTH_TOKEN(),
							verifier);

				} catch (Exception ex) {
					Log.e(TAG, "Twitter non autorizzato");
					ex.printStackTrace();
					if (commonFunction.getAnalyticsEnabled())
					{
					EasyTracker easyTracker = EasyTracker
							.getInstance(main_tablet_v4.this);

					easyTracker.send(MapBuilder.createException(
							new StandardExceptionParser(main_tablet_v4.this, null)
									.getDescription(Thread.currentThread()
											.getName(), ex),
							false).build());
					}
				}
			}

		}
	}

	/**
	 * Executes actions about Share before send
	 * 
	 * @param intento
	 */
	public void startShare(Intent intento) {

		// Missing string extras come back null; ShareActions.StartShare calls length() on "to", so
		// senders must always include it.
		if (shareactions == null)
			shareactions = new ShareActions();
		boolean useFacebook = intento.getBooleanExtra("useFacebook", false);
		boolean useTwitter = intento.getBooleanExtra("useTwitter", false);
		String to = intento.getStringExtra("to");
		String timeShare = intento.getStringExtra("timeShare");
		// The FileNode travels as a Parcelable extra, so FileNode must implement Parcelable.
		FileNode currentFile = intento.getParcelableExtra("currentItem");
		String obj = intento.getStringExtra("obj");
		String pw = intento.getStringExtra("pw");

		shareactions.StartShare(useFacebook, useTwitter, to, timeShare,
				currentFile, obj, pw);

	}

	/*
	 * FACEBOOK
	 */
	/**
	 * allow a facebook Authentication
	 */
	private void FacebookAuthorize() {
		// Log in
		if (mFacebook == null) {
			// Lazy setup shared with initFacebook and the post methods: a client from the app ID,
			// a runner around it, the saved session restored, and an auth listener registered.
			mFacebook = new Facebook(commonFunction.getFacebookAppID());
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mFacebook = memopalapp.getUserServer().restoreFacebook(mFacebook,
					main_tablet_v4.this);
			FacebookSessionEvents.addAuthListener(new SampleAuthListener());
		}
		// The login result comes back through onActivityResult, which passes it to
		// authorizeCallback.
		mFacebook.authorize(main_tablet_v4.this,
				commonFunction.getFacebookPermissions(), facebookLoginDialog);

	}

	/**
	 * Ensures the Facebook client exists; returns true only if the restored session is valid and
	 * holds a token.
	 */
	public boolean initFacebook() {

		if (memopalapp.isDebug())
			Log.d(TAG, "Prepare Facebook:" + commonFunction.getFacebookAppID());

		if (mFacebook == null) {
			mFacebook = new Facebook(commonFunction.getFacebookAppID());
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mFacebook = memopalapp.getUserServer().restoreFacebook(mFacebook,
					main_tablet_v4.this);
			FacebookSessionEvents.addAuthListener(new SampleAuthListener());
		}
		// Both checks are needed: the posts send getAccessToken(), which must not be null.
		if (mFacebook.isSessionValid() && mFacebook.getAccessToken() != null) {
			if (memopalapp.isDebug())
				Log.d(TAG, "Facebook is logged!");
			return true;

		}

		return false;
	}

	/**
	 * A share waiting for Facebook login; enableFacebook sends it once login reports back.
	 */
	private FileNode new_fb_cnode = null;
	/**
	 * Passed to simpleShareDialog.sendShare together with the deferred node.
	 */
	private boolean new_fb_mandatory = false;

	/**
	 * Check About Facebook
	 * 
	 * @param currentNode
	 * @param mandatory
	 */
	public boolean checkFacebook(FileNode currentNode, boolean mandatory) {

		// Stored before the login check so enableFacebook can finish the share after a login
		// started here.
		new_fb_cnode = currentNode;
		new_fb_mandatory = mandatory;
		// Returns false while login is in progress; the caller should wait for the
		// "facebook_update" broadcast.
		if (!initFacebook()) {
			FacebookAuthorize();
			return false;
		}

		return true;
	}

	/**
	 * Avvia l'autenticazione Twitter
	 */
	public void avviaTwitter(Intent intent) {

		// Starts the first OAuth step; the intent argument is not read.
		AsyncTwitterLogin tLogin = new AsyncTwitterLogin();
		tLogin.execute(commonFunction.getTwitterIEXTRA_AUTH_URL());

	}

	/**
	 * Rebuilds the Twitter client from stored credentials and, on success, attaches the listener
	 * that ends Twitter shares; returns whether a client could be restored.
	 */
	public boolean EnableTwitter() {

		// Replaces the shared static client, dropping any listener attached to the old one.
		twitter = memopalapp.getUserServer().restoreTwitter();
		if (twitter != null) {
			if (memopalapp.isDebug())
				Log.d(TAG, "Twitter is logged!");
			// Marks Twitter as chosen on the shared ShareActions, although StartShare overwrites
			// this at the start of each run.
			shareactions.userTwitter = true;
			// Only the status-update success and error callbacks act; the rest are empty because
			// the class only posts statuses.
			twitter.addListener(new TwitterEvents() {

				@Override
				public void gotUserLists(ResponseList<UserList> arg0) {
				}

				@Override
				public void gotOAuthRequestToken(RequestToken arg0) {
				}

				@Override
				public void gotOAuthAccessToken(AccessToken arg0) {
				}

				@Override
				public void gotOAuth2Token(OAuth2Token arg0) {
				}

				@Override
				public void gotLanguages(ResponseList<HelpResources.Language> arg0) {
				}

				@Override
				public void gotContributors(ResponseList<User> arg0) {
				}

				@Override
				public void gotContributees(ResponseList<User> arg0) {
				}

				// Called after ShareSocial's updateStatus succeeds; it clears the Twitter entry
				// and lets FineCondivisione finish the run.
				@Override
				public void TwitterUpdateStatus(
						twitter4j.Status arg0) {
					
					if (memopalapp.isDebug())
						Log.d(TAG, "Twitter End Success");
					shareactions.pendingShare
							.remove(ShareAction.Twitter.toString());
					shareactions.FineCondivisione();

				}

				// On failure the error flag is set before the completion check, so
				// FineCondivisione suppresses the good-share toast.
				@Override
				public void TwitterError(TwitterException arg0,
						TwitterMethod arg1) {
					if (memopalapp.isDebug())
						Log.d(TAG, "Twitter Error: " + arg1.name()
								+ "\nErrore:" + arg0.getMessage() + ","
								+ arg0.getStatusCode());
					shareactions.twitter_shareError = true;
					Toast.makeText(main_tablet_v4.this,
							"Sorry Twitter share failed", Toast.LENGTH_SHORT)
							.show();
					shareactions.pendingShare
							.remove(ShareAction.Twitter.toString());
					shareactions.FineCondivisione();

				}

				@Override
				public void gotSavedSearches(ResponseList<SavedSearch> arg0) {
				}

				@Override
				public void gotSavedSearch(SavedSearch arg0) {
				}

				@Override
				public void gotRateLimitStatus(
						Map<String, RateLimitStatus> arg0) {
				}

				@Override
				public void gotPlaceTrends(Trends arg0) {
				}

				@Override
				public void gotOEmbed(OEmbed arg0) {
				}

				@Override
				public void gotFriendsList(PagableResponseList<User> arg0) {
				}

				@Override
				public void gotFollowersList(PagableResponseList<User> arg0) {
				}

				@Override
				public void gotClosestTrends(ResponseList<Location> arg0) {
				}

				@Override
				public void gotBlocksList(ResponseList<User> arg0) {
				}

				@Override
				public void gotBlockIDs(IDs arg0) {
				}

				@Override
				public void destroyedUserListMember(UserList paramUserList) {
				}

				@Override
				public void destroyedSavedSearch(SavedSearch paramSavedSearch) {
				}

				@Override
				public void createdUserListMembers(UserList paramUserList) {
				}

				@Override
				public void createdUserListMember(UserList paramUserList) {
				}

				@Override
				public void createdSavedSearch(SavedSearch paramSavedSearch) {
				}
				@Override
				public void updatedProfileBanner() {
				}
				@Override
				public void removedProfileBanner() {
				}
			});
			return true;
		}

		return false;
	}



	/**
	 * Routes activity results: billing gets first chance, and only unhandled results reach
	 * Facebook and the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean enableM = false;
		if (commonFunction.isDEBUG)
			Log.e("TEST", "RITORNO DA ACTIVYT:" + requestCode + ", Result: "
					+ resultCode);

		// Without preparePurchase, mHelper is null and every result counts as unhandled.
		if (mHelper != null)
			enableM = mHelper.handleActivityResult(requestCode, resultCode,
					data);

		// Facebook's authorize flow relies on authorizeCallback to finish login, so the client is
		// created here if it is missing.
		if (!enableM) {
			if (mFacebook == null) {
				mFacebook = new Facebook(commonFunction.getFacebookAppID());
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);
				mFacebook = memopalapp.getUserServer().restoreFacebook(
						mFacebook, main_tablet_v4.this);
				FacebookSessionEvents.addAuthListener(new SampleAuthListener());
			}

			if (mFacebook != null) {
				mFacebook.authorizeCallback(requestCode, resultCode, data);
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Hook for subclasses; this version only logs.
	 */
	public void requestUploadDialog() {
		if (commonFunction.isDEBUG)
			Log.d(TAG, "RequestUploadDialog, needs to be overrided");
	}

	/*
	 * dirty method to initialize a iab method
	 */
	public void preparePurchase(IabHelper.OnIabSetupFinishedListener listener) {
		// Must run before the other three purchase methods, which call mHelper directly; setup
		// completes asynchronously through the listener.
		mHelper = new IabHelper(this, commonFunction.getBillingSecret());
		mHelper.enableDebugLogging(commonFunction.isDEBUG);
		mHelper.startSetup(listener);

	}

	/*
	 * dirty method to query inventory on innr
	 */
	public void purchaseHelperQueryInventory(boolean querySkuDetails,
			List<String> moreSkus,
			IabHelper.QueryInventoryFinishedListener listener) {
		// Valid only after setup has reported success to the preparePurchase listener.
		mHelper.queryInventoryAsync(querySkuDetails, moreSkus, listener);

	}

	/*
	 * dirty method to launch purchase request
	 */
	public void launchPurchaseFlow(String sku, int reqeustCode, IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		// The request code comes back through onActivityResult, where handleActivityResult claims
		// it.
		mHelper.launchPurchaseFlow(this, sku, reqeustCode, listener, extraData);

	}

	/*
	 * dirty method to cosnume an iab operation
	 */
	public void consumePurchaseAsync(Purchase purchase,
			IabHelper.OnConsumeFinishedListener listener) {
		// Consumes a purchase so the same item can be bought again; the result arrives in the
		// listener.
		mHelper.consumeAsync(purchase, listener);

	}

	/**
	 * Posts a file link to the user's Facebook feed outside a ShareActions run; returns false only
	 * when no runner could be set up.
	 */
	public boolean sendtoFacebook(boolean canUseFacebook, String shareThumbnail,
			String shareMessage, String shareUrl, String title) {

		// Creates the client on demand, as ShareSocial does, when posting is allowed and the
		// runner is missing.
		if (canUseFacebook && (mFacebook == null || mAsyncRunner == null)) {
			mFacebook = new Facebook(commonFunction.getFacebookAppID());
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mFacebook = memopalapp.getUserServer().restoreFacebook(mFacebook,
					main_tablet_v4.this);
			FacebookSessionEvents.addAuthListener(new SampleAuthListener());
		}

		// Returns false when canUseFacebook is false and no runner exists yet.
		if (mAsyncRunner == null)
			return false;

		// With canUseFacebook false and an existing runner nothing is posted, yet the method still
		// returns true.
		if (canUseFacebook && mAsyncRunner != null) {

			Bundle params = new Bundle();
			params.putString("access_token", mFacebook.getAccessToken());
			params.putString("picture", shareThumbnail);
			params.putString("message", shareMessage);
			params.putString("name", getString(R.string.fb_message, title,
					getString(R.string.app_name)));
			try {
				params.putString("picture", shareThumbnail);
				params.putString("link", shareUrl);
			} catch (Exception e) {
				e.printStackTrace();
				if (commonFunction.getAnalyticsEnabled())
				{
				EasyTracker easyTracker = EasyTracker
						.getInstance(main_tablet_v4.this);

				easyTracker.send(MapBuilder.createException(
						new StandardExceptionParser(main_tablet_v4.this, null)
								.getDescription(Thread.currentThread()
										.getName(), e),
						false).build());

				}

			}
			params.putString("description", getString(R.string.fb_caption,
					commonFunction.getAppName(), commonFunction.getAppUrl()));
			params.putString("actions", "{\"name\": \"Download from "
					+ commonFunction.getAppName() + "\", \"link\": \""
					+ shareUrl + "\"}");
			// Unlike ShareSocial's post, this one asks for the visibility value "EVERYONE".
			params.putString("privacy", "{\"value\": \"EVERYONE\"}");
			mAsyncRunner.request("me/feed", params, "POST",
					new SampleRequestListener(), null);
		}

		// True means the post was handed to the runner or skipped; the actual outcome arrives
		// later in SampleRequestListener.
		return true;
	}

}
