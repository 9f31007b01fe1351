/*
 * Runs the tablet sharing flow: a file picked for sharing becomes a "request_share" broadcast,
 * which this activity's own receiver hands to ShareActions. ShareActions asks the server for a
 * social link, then posts to Facebook and Twitter, and/or shares the file by email through the
 * server. Outstanding targets are tracked in pendingShare, and the success toast appears only once
 * that list is empty and no error flag is set. Facebook and Twitter clients are built on demand
 * from credentials saved by the application's user server, and Twitter OAuth runs in an AsyncTask
 * whose browser callback returns through onResume or onNewIntent. The receiver lives only between
 * onResume and onPause, and the billing helper must be created by preparePurchase before the other
 * purchase methods are used.
 */
package com.veltaro.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.analytics.tracking.android.EasyTracker;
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
 * The three ActionBar.TabListener callbacks have empty bodies, so tab changes are not acted on by
 * this class.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class main_tablet extends FragmentActivity implements ActionBar.TabListener {
	protected static final String TAG = "main_tablet";
	protected veltaroApp memopalapp;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Static, so the client is shared by every instance of this activity and is still there when
	 * the OAuth callback reaches a different instance than the one that started login.
	 */
	private static AsyncTwitter twitter;
	/**
	 * Set by TwittergetAuthRequestToken and read later by TwittergetVerifier; the access-token
	 * exchange needs this exact request token, so the two steps must run in that order.
	 */
	private static RequestToken twitter_requestToken;
	/**
	 * Stays null until preparePurchase runs; onActivityResult checks for null, but the purchase
	 * wrapper methods do not.
	 */
	private IabHelper mHelper;

	/**
	 * Receives the outcome of the Facebook login dialog started by FacebookAuthorize.
	 */
	private LoginDialogListener facebookLoginDialog = new LoginDialogListener();
	/**
	 * Rebuilt by startShare if it is ever null, since both the share flow and the Twitter listener
	 * dereference it.
	 */
	protected ShareActions shareactions = new ShareActions();
	protected boolean needToShareAfterUpload=false;
	protected boolean showDetailFile=false;//Serve per evitare di aprire più vote il dettaglio del file


	/**
	 * Holds the state of one share session: which networks were chosen, the file, the message, the
	 * built social link and the set of targets still pending. StartShare resets it at the start of
	 * every session.
	 */
	private final class ShareActions {
		private boolean userFacebook;
		private boolean userTwitter;
		private FileNode currentItem;
		private String subject;
		/**
		 * These three error flags are read together by FineCondivisione; any one set to true
		 * suppresses the success toast.
		 */
		private boolean facebook_shareError;
		private boolean twitter_shareError;
		private boolean server_shareError;

		/**
		 * Filled by ShareSocial from the server's share_code. It is cleared before each server
		 * reply is parsed, so a stale link is never reused.
		 */
		private String shareFileUrl = "";
		/**
		 * Holds ShareAction names as strings. Each target is added just before its request is sent
		 * and removed when it completes; remove drops a single occurrence.
		 */
		ArrayList<String> pendingShare = new ArrayList<String>();


		/**
		 * Usa la lista delle condivisioni in coda per dare un singolo risultato
		 * connessa all'azione r
		 */
		@SuppressLint("NewApi")
		private void FineCondivisione() {
			// Se non ci sono azioni in coda procedo a vedere se sono avvenute
			// tutte le condivisioni
			if (pendingShare.size() == 0) {
				// This block runs only once every added target has been removed, and it checks the
				// error flags set meanwhile.
				if (memopalapp.isDebug())
					Log.d(TAG, "Share Status: \nServer:\t" + server_shareError
							+ "\nFacebook:\t" + facebook_shareError
							+ "\nTwitter:\t" + twitter_shareError);
				// Se non ci sono stati errori allora si mostra il messaggio di
				// successo
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (!facebook_shareError && !server_shareError
								&& !twitter_shareError) {
							if (memopalapp.isDebug())
								Log.d(TAG, "Good Share!");
							Toast.makeText(main_tablet.this,
									getString(R.string.share_good),
									Toast.LENGTH_SHORT).show();
						}
						// The result code is set whether or not an error occurred; only the toast
						// depends on the flags.
						setResult(9000);

						if (memopalapp.isDebug())
							Log.d(TAG, "Close ShareTablet!");
					}
				});
			}
			// When targets remain, the method only logs and waits for a later callback to call it
			// again.
			if (pendingShare.size() > 0)
				if (memopalapp.isDebug())
					Log.v(TAG, "Ci sono ancora share da completare!");
		}

		/**
		 * Parses the server reply to the social-link request, turns share_code into a public link
		 * and thumbnail, then sends the Facebook and Twitter posts the session asked for.
		 */
		private void ShareSocial(String response) {
			// Strips the wrapper. Example: {"api":{"error_code":"0","share_code":"abc"}} first
			// loses {"api":, and substring then drops the last brace, leaving
			// {"error_code":"0","share_code":"abc"}. Every occurrence of the prefix is removed,
			// not just the first.
			response = response.replace("{\"api\":", "");
			String jsonstring = response.substring(0, response.length() - 1);
			if (memopalapp.isDebug())
				Log.d(TAG, "Share Result:" + jsonstring);
			String sub = subject;
			JSONObject responseJS;
			boolean responseE = false;
			String shareThumb = "";
			try {
				responseJS = new JSONObject(jsonstring);
				if (commonFunction.isDEBUG)
					Log.d(TAG, responseJS.toString());

				// Failure is assumed until error_code is exactly "0", so a reply with no
				// error_code counts as an error.
				responseE = true;// si ipotizza sia sempre vero...
				if (responseJS.has("error_code"))
					if (responseJS.getString("error_code").equals("0"))
						responseE = false;

				// An empty share_code marks the reply as failed. A missing one leaves shareFileUrl
				// as the empty string the caller set.
				if (responseJS.has("share_code")) {
					shareFileUrl = responseJS.getString("share_code");
					if (shareFileUrl.length() == 0)
						responseE = true;
					else {
						shareThumb = commonFunction
								.getSocialThumb(shareFileUrl);
						shareFileUrl = commonFunction
								.buildSocialShareUrl(shareFileUrl);
					}
				}
				// On failure the social entries are removed and the method returns without calling
				// FineCondivisione, so any Server entry from the same session stays pending.
				if (responseE) {
					pendingShare.remove(ShareAction.Twitter.toString());
					pendingShare.remove(ShareAction.Facebook.toString());
					Toast.makeText(main_tablet.this,
							getString(R.string.share_bad), Toast.LENGTH_LONG)
							.show();
					return;
				}
			} catch (JSONException e) {
				pendingShare.remove(ShareAction.Twitter.toString());
				pendingShare.remove(ShareAction.Facebook.toString());
				e.printStackTrace();
				if (commonFunction.getAnalyticsEnabled()) {
					EasyTracker easyTracker = EasyTracker
							.getInstance(main_tablet.this);
					easyTracker.send(MapBuilder
							.createException(
									new StandardExceptionParser(
											main_tablet.this, null)
											.getDescription(
													Thread.currentThread()
															.getName(), e),
									false).build());
				}
				Toast.makeText(main_tablet.this,
						getString(R.string.share_bad), Toast.LENGTH_LONG)
						.show();
				return;
			}

			if (memopalapp.isDebug())
				Log.d(TAG, "Socialshare Pronto:[" + shareFileUrl + "]: FB["
						+ userFacebook + "], TWI[" + userTwitter + "], To:[NULL]");

			// Condividi su facebook
			if (userFacebook)
				if (mFacebook == null || mAsyncRunner == null) {

					mFacebook = new Facebook(commonFunction.getFacebookAppID());
					mAsyncRunner = new AsyncFacebookRunner(mFacebook);

					mFacebook = memopalapp.getUserServer().restoreFacebook(
							mFacebook, main_tablet.this);
					FacebookSessionEvents
							.addAuthListener(new SampleAuthListener());
				}

			// The Facebook entry is added before the asynchronous POST, so FineCondivisione cannot
			// report completion while the post is in flight.
			if (userFacebook && mAsyncRunner != null) {
				pendingShare.add(ShareAction.Facebook.toString());
				Bundle params = new Bundle();
				params.putString("access_token", mFacebook.getAccessToken());
				params.putString("picture", shareThumb);
				params.putString("message", sub);
				params.putString("name", getString(R.string.fb_message,
						currentItem.getName(), getString(R.string.app_name)));
				try {
					params.putString("picture", shareThumb);
					params.putString("link", shareFileUrl);
				} catch (Exception e) {
					e.printStackTrace();
					if (commonFunction.getAnalyticsEnabled()) {
						EasyTracker easyTracker = EasyTracker
								.getInstance(main_tablet.this);
						easyTracker.send(MapBuilder
								.createException(
										new StandardExceptionParser(
												main_tablet.this, null)
												.getDescription(
														Thread.currentThread()
																.getName(), e),
										false).build());
					}
				}

				params.putString(
						"description",
						getString(R.string.fb_caption,
								commonFunction.getAppName(),
								commonFunction.getAppUrl()));

				// User's name opens the username of the poster in Facebook.
				// Caption is just under the link and smaller font.
				// Description is just under the caption
				params.putString(
						"actions",
						"{\"name\": \"Download from "
								+ commonFunction.getAppName()
								+ "\", \"link\": \"" + shareFileUrl + "\"}");

				// Sends the feed post asynchronously; the reply is handled by
				// SampleRequestListener.
				mAsyncRunner.request("me/feed", params, "POST",
						new SampleRequestListener(), null);
			}

			// restoreTwitter can return null (EnableTwitter treats null as not signed in), in
			// which case the Twitter step below is skipped.
			if (userTwitter && (twitter == null)) {
				if (memopalapp.isDebug())
					Log.d(TAG, "Twitter nullo");
				twitter = memopalapp.getUserServer().restoreTwitter();
			}

			if (userTwitter && twitter != null) {
				// The Twitter entry is removed by the TwitterEvents listener that EnableTwitter
				// attaches, in either its success or its error callback.
				pendingShare.add(ShareAction.Twitter.toString());
				
				String shareTweet = getString(R.string.twi_message, shareFileUrl,
						commonFunction.getAppName());
				if (memopalapp.isDebug())
					Log.d(TAG, "Invio Tweet:" + shareTweet);
				try {
					// Without stored credentials the tweet is not sent. The saved credentials are
					// blanked so the next attempt goes through authorization again.
					if (memopalapp.getUserServer().hasTwitterCredentials()) {
						twitter.updateStatus(shareTweet);
					} else {
						// in caso non sia possibile fare lo share azzero twitter
						// per riautorizzare
						Log.e(TAG,
								"Errore twitter non ancora autorizzato...");
						memopalapp.getUserServer().saveTwitter("", "");
						Toast.makeText(main_tablet.this, R.string.twi_fail,
								Toast.LENGTH_LONG).show();
					}					

				} catch (IllegalStateException ex) {
					ex.printStackTrace();
					Log.e(TAG,
							"Impossibile inviare su twitter...errore di autenticazione");
					// in caso non sia possibile fare lo share azzero twitter
					// per riautorizzare
					memopalapp.getUserServer().saveTwitter("", "");
					if (commonFunction.getAnalyticsEnabled()) {
						EasyTracker easyTracker = EasyTracker
								.getInstance(main_tablet.this);
						easyTracker.send(MapBuilder
								.createException(
										new StandardExceptionParser(
												main_tablet.this, null)
												.getDescription(
														"ECCEZIONECONTROLLATA2 "
																+ Thread.currentThread()
																		.getName(),
														ex), false).build());
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG,
							"Impossibile inviare su twitter...errore di autenticazione");
					// in caso non sia possibile fare lo share azzero twitter
					// per riautorizzare
					memopalapp.getUserServer().saveTwitter("", "");
					if (commonFunction.getAnalyticsEnabled()) {
						EasyTracker easyTracker = EasyTracker
								.getInstance(main_tablet.this);
						easyTracker.send(MapBuilder
								.createException(
										new StandardExceptionParser(
												main_tablet.this, null)
												.getDescription(
														"ECCEZIONECONTROLLATA3 "
																+ Thread.currentThread()
																		.getName(),
														ex), false).build());
					}
				}				
				if (memopalapp.isDebug())
					Log.d(TAG, "Tweet Inviato:" + shareTweet);
			}
		}

		/**
		 * Avvia l'azione di condivisione
		 * 
		 * @param useFacebook
		 * @param useTwitter
		 * @param to
		 * @param timeShare
		 * @param fileNode
		 * @param obj
		 * @param pw
		 */
		@SuppressLint("NewApi")
		public void StartShare(final boolean useFacebook,
				final boolean useTwitter, final String to,
				final String timeShare, FileNode fileNode, String obj,
				String pw) {

			// oggetti che devono essere controllati prima di
			// fare il messaggio di riuscita
			twitter_shareError = false;
			// All error flags and the pending list are reset, so results from an earlier session
			// cannot affect this one.
			facebook_shareError = false;
			server_shareError = false;
			pendingShare.clear();

			userFacebook = useFacebook;
			userTwitter = useTwitter;
			currentItem = fileNode;
			subject = obj;

			// The arguments are copied into fields because ShareSocial reads them later, when the
			// server reply arrives.
			if (memopalapp.isDebug())
				Log.d(TAG, "Richiesto share: FB[" + useFacebook + "], TWI["
						+ useTwitter + "], To:[" + to + "]");

			// verifico se c'\u00e8 qualcosa da condividere
			// in caso negativo blocco il procedimento... cos\u00ec non lascio
			// innesti failure inutili
			if (!useFacebook && !useTwitter && to.length() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(main_tablet.this,
								getString(R.string.share_bad),
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {

				// One requestmanager serves both the social-link request and the server share, and
				// its single listener tells the two replies apart.
				final requestmanager rm = new requestmanager(memopalapp,
						memopalapp);
				rm.setonEndReading(new EndReadingListener() {

					@Override
					public void onEndReading(responseData result) {
						if (commonFunction.isDEBUG)
							Log.d(TAG, "evento di ricezione dati:"
									+ result.RequestData());
						if (commonFunction.isDEBUG)
							Log.d(TAG, "evento di ricezione nome:"
									+ result.RequestName());

						// The social-link reply is matched by request name; any other reply is
						// treated as the result of the server share.
						if (result.RequestName().equals(
								Comandi.getSocialShareUrl.toString())) {// getSocialShareUrl
							if (commonFunction.isDEBUG)
								Log.d(TAG, "Ricevo Social Share Url!");
							shareFileUrl = "";
							ShareSocial(result.RequestData());
						} else if (result.RequestData().toLowerCase()
								.equals("resp=1")) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (memopalapp.isDebug())
										Log.w(TAG, "File condiviso con successo");
									pendingShare
											.remove(ShareAction.Server.toString());
									FineCondivisione();
								}
							});
						} else {

							// The error path sets the flag and shows a toast but leaves the Server
							// entry in pendingShare.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (memopalapp.isDebug())
										Log.e(TAG, "File condiviso ERRORE");
									server_shareError = true;
									Toast.makeText(main_tablet.this,
											getString(R.string.share_bad),
											Toast.LENGTH_SHORT).show();
								}
							});
						}

					}
				});

				// condivido su facebook/twitter se richiesto
				if (userFacebook || userTwitter) {
					// Builds the server path from the file's SV and real path with doubled slashes
					// collapsed. Example: "PC1" and "/docs/a.txt" give "PC1//docs/a.txt", which
					// becomes "PC1/docs/a.txt".
					rm.getSocialShareUrl(
							"",
							(currentItem.getSV() + "/" + currentItem
									.getRealPath()).replace("//", "/"));
				}

				// condivido sul server se richiesto
				if (to.length() <= 0) {
					if (!userFacebook && !userTwitter) {
						Toast.makeText(main_tablet.this,
								"Nulla da condividere, fai una scelta!",
								Toast.LENGTH_SHORT).show();
					}				
				} else {
					Toast.makeText(main_tablet.this,
							getString(R.string.share_wait), Toast.LENGTH_SHORT)
							.show();
					if (to.length() > 0) {
						pendingShare.add(ShareAction.Server.toString());
						if (commonFunction.isDEBUG) {
							Log.e("SHARE", "SHARE shareURL:"
									+ currentItem.getShareUrl());
							Log.e("SHARE",
									"SHARE shareSV:" + currentItem.getSV());
							Log.e("SHARE",
									"SHARE getRealPath:"
											+ currentItem.getRealPath());
							Log.e("SHARE", "SHARE getUrl:"
									+ currentItem.getUrl());
						}

						// This path keeps the "/My Computers/" prefix and does not collapse
						// slashes. Example: SV "PC1" with real path "docs/a.txt" gives "/My
						// Computers/PC1/docs/a.txt".
						String filePath = "/My Computers/"
								+ currentItem.getSV() + "/"
								+ currentItem.getRealPath();

						// Only the package name checked here uses shareFile, which carries
						// recipients, expiry, subject and password. Every other package calls
						// shareFileNew with just the user token and path.
						if (memopalapp.getPackageName().equals(
								"com.netdisk.tablet")) {
							rm.shareFile(to, timeShare,
									currentItem.getShareUrl(),
									currentItem.getSV(),
									currentItem.getRealPath(), obj, pw);
						} else {
							rm.shareFileNew(memopalapp.getUserToken(),
									filePath, false);
						}
					}
				}
			}
		}

	}

	/**
	 * These names, via toString, are the keys stored in pendingShare.
	 */
	private enum ShareAction {
		Facebook, Server, Twitter
	}

	/**
	 * Routes this activity's own broadcasts by action string. It only receives while registered,
	 * between onResume and onPause.
	 */
	private BroadcastReceiver fbBroad = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (memopalapp.isDebug())
				Log.d(TAG, "Ricevo Azione di broadcast...:" + intent.getAction());
			if (intent.getAction().equals("prepare_facebook")) {
				initFacebook();
			} else if (intent.getAction().equals("request_facebook_login")) {
				FacebookAuthorize();
			} else if (intent.getAction().equals("request_share")) {
				startShare(intent);
			} else if (intent.getAction().equals("share_twitter")) {
				avviaTwitter(intent);
			} else if (intent.getAction().equals("facebook_update")) {
				// A missing "enable" extra is read as false.
				enableFacebook(intent.hasExtra("enable") 
						? intent.getBooleanExtra("enable", false) : false);
			} else if (intent.getAction().equals("twitter_update")) {
				enableTwitter(intent.hasExtra("enable") 
						? intent.getBooleanExtra("enable", false) : false);
			} else if (intent.getAction().equals("close_app")) {
				if (commonFunction.isDEBUG)
					Log.d(TAG, "dovrei chiudere l'app");
				// Sends the user to the home screen; the activity itself is not finished.
				Intent ib = new Intent(Intent.ACTION_MAIN);
				ib.addCategory(Intent.CATEGORY_HOME);
				startActivity(ib);
			} else if (intent.getAction().equals("select_detail")) {
				// These two flags only record whether a file detail is open, for code that reads
				// showDetailFile.
				showDetailFile=true;
			} else if (intent.getAction().equals("hide_detail")) {
				showDetailFile=false;
			}			 
		}
	};

	/**
	 * Set only when an open share dialog is told to enable or disable the network.
	 */
	private boolean canUseFacebook;
	private boolean canUseTwitter;

	/**
	 * Passes a Facebook login result to whichever share dialog is open. The "dialog" tag
	 * (share_tablet) is checked before "dialog_share" (simpleShareDialog), and the first match
	 * returns.
	 */
	private void enableFacebook(boolean value) {
		if (commonFunction.isDEBUG)
			Log.d(TAG, "Tento di avviare le connessioni Facebook");
		Fragment titleFrag = getFragmentManager().findFragmentByTag("dialog");
		if (titleFrag != null) {
			if (commonFunction.isDEBUG)
				Log.d(TAG,
						"Share Fragment Presente:" + titleFrag.getClass().toString());
			// se c'è uno share in corso allora faccio ripartire la condivisione
			if (titleFrag instanceof share_tablet) {
				if (commonFunction.isDEBUG)
					Log.d(TAG, "Share Fragment Presente: istanza corretta!");
				share_tablet titleFrag1 = (share_tablet) titleFrag;
				titleFrag1.enableFacebook(value);
				canUseFacebook = value;
				return;
			}
		}

		Fragment titleFragSimple = getFragmentManager().findFragmentByTag(
				"dialog_share");
		if (titleFragSimple != null) {
			if (commonFunction.isDEBUG)
				Log.d(TAG,
						"Share Fragment Presente:" + titleFragSimple.getClass().toString());
			// se c'è uno share in corso allora faccio ripartire la condivisione
			if (titleFragSimple instanceof simpleShareDialog) {
				if (commonFunction.isDEBUG)
					Log.d(TAG, "Share Fragment Presente: istanza corretta!");
				simpleShareDialog titleFrag1 = (simpleShareDialog) titleFragSimple;
				titleFrag1.resumeShareFacebook(value);
				canUseFacebook = value;
				return;
			}
		}

		// If neither dialog is open, the share remembered by checkFacebook is sent again, whatever
		// value is.
		if (new_fb_cnode != null) {
			simpleShareDialog.sendShare(new_fb_cnode, this,
					(veltaroApp) this.getApplication(), new_fb_mandatory, 0);
		}

	}

	/**
	 * Unlike enableFacebook, only the share_tablet dialog is looked for, with no fallback when it
	 * is absent.
	 */
	private void enableTwitter(boolean value) {
		if (commonFunction.isDEBUG)
			Log.d(TAG, "Tento di avviare le connessioni Twitter");
		Fragment titleFrag = getFragmentManager().findFragmentByTag("dialog");
		if (titleFrag != null) {
			if (commonFunction.isDEBUG)
				Log.d(TAG, "Tento di avviare le connessioni Facebook");
			// se c'è uno share in corso allora faccio ripartire la condivisione
			if (titleFrag instanceof share_tablet) {
				if (commonFunction.isDEBUG)
					Log.d(TAG, "Share Fragment Presente: istanza corretta!");
				share_tablet titleFrag1 = (share_tablet) titleFrag;
				titleFrag1.enableTwitter(value);
				canUseTwitter = value;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen is applied before any content, according to the app setting.
		if (commonFunction.getHideStatusBar()) {
			utilities.setFullscreen(this, true);
		}
		canUseFacebook = false;
		canUseTwitter = false;
		if (savedInstanceState != null) {
			savedInstanceState.getInt("theme", -1);
		}
		// memopalapp must be assigned here, since onResume and every share path dereference it.
		memopalapp = (veltaroApp) this.getApplication();
		if (memopalapp.isDebug())
			Log.d(TAG, "MAINTABLET_LIB-INITED!");
	}

	/**
	 * Persists between calls, so an intent without the upload extras re-shares the last node
	 * built.
	 */
	private FileNode currentNode = null;

	/**
	 * Builds a FileNode from the upload extras when "fromupload" is true, then opens the share
	 * dialog or, for other packages, the email share.
	 */
	public void ShowUploadShareDialogMain(Intent fromUploadToShare) {
		if (fromUploadToShare.hasExtra("fromupload")) {
			if (fromUploadToShare.getBooleanExtra("fromupload", false)) {

				// dati essenziali
				String pc = "";
				String path = "";
				String name = "";
				String url = "";
				int length = 0;

				final veltaroApp appa = (veltaroApp) this.getApplication();
				String[] credenziali = appa.getUserServer().getLogin();
				String token = appa.getUserServer().getAuthorization();

				// Recupero dati per la condivisione
				if (fromUploadToShare.hasExtra("pc"))
					pc = fromUploadToShare.getStringExtra("pc");
				if (fromUploadToShare.hasExtra("path"))
					path = fromUploadToShare.getStringExtra("path");
				if (fromUploadToShare.hasExtra("name"))
					name = fromUploadToShare.getStringExtra("name");
				if (fromUploadToShare.hasExtra("fileUrl"))
					url = fromUploadToShare.getStringExtra("fileUrl");
				if (fromUploadToShare.hasExtra("length"))
					length = fromUploadToShare.getIntExtra("length", 0);
				if (commonFunction.isDEBUG)
					Log.d(TAG, "ho file:\n" + "PC: " + pc + "\n" + "path: "
							+ path + "\n" + "name: " + name + "\n" + "url: "
							+ url + "\n" + "len: " + length + "\n");

				// Builds the share-relative path. Example: path "/docs" and name "a.txt" give
				// "/docs/a.txt", then "docs/a.txt" once the leading slash is dropped. The string
				// always contains at least "/", so charAt(0) has a character to read.
				String shareFilePath = (path + "/" + name).replace("//", "/");
				if (shareFilePath.charAt(0) == '/')
					shareFilePath = shareFilePath.substring(1);

				currentNode = new FileNode();
				currentNode.setName(name);
				currentNode.setDatefromDate(new Date());
				currentNode.setSize(String.valueOf(length));
				currentNode.setRealPath(shareFilePath);

				// This string includes the computer name and is used only for the thumbnail, while
				// the node's SV is set to the computer name alone. Example: "PC1", "/docs",
				// "a.txt" give "PC1/docs/a.txt".
				String sv = String.valueOf(pc) + "/" + path + "/" + name;
				sv = sv.replace("//", "/");
				if (sv.charAt(0) == '/')
					sv = sv.substring(1);
				currentNode.setSV(pc);
				// Requests a 256-size WebDAV thumbnail using the stored login pair and
				// authorization token.
				String _thumb = commonFunction.getWebDavThumb(
						credenziali[0], credenziali[1], token, sv, "256");
				currentNode.setThumb(_thumb);

				

				if (commonFunction.isDEBUG) {
					Log.e("SHARE",
							"main SHARE shareURL:"
									+ currentNode.getShareUrl());
					Log.e("SHARE",
							"main SHARE shareSV:" + currentNode.getSV());
					Log.e("SHARE",
							"main SHARE getRealPath:"
									+ currentNode.getRealPath());
					Log.e("SHARE", "main SHARE getUrl:" + currentNode.getUrl());
				}
			}
		}
		if (currentNode != null) {
			// Genera dialog condivisione
			if (commonFunction.isDEBUG)
				Log.e(TAG, "Pacchetto corrente:" + memopalapp.getPackageName());
			if (memopalapp.getPackageName().equals("com.netdisk.tablet")) {

				if (commonFunction.isDEBUG)
					Log.e(TAG, "Ricevo upload da share...");

				Fragment test = getFragmentManager().findFragmentByTag("dialog");
				// A share_tablet already shown under the "dialog" tag is left alone, so a second
				// dialog is not stacked on it.
				if (test != null && test instanceof share_tablet) {
					if (commonFunction.isDEBUG)
						Log.e(TAG, "Il frammento share ï¿½ giï¿½ aperto");
				} else {
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					share_tablet myshare = share_tablet
							.newInstance(currentNode);
					// The dialog's result goes to this activity's StartShare, which turns it into
					// a broadcast that fbBroad routes back to ShareActions.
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
			} else {
				if (commonFunction.isDEBUG)
					Log.e(TAG, "Ricevo upload da share[modo NON ttnet]...");
				// Other packages skip the dialog and go straight to the email share helper.
				utilities.requestShareByEmail(currentNode, main_tablet.this,
						(veltaroApp) main_tablet.this.getApplication(), true);
			}
		}
	}

	/**
	 * Metodo per la gestione della condivisione
	 * 
	 * @param useFacebook
	 * @param useTwitter
	 * @param to
	 * @param timeShare
	 * @param currentItem
	 * @param obj
	 * @param pw
	 */

	public void StartShare(boolean useFacebook, boolean useTwitter,
			String to, String timeShare, FileNode currentItem, String obj,
			String pw) {
		if (memopalapp.isDebug() && commonFunction.isDEBUG)
			Log.d(TAG, "Ricevo Share Action..");

		
		//se c'è la/e mail la salvo
		if (to.length() > 0) {
			veltaroApp app=(veltaroApp)this.getApplication();
			ContentValues values = new ContentValues();
			values.put(app.getEmailProvider().getTitle(), to);
			this.getContentResolver().insert(
					app.getEmailProvider().getCONTENT_URI(), values);
		}
		
		// setPackage keeps the broadcast inside this app. Because fbBroad is registered only while
		// resumed, a request sent while paused is not handled.
		Intent iShare = new Intent("request_share");
		iShare.setPackage(getPackageName());

		iShare.putExtra("useFacebook", useFacebook);
		iShare.putExtra("useTwitter", useTwitter);
		iShare.putExtra("to", to);
		iShare.putExtra("timeShare", timeShare);
		// startShare reads this extra with getParcelableExtra, so FileNode must be Parcelable for
		// the node to arrive.
		iShare.putExtra("currentItem", currentItem);
		iShare.putExtra("obj", obj);
		iShare.putExtra("pw", pw);

		if (memopalapp.isDebug() && commonFunction.isDEBUG)
			Log.d(TAG, "Invio Share Action..");

		sendBroadcast(iShare);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// evento di ricezione dati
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(fbBroad, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(fbBroad, filter);

		// Each resume is reported to analytics as a view of the main screen.
		if (commonFunction.getAnalyticsEnabled()) {
			Tracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.set("&cd", "Main Screen");

			// send view
			easyTracker.send(MapBuilder.createAppView().build());
		}
		if (memopalapp.isDebug())
			Log.d(TAG, "MAINTABLET_LIB-RESUMED!");


		if (commonFunction.isDEBUG)
			Log.d(TAG,
					"TABLET Sono la main_tablet...qualcuno mi ha richiesto...");
		Intent intent = getIntent();// se ci sono richieste particolari vengono
									// mandate all'intent...
		if (intent != null) {
			if (intent.getAction() != null)
				if (commonFunction.isDEBUG)
					Log.d(TAG, "Azione Intent: " + intent.getAction());
			Uri uri = intent.getData();
			if (uri != null)
				if (commonFunction.isDEBUG)
					Log.d(TAG, "Uri:" + uri.toString());

			// Handles the Twitter OAuth redirect when it is the launching intent; onNewIntent
			// handles it when the activity is already running.
			if (uri != null
					&& uri.toString().startsWith(
							commonFunction.getTwitterOAuthCallBack())) {
				// ritorno da twitter
				String verifier = uri
						.getQueryParameter(commonFunction
								.getTwitterIEXTRA_OAUTH_VERIFIER());

				try {
					// Runs the verifier exchange off the main thread, with the OAUTH_TOKEN command
					// selecting TwittergetVerifier.
					new AsyncTwitterLogin().execute(new String[] {
							commonFunction.getTwitterIEXTRA_OAUTH_TOKEN(),
							verifier });
				} catch (Exception e) {
					Log.e(TAG, "Twitter non autorizzato");
					e.printStackTrace();
					if (commonFunction.getAnalyticsEnabled()) {
						Tracker easyTracker = EasyTracker.getInstance(this);
						easyTracker
								.send(MapBuilder
										.createException(
												new StandardExceptionParser(
														this, null)
														.getDescription(
																Thread.currentThread()
																		.getName(),
																e), false)
										.build());
					}
				}
			}

		}
	}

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
			// Stop the analytics tracking
			EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// toglo la registrazione del broadcast
		try {
			// Pairs with the registration in onResume. Failure, for instance when the receiver was
			// never registered, is only reported to analytics.
			unregisterReceiver(fbBroad);
		} catch (Exception e) {
			if (commonFunction.getAnalyticsEnabled()) {
				Tracker easyTracker = EasyTracker.getInstance(this);
				easyTracker.send(MapBuilder
						.createException(
								new StandardExceptionParser(this, null)
										.getDescription(Thread.currentThread()
												.getName(), e), false).build());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (commonFunction.isDEBUG)
			Log.d(TAG,
					"TABLET Sono la onNewIntent...qualcuno mi ha richiesto...");

		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null)
				if (commonFunction.isDEBUG)
					Log.d(TAG, "Uri:" + uri.toString());

			// Same callback handling as onResume, for a redirect delivered to the existing
			// activity.
			if (uri != null
					&& uri.toString().startsWith(
							commonFunction.getTwitterOAuthCallBack())) {
				// ritorno da twitter
				String verifier = uri
						.getQueryParameter(commonFunction
								.getTwitterIEXTRA_OAUTH_VERIFIER());

				try {
					new AsyncTwitterLogin().execute(new String[] {
							commonFunction.getTwitterIEXTRA_OAUTH_TOKEN(),
							verifier });
				} catch (Exception e) {
					Log.e(TAG, "Twitter non autorizzato");
					e.printStackTrace();
					if (commonFunction.getAnalyticsEnabled()) {
						Tracker easyTracker = EasyTracker.getInstance(this);
						easyTracker
								.send(MapBuilder
										.createException(
												new StandardExceptionParser(
														this, null)
														.getDescription(
																Thread.currentThread()
																		.getName(),
																e), false)
										.build());
					}
				}

			}

		}
	}

	/**
	 * Unpacks the seven extras written by the activity's StartShare and starts the share session.
	 * Absent booleans default to false.
	 */
	@SuppressLint("NewApi")
	public void startShare(Intent intento) {
		if (shareactions == null)
			shareactions = new ShareActions();
		boolean useFacebook = intento.getBooleanExtra("useFacebook", false);
		boolean useTwitter = intento.getBooleanExtra("useTwitter", false);
		String to = intento.getStringExtra("to");
		String timeShare = intento.getStringExtra("timeShare");
		FileNode _currentFile = intento.getParcelableExtra("currentItem");
		String obj = intento.getStringExtra("obj");
		String pw = intento.getStringExtra("pw");

		shareactions.StartShare(useFacebook, useTwitter, to, timeShare,
				_currentFile, obj, pw);
	}

	/**
	 * Metodo per autorizzare facebook con l'account
	 */
	private void FacebookAuthorize() {
		// Builds and restores the client when missing, then opens the login flow. Its result
		// returns through onActivityResult and facebookLoginDialog.
		if (mFacebook == null) {
			mFacebook = new Facebook(commonFunction.getFacebookAppID());
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mFacebook = memopalapp.getUserServer().restoreFacebook(mFacebook,
					main_tablet.this);
			FacebookSessionEvents.addAuthListener(new SampleAuthListener());

		}
		mFacebook.authorize(this, commonFunction.getFacebookPermissions(),
				facebookLoginDialog);

	}

	/**
	 * Prepara l'accesso a facebook se possibile tramite le informazioni salvate
	 * 
	 * @return true se l'accesso è attivo, false altrimenti...
	 */
	public boolean initFacebook() {
		// Returns true only when the restored session is valid and has an access token; otherwise
		// the caller must authorize.
		boolean islogged = false;
		if (memopalapp.isDebug())
			Log.d(TAG, "Prepare Facebook:" + commonFunction.getFacebookAppID());
		if (mFacebook == null) {
			mFacebook = new Facebook(commonFunction.getFacebookAppID());
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mFacebook = memopalapp.getUserServer().restoreFacebook(mFacebook,
					main_tablet.this);
			FacebookSessionEvents.addAuthListener(new SampleAuthListener());

		}

		if (mFacebook.isSessionValid() && mFacebook.getAccessToken() != null) {
			if (memopalapp.isDebug())
				Log.d(TAG, "Facebook is logged!");
			islogged = true;
		}
		return islogged;
	}

	/**
	 * Remembered by checkFacebook so enableFacebook can send the share once login finishes.
	 */
	private FileNode new_fb_cnode = null;
	private boolean new_fb_mandatory = false;

	/**
	 * Metodo per richiedere l'autorizzazione in facebook allo share
	 * 
	 * @param current_node
	 * @param mandatory
	 * @return
	 */
	public boolean checkFacebook(FileNode current_node, boolean mandatory) {
		// Returns true when Facebook is usable now. Otherwise it starts authorization and returns
		// false, and the share resumes on the facebook_update broadcast.
		new_fb_cnode = current_node;
		new_fb_mandatory = mandatory;
		boolean isLogged = true;

		if (!initFacebook()) {
			isLogged = false;
			FacebookAuthorize();
		}

		return isLogged;
	}

	/**
	 * Connects login results to the share flow: success saves the session and both outcomes
	 * broadcast facebook_update, which fbBroad passes to enableFacebook.
	 */
	public class SampleAuthListener implements FacebookSessionEvents.AuthListener {
		@Override
		public void onAuthSucceed() {
			if (commonFunction.isDEBUG)
				Log.d(TAG, "Autorizzazione Facebook TRUE");
			memopalapp.getUserServer().saveFacebook(mFacebook, main_tablet.this);

			Intent sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", true);
			sendBroadcast(sendIntent);
			if (commonFunction.isDEBUG)
				Log.d(TAG, "Intent Attiva Facebook inviato");

		}

		@Override
		public void onAuthFail(String error) {
			if (commonFunction.isDEBUG)
				Log.d(TAG, "Autorizzazione Facebook false");
			Intent sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", false);
			sendBroadcast(sendIntent);

		}
	}

	/**
	 * Forwards the login dialog's outcome to FacebookSessionEvents; the error and cancel cases
	 * pass a message describing why.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			FacebookSessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			FacebookSessionEvents.onLoginError(error.getMessage());
			Intent sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", false);
		}

		public void onError(DialogError error) {
			FacebookSessionEvents.onLoginError(error.getMessage());
			Intent sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", false);
		}

		public void onCancel() {
			FacebookSessionEvents.onLoginError("Action Canceled");
			Intent sendIntent = new Intent("facebook_update");
			sendIntent.putExtra("enable", false);
		}
	}

	/**
	 * Starts the first OAuth step: get a request token and open the authorization page.
	 */
	public void avviaTwitter(Intent intent) {
		AsyncTwitterLogin getRequest1 = new AsyncTwitterLogin();
		getRequest1.execute(new String[] { commonFunction
				.getTwitterIEXTRA_AUTH_URL() });
	}

	/**
	 * Runs the Twitter network calls in the background and picks the step from the first
	 * parameter.
	 */
	private final class AsyncTwitterLogin extends AsyncTask<String, Void, String> {

		/**
		 * Generate twittwer auth url
		 */
		private void TwittergetAuthRequestToken() {
			// A new client is always built here, replacing the static one, so the request token
			// and the client belong together.
			if (memopalapp.isDebug())
				Log.d(TAG,
						"Twitter need Login: ->" + commonFunction.getTwitterOAuthCallBack());

			ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
			configurationBuilder.setOAuthConsumerKey(commonFunction
					.getTwitterConsumerKey());
			configurationBuilder.setOAuthConsumerSecret(commonFunction
					.getTwitterConsumerSecret());
			Configuration configuration = configurationBuilder.build();

			twitter = new AsyncTwitterFactory(configuration).getInstance();

			try {
				if (memopalapp.isDebug())
					Log.d(TAG, "Sto per richiedere il token!");
				// The token is needed to build the authentication URL; on failure the listeners
				// learn Twitter is disabled.
				twitter_requestToken = twitter
						.getOAuthRequestToken(commonFunction
								.getTwitterOAuthCallBack());

			} catch (TwitterException e) {
				e.printStackTrace();

				Intent sendIntent = new Intent("twitter_update");
				sendIntent.putExtra("enable", false);
				sendBroadcast(sendIntent);

				if (commonFunction.getAnalyticsEnabled()) {
					Tracker easyTracker = EasyTracker.getInstance(main_tablet.this);
					easyTracker
							.send(MapBuilder
									.createException(
											new StandardExceptionParser(
													main_tablet.this,
													null).getDescription(
													Thread.currentThread()
															.getName(), e),
											false).build());
				}
				// senza token non si puo' aprire la pagina di autorizzazione
				return;
			}

			// Opening the browser and showing the toast must happen on the UI thread. The page
			// then redirects to the callback URI that onResume and onNewIntent look for.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							main_tablet.this,
							String.format(getString(R.string.twi_auth),
									commonFunction.getAppName()), Toast.LENGTH_LONG)
							.show();
					main_tablet.this.startActivity(new Intent(
							Intent.ACTION_VIEW, Uri
									.parse(twitter_requestToken
											.getAuthenticationURL())));

				}
			});
		}

		/**
		 * Confirm twitter auth data token
		 * 
		 * @param verifier
		 */
		private void TwittergetVerifier(String verifier) {
			// A null or empty verifier ends authorization with the stored credentials blanked.
			// Otherwise the verifier is exchanged for an access token.
			try {
				if (memopalapp.isDebug())
					Log.d(TAG, "Verifica:" + verifier);
				if (verifier == null) {
					Log.e(TAG, "Verifica Twitter nullo");
					memopalapp.getUserServer().saveTwitter("", "");
				} else if (verifier.length() == 0) {
					Log.e(TAG, "Verifica Twitter vuoto");
					memopalapp.getUserServer().saveTwitter("", "");
				} else {

					// The client is rebuilt when missing, but the exchange still depends on
					// twitter_requestToken kept from the first step.
					if (twitter == null) {
						if (memopalapp.isDebug())
							Log.d(TAG, "Twitter nullo");
						ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
						configurationBuilder
								.setOAuthConsumerKey(commonFunction
										.getTwitterConsumerKey());
						configurationBuilder
								.setOAuthConsumerSecret(commonFunction
										.getTwitterConsumerSecret());
						Configuration configuration = configurationBuilder
								.build();

						AsyncTwitterFactory factory = new AsyncTwitterFactory(
								configuration);
						twitter = factory.getInstance();

					}
					AccessToken accessToken = twitter.getOAuthAccessToken(
							twitter_requestToken, verifier);

					// The token pair is saved before any check, so restoreTwitter can find it when
					// EnableTwitter runs.
					memopalapp.getUserServer().saveTwitter(
							accessToken.getToken(),
							accessToken.getTokenSecret());
					if (commonFunction.isDEBUG)
						Log.d(TAG,
								"Twitter [" + accessToken.getUserId()
										+ "]Token Salvato!");

					// Only a non-empty token triggers EnableTwitter, whose result is broadcast as
					// the twitter_update state.
					if (accessToken.getToken().length() > 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								// verifica la correttezza della chiave
								// occorre
								// salvarla

								Intent sendIntent = new Intent("twitter_update");
								sendIntent.putExtra("enable", EnableTwitter());
								sendBroadcast(sendIntent);

							}
						});
					}
				}
			} catch (TwitterException e) {
				e.printStackTrace();

				Intent sendIntent = new Intent("twitter_update");
				sendIntent.putExtra("enable", false);
				sendBroadcast(sendIntent);

				if (commonFunction.getAnalyticsEnabled()) {
					Tracker easyTracker = EasyTracker.getInstance(main_tablet.this);
					easyTracker
							.send(MapBuilder
									.createException(
											new StandardExceptionParser(
													main_tablet.this,
													null).getDescription(
													Thread.currentThread()
															.getName(), e),
											false).build());
				}

			}
		}

		@Override
		protected String doInBackground(String... params) {
			// With no parameters the command defaults to the authorization step. The return value
			// is always empty and nothing uses it.
			String strReturnValue = "";
			String CommandStr = "";
			String verifier = "";

			if (params.length >= 1)
				CommandStr = params[0];
			else
				CommandStr = commonFunction.getTwitterIEXTRA_AUTH_URL();

			if (params.length >= 2)
				verifier = params[1];

			if (CommandStr.equals(commonFunction.getTwitterIEXTRA_AUTH_URL())) {
				TwittergetAuthRequestToken();
			} else if (CommandStr.equals(commonFunction
					.getTwitterIEXTRA_OAUTH_TOKEN())) {
				TwittergetVerifier(verifier);
			} else {
				if (memopalapp.isDebug())
					Log.d(TAG, "Twitter command unrecognized:" + CommandStr);
			}

			return strReturnValue;
		}
	}

	/**
	 * Prepare twitter connection if credential are present
	 * 
	 * @return
	 */
	public boolean EnableTwitter() {
		// Replaces the static client with one restored from storage and returns false when none
		// can be built.
		twitter = memopalapp.getUserServer().restoreTwitter();
		boolean isSign = true;
		if (twitter != null) {
			if (memopalapp.isDebug())
				Log.d(TAG, "Twitter is logged!");
			// Marks Twitter as chosen on the current share session, as a side effect of signing
			// in.
			shareactions.userTwitter = true;
			// Of all these callbacks, only TwitterUpdateStatus and TwitterError have bodies; both
			// end the Twitter part of the share session.
			twitter.addListener(new TwitterEvents() {

				@Override
				public void gotClosestTrends(ResponseList<Location> locations) {
				}

				@Override
				public void gotPlaceTrends(Trends trends) {
				}

				@Override
				public void createdSavedSearch(SavedSearch savedSearch) {
				}

				@Override
				public void gotSavedSearches(ResponseList<SavedSearch> savedSearches) {
				}

				@Override
				public void gotSavedSearch(SavedSearch savedSearch) {
				}

				@Override
				public void destroyedSavedSearch(SavedSearch destroyedSearch) {
				}

				@Override
				public void gotUserLists(ResponseList<UserList> lists) {
				}

				@Override
				public void createdUserListMember(UserList list) {
				}

				@Override
				public void createdUserListMembers(UserList list) {
				}

				@Override
				public void destroyedUserListMember(UserList list) {
				}

				// A posted tweet removes the Twitter entry and lets FineCondivisione finish if
				// nothing else is pending.
				@Override
				public void TwitterUpdateStatus(twitter4j.Status status) {
					if (memopalapp.isDebug())
						Log.d(TAG, "Twitter End Success");
					shareactions.pendingShare
							.remove(ShareAction.Twitter.toString());
					shareactions.FineCondivisione();
				}

				@Override
				public void gotOEmbed(OEmbed oEmbed) {
				}

				@Override
				public void gotContributees(ResponseList<User> users) {
				}

				@Override
				public void gotContributors(ResponseList<User> users) {
				}

				@Override
				public void removedProfileBanner() {
				}

				@Override
				public void updatedProfileBanner() {
				}

				@Override
				public void gotFriendsList(PagableResponseList<User> users) {
				}

				@Override
				public void gotFollowersList(PagableResponseList<User> users) {
				}

				@Override
				public void gotRateLimitStatus(Map<String, RateLimitStatus> rateLimitStatus) {
				}

				@Override
				public void gotBlocksList(ResponseList<User> users) {
				}

				@Override
				public void gotBlockIDs(IDs blockIDs) {
				}

				@Override
				public void gotOAuthRequestToken(RequestToken token) {
				}

				@Override
				public void gotOAuthAccessToken(AccessToken token) {
				}

				@Override
				public void gotOAuth2Token(OAuth2Token token) {
				}

				@Override
				public void gotLanguages(ResponseList<HelpResources.Language> languages) {
				}

				// On failure the error flag is set before the entry is removed, so
				// FineCondivisione sets the result without the success toast.
				@Override
				public void TwitterError(TwitterException e, TwitterMethod method) {
					if (memopalapp.isDebug())
						Log.d(TAG, "Twitter Error: " + method.name() + "\n"
								+ "Errore:" + e.getMessage() + "," + e.getStatusCode());
					shareactions.twitter_shareError = true;

					Toast.makeText(main_tablet.this, "Sorry Twitter share failed", Toast.LENGTH_SHORT)
							.show();
					shareactions.pendingShare
							.remove(ShareAction.Twitter.toString());
					shareactions.FineCondivisione();
				}
			});// aggiungo l'ascoltatore
		} else
			isSign = false;
		return isSign;
	}

	/**
	 *  Handle activity, external billing library to auth facebook and
	 *  start other activity
	 *  (non-Javadoc)
	 *  @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first. Only when it does not consume it is the result
		// passed to the Facebook login callback and the superclass.
		if (commonFunction.isDEBUG)
			Log.e("TEST", "RITORNO DA ACTIVYT:" + requestCode + ", Result: "
					+ resultCode);
		boolean enableM = false;
		if (mHelper != null) {
			enableM = mHelper.handleActivityResult(requestCode, resultCode,
					data);
		}
		if (!enableM) {

			// prendo informazioni da facebook
			if (mFacebook == null) {
				mFacebook = new Facebook(commonFunction.getFacebookAppID());
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);
				mFacebook = memopalapp.getUserServer().restoreFacebook(
						mFacebook, this);
				FacebookSessionEvents.addAuthListener(new SampleAuthListener());
			}

			if (mFacebook != null)
				mFacebook.authorizeCallback(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handles the reply to a Facebook feed post: a non-empty id counts as success, and the raw
	 * reply is always broadcast as Facebook_OnComplete.
	 */
	public class SampleRequestListener extends FacebookBaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			JSONObject jsonO = null;

			try {
				if (commonFunction.isDEBUG)
					Log.d("Facebook-Example", "Response: " + response.toString());

				// parseJson throws when the reply is not JSON or carries a Facebook error; both
				// cases show the failure toast.
				jsonO = Util.parseJson(response);
				final String name = jsonO.has("name") ? jsonO
						.getString("name") : null;
				String id = jsonO.has("id") ? jsonO.getString("id") : null;
				if (id != null) {
					if (id.length() > 0)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(main_tablet.this,
										getString(R.string.share_good),
										Toast.LENGTH_LONG).show();
							}
						});

				}

				Intent sendIntent = new Intent("Facebook_OnComplete");
				sendIntent.putExtra("response", response.toString());
				sendBroadcast(sendIntent);

			} catch (JSONException e) {
				Log.w("Facebook-Example", "JSON Error in response");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(main_tablet.this,
								getString(R.string.share_bad),
								Toast.LENGTH_SHORT).show();
					}
				});

				if (commonFunction.getAnalyticsEnabled()) {
					Tracker easyTracker = EasyTracker.getInstance(main_tablet.this);
					easyTracker
							.send(MapBuilder
									.createException(
											new StandardExceptionParser(
													main_tablet.this,
													null).getDescription(
													Thread.currentThread()
															.getName(), e),
											false).build());
				}
			} catch (FacebookError e) {
				Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(main_tablet.this,
								getString(R.string.share_bad),
								Toast.LENGTH_SHORT).show();
					}
				});
				if (commonFunction.getAnalyticsEnabled()) {
					Tracker easyTracker = EasyTracker.getInstance(main_tablet.this);
					easyTracker
							.send(MapBuilder
									.createException(
											new StandardExceptionParser(
													main_tablet.this,
													null).getDescription(
													Thread.currentThread()
															.getName(), e),
											false).build());
				}
			}
		}

	}

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Only logs; it does nothing in this class.
	 */
	public void requestUploadDialog() {
		if (commonFunction.isDEBUG)
			Log.d(TAG, "RequestUploadDialog, needs to be overrided");

	}

	/**
	 * Initialize the billing helper library
	 * 
	 * @param listener
	 */
	public void preparePurchase(IabHelper.OnIabSetupFinishedListener listener) {
		// Must be called before the other purchase methods, which use mHelper without a null
		// check. Setup finishes asynchronously in the listener.
		mHelper = new IabHelper(this, commonFunction.getBillingSecret());
		// enable debug logging (for a production application, you should set this
		// to false).
		mHelper.enableDebugLogging(commonFunction.isDEBUG);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(listener);
	}

	/**
	 * Ask for billing inventory
	 * 
	 * @param querySkuDetails
	 * @param moreSkus
	 * @param listener
	 */
	public void purchaseHelperQueryInventory(boolean querySkuDetails, List<String> moreSkus,
			IabHelper.QueryInventoryFinishedListener listener) {
		// Valid only after the setup listener from preparePurchase has reported success.
		mHelper.queryInventoryAsync(querySkuDetails, moreSkus, listener);
	}

	public void launchPurchaseFlow(String sku, int reqeustCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String emptyString) {
		// The purchase result comes back through onActivityResult, where
		// mHelper.handleActivityResult consumes it.
		mHelper.launchPurchaseFlow(this, sku, reqeustCode, listener,
				emptyString);

	}

	public void consumePurchaseAsync(Purchase purchase,
			IabHelper.OnConsumeFinishedListener listener) {
		mHelper.consumeAsync(purchase, listener);
	}

	/**
	 * Compose and sends the share to Facebook If object are sub object of this
	 * class params are needed else no
	 * 
	 * @param canUseFacebook
	 * @param shareThumbnail
	 * @param shareMessage
	 * @param shareUrl
	 * @param title
	 * @return true if success else false
	 */
	public boolean sendtoFacebook(boolean canUseFacebook, String shareThumbnail,
			String shareMessage, String shareUrl, String title) {
		// Condividi su facebook

		if (canUseFacebook)
			if (mFacebook == null || mAsyncRunner == null) {

				// Same feed post as in ShareSocial, but the data comes from the arguments and no
				// pendingShare entry is kept.
				mFacebook = new Facebook(commonFunction.getFacebookAppID());
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);

				mFacebook = memopalapp.getUserServer().restoreFacebook(
						mFacebook, main_tablet.this);
				FacebookSessionEvents
						.addAuthListener(new SampleAuthListener());
			}

		// The return value reflects whether a runner exists, not whether anything was posted.
		// Example: with canUseFacebook false and a runner built earlier, nothing is sent and true
		// is returned; with no runner, false.
		if (mAsyncRunner != null) {
			if (canUseFacebook && mAsyncRunner != null) {
				Bundle params = new Bundle();
				params.putString("access_token", mFacebook.getAccessToken());
				params.putString("picture", shareThumbnail);
				params.putString("message", shareMessage);
				params.putString("name",
						getString(R.string.fb_message, title,
								getString(R.string.app_name)));
				try {
					params.putString("picture", shareThumbnail);
					params.putString("link", shareUrl);
				} catch (Exception e) {
					e.printStackTrace();
					if (commonFunction.getAnalyticsEnabled()) {
						Tracker easyTracker = EasyTracker
								.getInstance(main_tablet.this);
						easyTracker
								.send(MapBuilder
										.createException(
												new StandardExceptionParser(
														main_tablet.this,
														null).getDescription(
														Thread.currentThread()
																.getName(), e),
												false).build());
					}
				}
				params.putString(
						"description",
						getString(R.string.fb_caption,
								commonFunction.getAppName(),
								commonFunction.getAppUrl()));

				// User's name opens the username of the poster in Facebook.
				// Caption is just under the link and smaller font.
				// Description is just under the caption
				params.putString(
						"actions",
						"{\"name\": \"Download from "
								+ commonFunction.getAppName()
								+ "\", \"link\": \"" + shareUrl + "\"}");
				// Unlike the post in ShareSocial, this one sets the post's visibility to EVERYONE.
				params.putString("privacy", "{\"value\": \"EVERYONE\"}");
				mAsyncRunner.request("me/feed", params, "POST",
						new SampleRequestListener(), null);
			}
			return true;
		}
		return false;
	}
}
