/*
 * Shows a list of share channels for a file node, asks the server for a share code, then opens
 * Facebook, Twitter or an email composer with the share link. getSimpleShareDialog puts the node
 * and the mandatory flag into the fragment arguments, and onCreateDialog reads them back and
 * builds the list from socialAdp. A click maps to a provider number, and sendShare then builds the
 * server path, registers a response listener and fires the request; the listener parses the JSON
 * reply and acts on that provider. The static fb_ fields carry the node, the flag and the
 * authorization state across the Facebook check run by main_tablet, so that resumeShareFacebook
 * can finish the share later.
 */
package com.veltaro.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

public class simpleShareDialog_old extends DialogFragment {

    /**
     * Static, so they are shared by every instance; sendToFacebook writes the node and flag, and
     * resumeShareFacebook and the provider 0 branch of sendShare read them.
     */
    static FileNode fb_currentNode = null;
    static boolean fb_mandatory = false;
    /**
     * Assigned only in resumeShareFacebook, where it can only become true, because the false case
     * returns earlier with a toast.
     */
    static boolean fb_authorized = false;
    /**
     * Holds the result of main_tablet.checkFacebook; when the host activity is not main_tablet it
     * keeps whatever value an earlier call on this instance left.
     */
    private boolean sendFacebook = false;

    /**
     * Filled from the fragment arguments in onCreateDialog and passed to sendShare or
     * sendToFacebook when a list item is clicked.
     */
    FileNode _currentNode = null;
    Boolean _mandatory = false;
    String _filename = "";

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; state
     * travels through the arguments Bundle instead.
     */
    public simpleShareDialog_old() {
    }

    /**
     * The keys "mandatory" and "currentNode" must match the ones onCreateDialog reads, so the
     * values survive the fragment being re-created.
     */
    public static simpleShareDialog_old getSimpleShareDialog(FileNode currentNode, veltaroApp app, boolean mandatory) {
        simpleShareDialog_old dialog = new simpleShareDialog_old();
        Bundle bundle = new Bundle();
        bundle.putBoolean("mandatory", mandatory);
        bundle.putParcelable("currentNode", currentNode);
        dialog.setArguments(bundle);
        return dialog;
    }


    @SuppressWarnings("deprecation")
    public static void sendShare(FileNode currentNode, final Activity ctx, final veltaroApp app, boolean mandatory, final int provider) {
        requestmanager rm = new requestmanager(ctx, app);
        // Only email honours the mandatory flag: with provider 1 and mandatory true, shareFileNew
        // is still called with false.
        if (provider < 2)
            mandatory = false;

        String filePath = "";
        try {
            // Both parts are URL-decoded, so getSV "PC%201" and real path "docs%2Fa.txt" give "/My
            // Computers/PC 1/docs/a.txt". A malformed escape throws IllegalArgumentException, and
            // filePath then stays "" while the request is still sent.
            filePath = "/My Computers/" + URLDecoder.decode(currentNode.getSV(), "UTF-8") + "/" + URLDecoder.decode(currentNode.getRealPath(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }

        Log.e("SHARE", "PATH:" + filePath);
        Log.e("SHARE", "getSV:" + currentNode.getSV());
        Log.e("SHARE", "getRealPath" + currentNode.getRealPath());
        Log.e("SHARE", "isWebDav" + currentNode.getIsWebDav());

        // The listener is registered before shareFileNew is called so the reply is handled. It
        // captures ctx for toasts and for starting activities.
        rm.setonEndReading(new EndReadingListener() {

            @Override
            public void onEndReading(responseData result) {
                // A null or empty reply is dropped silently, with no toast and no analytics event.
                if (result.RequestData() != null && result.RequestData().length() > 0) {

                    String data = result.RequestData();
                    // the response carries the share code and password, so only its size is logged
                    Log.e("SHARE", "response length: " + data.length());
                    try {
                        JSONObject json = new JSONObject(data);

                        if (!json.has("api")) {
                            Toast.makeText(ctx, ctx.getResources().getString(R.string.share_error0), Toast.LENGTH_LONG).show();
                        } else {
                            // Every field defaults to "" when its key is missing, so a reply
                            // without error_code fails the "0" test below and shows the error
                            // toast.
                            String sc = "";
                            String error_code = "";
                            String share_code = "";
                            String share_pass = "";
                            String filename = "";

                            JSONObject api = json.getJSONObject("api");

                            if (api.has("sc")) {
                                sc = api.getString("sc");
                            }
                            if (api.has("error_code")) {
                                error_code = api.getString("error_code");
                            }
                            if (api.has("share_pass")) {
                                share_pass = api.getString("share_pass");
                            }
                            if (api.has("share_code")) {
                                share_code = api.getString("share_code");
                            }
                            if (api.has("filename")) {
                                filename = api.getString("filename");
                            }

                            // Only the exact string "0" counts as success; any other code,
                            // including "", gives the generic error toast.
                            if (!error_code.equals("0")) {
                                Toast.makeText(ctx, ctx.getResources().getString(R.string.share_error0), Toast.LENGTH_LONG).show();
                            } else {
                                // The same link, the prefix plus the share code, is the payload
                                // for every channel; only email also gets the password.
                                String emailText = commonFunction.getSharePrefixUrl() + share_code;
                                boolean canUseFacebook = false;
                                switch (provider) {
                                    case 0:
                                        if (commonFunction.isSocialEnabled()) { // FACEBOOK ATTIVO
                                            if (fb_authorized) {

                                            }

                                            // Only main_tablet can share natively; any other
                                            // activity falls back to the Facebook web sharer, with
                                            // the link appended to the query unencoded.
                                            if (ctx instanceof main_tablet)
                                                canUseFacebook = true;
                                            else
                                                canUseFacebook = false;

                                            if (!canUseFacebook) {
                                                String url = "https://www.facebook.com/sharer/sharer.php?u=" + emailText;
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse(url));
                                                ctx.startActivity(i);
                                            } else {
                                                ((main_tablet) ctx).sendtoFacebook(canUseFacebook, fb_currentNode.getThumb(), emailText, emailText, fb_currentNode.getName());
                                            }
                                        } else {
                                            // Reached when social sharing is off, and handled the
                                            // same way as provider 2. A JSON null read with
                                            // getString comes back as the text "null", so it is
                                            // skipped as well as "". Password "ab12" turns the
                                            // body into link, CRLF, the share_password label, then
                                            // ":ab12".
                                            if (!share_pass.equals("null"))
                                                if (share_pass.length() > 0)
                                                    emailText += "\r\n" + ctx.getResources().getString(R.string.share_password) + ":" + share_pass;

                                            // If no app can handle the send intent, the exception
                                            // is caught and only reported to analytics when
                                            // analytics is enabled; the user sees no toast.
                                            try {
                                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                emailIntent.setType("message/rfc822");
                                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentNode.getName());
                                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
                                                ctx.startActivity(emailIntent);
                                            } catch (Exception ex) {
                                                if (commonFunction.getAnalyticsEnabled()) {
                                                    EasyTracker easyTracker = EasyTracker.getInstance(ctx);
                                                    easyTracker.send(MapBuilder.createEvent("ui_action", "Share by Email", "Errore:" + ex.toString(), null).build());
                                                }
                                            }
                                        }
                                        break;
                                    case 1: // TWITTER
                                        // The Twitter intent carries only the link, never the
                                        // password.
                                        String url = "https://twitter.com/intent/tweet?url=" + emailText;
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        ctx.startActivity(i);
                                        break;
                                    case 2: // EMAIL
                                        // Same password rule as the Facebook-disabled branch
                                        // above: the value is appended only when it is neither
                                        // "null" nor empty.
                                        if (!share_pass.equals("null"))
                                            if (share_pass.length() > 0)
                                                emailText += "\r\n" + ctx.getResources().getString(R.string.share_password) + ":" + share_pass;

                                        try {
                                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                            emailIntent.setType("message/rfc822");
                                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentNode.getName());
                                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
                                            ctx.startActivity(emailIntent);
                                        } catch (Exception ex) {
                                            if (commonFunction.getAnalyticsEnabled()) {
                                                EasyTracker easyTracker = EasyTracker.getInstance(ctx);
                                                easyTracker.send(MapBuilder.createEvent("ui_action", "Share by Email", "Errore:" + ex.toString(), null).build());
                                            }
                                        }
                                        break;

                                }
                            }
                        }

                    } catch (JSONException je) {
                        // A malformed reply shows the generic error toast and, when analytics is
                        // enabled, logs the exception with the fatal flag set to true.
                        je.printStackTrace();
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.share_error0), Toast.LENGTH_LONG).show();

                        if (commonFunction.getAnalyticsEnabled()) {
                            EasyTracker easyTracker = EasyTracker.getInstance(ctx);
                            easyTracker.send(MapBuilder.createException(je.toString(), true).build());
                        }
                    } catch (Exception ee) {
                        // Any other failure in the handler, such as a missing resource or a cast
                        // failure, gets the same toast and analytics report as a JSON error.
                        ee.printStackTrace();
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.share_error0), Toast.LENGTH_LONG).show();

                        if (commonFunction.getAnalyticsEnabled()) {
                            EasyTracker easyTracker = EasyTracker.getInstance(ctx);
                            easyTracker.send(MapBuilder.createException(ee.toString(), true).build());
                        }
                    }
                }
            }
        });

        // Sends the request with the user's token; the result arrives later through the listener
        // registered above.
        rm.shareFileNew(app.getUserToken(), filePath, mandatory);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both keys are checked, so missing arguments leave _mandatory false and _currentNode
        // null.
        if (getArguments() != null) {
            if (getArguments().containsKey("mandatory"))
                _mandatory = getArguments().getBoolean("mandatory");
            if (getArguments().containsKey("currentNode"))
                _currentNode = (FileNode) getArguments().getParcelable("currentNode");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.vf_share)
                .setAdapter(new socialAdp(getActivity()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // With social sharing on, the list is Facebook, Twitter, Email at
                        // positions 0 to 2. With it off, only Email is listed at position 0, so
                        // case 0 then sends with provider 2. Facebook goes through sendToFacebook
                        // so that authorization is checked first.
                        switch (item) {
                            case 0:
                                if (commonFunction.isSocialEnabled())
                                    sendToFacebook(_currentNode, getActivity(), (veltaroApp) getActivity().getApplication(), _mandatory, item);
                                else
                                    sendShare(_currentNode, getActivity(), (veltaroApp) getActivity().getApplication(), _mandatory, 2);
                                break;
                            case 1:
                                sendShare(_currentNode, getActivity(), (veltaroApp) getActivity().getApplication(), _mandatory, item);
                                break;
                            case 2:
                                sendShare(_currentNode, getActivity(), (veltaroApp) getActivity().getApplication(), _mandatory, 2);
                                break;
                        }
                    }
                });
        return builder.create();
    }

    /**
     * When the fragment is detached, the call only logs. false shows the share_bad toast. true
     * records authorization and, on main_tablet only, shares with provider 0 using the static fb_
     * node and flag rather than the instance fields.
     */
    public void resumeShareFacebook(boolean value) {
        if (getActivity() == null) {
            Log.e("SHARE", "resumeShareFacebook: fragment not attached");
        } else if (value == false) {
            Toast.makeText(getActivity(), getResources().getString(R.string.share_bad), Toast.LENGTH_LONG).show();
        } else {
            fb_authorized = value;
            if (getActivity() instanceof main_tablet)
                sendShare(fb_currentNode, getActivity(), (veltaroApp) getActivity().getApplication(), fb_mandatory, 0);
        }
    }

    /**
     * Stores the node and flag in the static fields before asking main_tablet to check Facebook,
     * so a later resumeShareFacebook can use them. If the check returns true, sharing resumes at
     * once; otherwise this method ends and the share goes on only if resumeShareFacebook(true) is
     * called later.
     */
    private void sendToFacebook(FileNode currentNode, final Activity ctx, final veltaroApp app, boolean mandatory, int provider) {

        fb_currentNode = currentNode;
        fb_mandatory = mandatory;

        Toast.makeText(ctx, ctx.getString(R.string.share_wait), Toast.LENGTH_LONG).show();
        Log.e("SHARE", "PROVO A CARICARE TUTTO FB");
        Log.e("SHARE", "CTX: " + ctx.getClass());

        if (ctx instanceof main_tablet) {

            Log.e("SHARE", "CHECK DENTRO MAIN TABLET: " + ctx.getClass());

            sendFacebook = ((main_tablet) ctx).checkFacebook(currentNode, mandatory);
        }

        if (sendFacebook == true) {
            Log.e("SHARE", "Facebook giï¿½ autorizzato riprendi: " + sendFacebook);
            resumeShareFacebook(true);
        }

    }


    /**
     * Chooses its labels once, when it is built, from isSocialEnabled. The positions must line up
     * with the switch in onCreateDialog, since the click index is used directly as the provider.
     */
    private static class socialAdp extends BaseAdapter {
        String[] all_sharer = new String[]{"Facebook", "Twitter", "Email"};
        String[] simple_sharer = new String[]{"Email"};
        String[] sharer = new String[]{};
        private Context _ctx = null;

        public socialAdp(Context ctx) {
            if (commonFunction.isSocialEnabled())
                sharer = all_sharer;
            else
                sharer = simple_sharer;
            _ctx = ctx;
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

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as it is; only a missing row is inflated, from
            // list_item_image_text.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.list_item_image_text, parent, false);
            } else {
                view = convertView;
            }

            ImageView img = ((ImageView) view.findViewById(R.id.image));
            // Checks the social flag again to pick the icon for each position, so it matches the
            // label array picked in the constructor while the flag stays unchanged.
            if (commonFunction.isSocialEnabled()) {
                if (position == 0)
                    img.setImageResource(R.drawable.ico_fb);
                if (position == 1)
                    img.setImageResource(R.drawable.ico_twi);
                if (position == 2)
                    img.setImageResource(R.drawable.ico_mail);
            } else {
                if (position == 0)
                    img.setImageResource(R.drawable.ico_mail);
            }

            TextView txt = (TextView) view.findViewById(R.id.text);
            txt.setText(sharer[position]);
            return view;
        }
    }

}
