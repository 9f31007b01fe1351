/*
 * Lets the user share a file through Facebook, Twitter or email. onCreateDialog shows a list from
 * socialAdp: all three targets when social sharing is enabled, otherwise only Email. The tapped
 * row goes to sendShare, or to sendToFacebook for Facebook. sendShare asks the server, through
 * requestmanager, for a share code for the file's decoded path, builds a link from the reply and
 * passes it to a browser or email intent. The Facebook path stores the node and flag in static
 * fields so that resumeShareFacebook can restart sendShare once the tablet activity reports
 * authorization.
 */
package com.veltaro.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.veltaro.R;
import com.veltaro.activity.main_tablet;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.FileNode;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class simpleShareDialog extends DialogFragment {

	/**
	 * Filled from the arguments in onCreateDialog and passed to sendShare when a row is chosen.
	 */
	FileNode _currentNode = null;
	Boolean _mandatory = false;
	String _filename = "";
	/**
	 * Static so they last from sendToFacebook to the later resumeShareFacebook call, which may run
	 * on a different instance. fb_currentNode also supplies the thumbnail and name for the tablet
	 * Facebook post.
	 */
	static FileNode fb_currentNode = null;
	static boolean fb_mandatory = false;
	static boolean fb_authorized = false;
	/**
	 * Set only from the tablet activity's checkFacebook result, so for any other activity it stays
	 * false and the share does not resume here.
	 */
	private boolean sendFacebook = false;

	/**
	 * Stores the node and flag as fragment arguments so onCreateDialog can read them back,
	 * including after the fragment is recreated.
	 */
	public static simpleShareDialog getSimpleShareDialog(FileNode currentNode,
			veltaroApp app, boolean mandatory) {
		simpleShareDialog da = new simpleShareDialog();
		Bundle b = new Bundle();
		b.putBoolean("mandatory", mandatory);
		b.putParcelable("currentNode", currentNode);
		da.setArguments(b);
		return da;
	}

	public static void sendShare(final FileNode currentNode, final Activity ctx,
			final veltaroApp app, final boolean mandatory, final int provider) {
		requestmanager rm = new requestmanager(ctx, app);
		// The server flag equals mandatory only for provider 2 (email); Facebook (0) and Twitter
		// (1) always send false. For example, mandatory true with provider 1 sends false.
		boolean shareForFacebook = mandatory;
		// Se provider 0 facebook, 1 twitter, 2 email
		if (provider < 2) {
			shareForFacebook = false;
		}

		String filePath = "";
		try {
			// The server path is /My Computers/, then the decoded SV, then "/", then the decoded
			// real path. If either decode throws, the assignment never completes and filePath
			// stays empty.
			filePath = "/My Computers/"
					+ URLDecoder.decode(currentNode.getSV(), "UTF-8") + "/"
					+ URLDecoder.decode(currentNode.getRealPath(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		Log.e("SHARE", "PATH:" + filePath);
		Log.e("SHARE", "getSV:" + currentNode.getSV());
		Log.e("SHARE", "getRealPath" + currentNode.getRealPath());
		Log.e("SHARE", "isWebDav" + currentNode.getIsWebDav());
		// Runs when the request finishes. A null or empty response body leads to no action at all.
		rm.setonEndReading(new EndReadingListener() {

			@Override
			public void onEndReading(responseData result) {
				if (result.RequestData() != null
						&& result.RequestData().length() > 0) {
					String data = result.RequestData();
					Log.e("SHARE", data);
					try {
						JSONObject j = new JSONObject(data);
						if (!j.has("api")) {
							Toast.makeText(
									ctx,
									ctx.getResources().getString(
											R.string.share_error0),
									Toast.LENGTH_LONG).show();
						} else {
							JSONObject jApi = j.getJSONObject("api");
							String error_code = "";
							String share_code = "";
							String share_pass = "";
							if (jApi.has("sc")) {
								jApi.getString("sc");
							}
							if (jApi.has("error_code")) {
								error_code = jApi.getString("error_code");
							}
							if (jApi.has("share_pass")) {
								share_pass = jApi.getString("share_pass");
							}
							if (jApi.has("share_code")) {
								share_code = jApi.getString("share_code");
							}
							if (jApi.has("filename")) {
								jApi.getString("filename");
							}

							// Only error_code "0" counts as success. A missing error_code leaves
							// the empty string, which shows the generic error toast.
							if (error_code.equals("0")) {
								// The link is the shared prefix with share_code appended; if
								// share_code is missing, the link is just the prefix.
								String text = commonFunction
										.getSharePrefixUrl() + share_code;
								switch (provider) {
								case 0:
									// With social sharing off, provider 0 follows the same email
									// flow as case 2.
									if (commonFunction.isSocialEnabled()) {
										boolean authorized = false;
										if (fb_authorized) {
										}

										//CHECK INTERFACE TO SEND.
										if (ctx instanceof main_tablet) {
											authorized = true;
										}
										
										if (!authorized) {
											String mess = "https://www.facebook.com/sharer/sharer.php?u=";
											String url = mess + text;
											Intent i = new Intent(
													Intent.ACTION_VIEW);
											i.setData(Uri.parse(url));
											ctx.startActivity(i);
										} else {
											((main_tablet) ctx)
													.sendtoFacebook(
															authorized,
															fb_currentNode
																	.getThumb(),
															text, text,
															fb_currentNode
																	.getName());
										}
									} else {
										// email
										String messaggio_email = text;
										// The password line is added only when share_pass is
										// non-empty and not the text "null", which org.json's
										// getString returns for a JSON null.
										if (!share_pass.equals("null")
												&& share_pass.length() > 0) {
											messaggio_email += "\r\n"
													+ ctx.getResources()
															.getString(
																	R.string.share_password)
													+ ":" + share_pass;
										}
										try {
											Intent emailIntent = new Intent(
													android.content.Intent.ACTION_SEND);
											// android.intent.action.SEND
											emailIntent.setType("message/rfc822");
											emailIntent
													.putExtra(
															android.content.Intent.EXTRA_SUBJECT,
															currentNode
																	.getName());
											emailIntent
													.putExtra(
															android.content.Intent.EXTRA_TEXT,
															messaggio_email);
											ctx.startActivity(emailIntent);
										} catch (Exception ex) {
											if (commonFunction
													.getAnalyticsEnabled()) {
												EasyTracker easyTracker = EasyTracker
														.getInstance(ctx);
												easyTracker.send(MapBuilder
														.createEvent(
																"ui_action",
																"Share by Email",
																"Errore:"
																		+ ex.toString(),
																null).build());

											}
										}
									}

									break;
								case 1:
									// SHARE TWITTER
									String mess = "https://twitter.com/intent/tweet?url=";
									String url = mess + text;
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									ctx.startActivity(i);
									break;
								case 2:
									// email
									String messaggio_email = text;
									if (!share_pass.equals("null")
											&& share_pass.length() > 0) {
										messaggio_email += "\r\n"
												+ ctx.getResources().getString(
														R.string.share_password)
												+ ":" + share_pass;
									}
									try {
										Intent emailIntent = new Intent(
												android.content.Intent.ACTION_SEND);
										// android.intent.action.SEND
										emailIntent.setType("message/rfc822");
										emailIntent
												.putExtra(
														android.content.Intent.EXTRA_SUBJECT,
														currentNode.getName());
										emailIntent.putExtra(
												android.content.Intent.EXTRA_TEXT,
												messaggio_email);
										ctx.startActivity(emailIntent);
									} catch (Exception ex) {
										if (commonFunction
												.getAnalyticsEnabled()) {
											EasyTracker easyTracker = EasyTracker
													.getInstance(ctx);
											easyTracker.send(MapBuilder
													.createEvent("ui_action",
															"Share by Email",
															"Errore:"
																	+ ex.toString(),
															null).build());
										}
									}
									break;
								}
							} else {
								Toast.makeText(
										ctx,
										ctx.getResources().getString(
												R.string.share_error0),
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ctx,
								ctx.getResources().getString(R.string.share_error0),
								Toast.LENGTH_LONG).show();
						if (commonFunction.getAnalyticsEnabled()) {
							EasyTracker easyTracker = EasyTracker
									.getInstance(ctx);
							easyTracker.send(MapBuilder.createException(
									e.toString(), true).build());
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ctx,
								ctx.getResources().getString(R.string.share_error0),
								Toast.LENGTH_LONG).show();
						if (commonFunction.getAnalyticsEnabled()) {
							EasyTracker easyTracker = EasyTracker
									.getInstance(ctx);
							easyTracker.send(MapBuilder.createException(
									e.toString(), true).build());
						}
					}
				}
			}

		});
		// The request starts only after the listener is set, so the handler is in place when the
		// reply arrives.
		rm.shareFileNew(app.getUserToken(), filePath, shareForFacebook);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The fields keep their defaults (false and null) when the arguments or keys are missing.
		if (getArguments() != null) {
			if (getArguments().containsKey("mandatory"))
				_mandatory = getArguments().getBoolean("mandatory");
			if (getArguments().containsKey("currentNode")) {
				_currentNode = (FileNode) getArguments().getParcelable("currentNode");
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.vf_share).setAdapter(
				new socialAdp(getActivity()),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							// facebook
							if (commonFunction.isSocialEnabled()) {
								sendToFacebook(_currentNode, getActivity(),
										(veltaroApp) getActivity()
												.getApplication(), _mandatory,
										0);
							} else {
								sendShare(_currentNode, getActivity(),
										(veltaroApp) getActivity()
												.getApplication(), _mandatory,
										2);
							}
							break;
						case 1:
							sendShare(_currentNode, getActivity(),
									(veltaroApp) getActivity()
											.getApplication(), _mandatory,
									1);
							break;
						case 2:
							// email
							sendShare(_currentNode, getActivity(),
									(veltaroApp) getActivity().getApplication(),
									_mandatory, 2);
							break;
						default:
							break;
						}
					}
				});
		return builder.create();
	}

	/**
	 * Receives the authorization result. With no attached activity it only logs; on refusal it
	 * shows share_bad. On success it records fb_authorized and, on the tablet activity, restarts
	 * sendShare for the stored node with provider 0.
	 */
	public void resumeShareFacebook(boolean shareAuth) {
		if (getActivity() == null) {
			Log.e("SHARE", "resumeShareFacebook: fragment not attached");
		} else if (!shareAuth) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.share_bad),
					Toast.LENGTH_LONG).show();
		} else {
			fb_authorized = shareAuth;
			
			//Se è il tablet continua
			if(getActivity() instanceof main_tablet){
				//Riparte.
				sendShare(fb_currentNode, getActivity(), (veltaroApp)getActivity().getApplication(), fb_mandatory, 0);
			}
		}
	}

	/**
	 * Stores the node and flag in the static fields first, so a later resume can use them. The
	 * share continues at once only when the tablet activity reports Facebook as already
	 * authorized.
	 */
	private void sendToFacebook(FileNode currentNode, Activity activity,
			veltaroApp app, boolean mandatory, int provider) {
		fb_currentNode = currentNode;
		fb_mandatory = mandatory;
		Toast.makeText(activity, activity.getString(R.string.share_wait),
				Toast.LENGTH_LONG).show();
		
		Log.e("SHARE","PROVO A CARICARE TUTTO FB");
		Log.e("SHARE","CTX: "+String.valueOf(activity.getClass()));
		
		if (activity instanceof main_tablet) {
			// VEDO SE FACEBOOK GIA AUTORIZZATO.
			Log.e("SHARE", "CHECK DENTRO MAIN TABLET: "+String.valueOf(activity.getClass()));
			sendFacebook = ((main_tablet) activity).checkFacebook(fb_currentNode, fb_mandatory);
		}
		
		//Facebook già autorizzato
		if(sendFacebook){
			
			Log.e("SHARE", "Facebook gi\u00ef\u00bf\u00bd autorizzato riprendi: " + sendFacebook);
			resumeShareFacebook(true);
		}
		
	}

	/**
	 * Lists the share targets by name. The array chosen in the constructor sets the row count, and
	 * getView picks each icon by position under the same isSocialEnabled check.
	 */
	private static class socialAdp extends BaseAdapter {

		String[] all_sharer = new String[] { "Facebook", "Twitter", "Email" };
		String[] simple_sharer = new String[] { "Email" };
		private Context _ctx;
		String[] sharer = new String[] {};

		public socialAdp(Context ctx) {

			if (commonFunction.isSocialEnabled())
				sharer = all_sharer;
			else
				sharer = simple_sharer;
			this._ctx = ctx;
		}

		@Override
		public int getCount() {
			return sharer.length;
		}

		@Override
		public Object getItem(int position) {
			return sharer[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) _ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_item_image_text, parent,
						false);

			}
			ImageView image = (ImageView) view.findViewById(R.id.image);
			if (commonFunction.isSocialEnabled()) {
				if (position == 0)
					image.setImageResource(R.drawable.ico_fb);
				if (position == 1)
					image.setImageResource(R.drawable.ico_twi);
				if (position == 2)
					image.setImageResource(R.drawable.ico_mail);
			} else {
				if (position == 0)
					image.setImageResource(R.drawable.ico_mail);
			}
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(sharer[position]);

			return view;
		}

	}
}
