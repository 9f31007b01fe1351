/*
 * Side panel fragment that shows a quick-search toolbar and, once a file node is chosen, that
 * file's thumbnail, detail rows and share and preview buttons. newInstange packs title, icon and
 * search mode into arguments that onCreateView reads after inflating and wiring the views.
 * onActivityCreated runs after onCreateView in the fragment lifecycle and fetches the veltaroApp
 * instance that the button actions use. updateFile fills or hides the detail area and stores
 * currentNode, which the share and download actions then act on. The fragment talks to the rest of
 * the app by broadcasts: quick-search selection, detail shown or hidden, and share requests.
 */
package com.belvator.backup;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvator.backup.provider.EmailProvider;
import com.veltaro.dati.FileNode;
import com.veltaro.imageutility.UrlImageViewHelper;
import com.veltaro.server.RemoteResourceManager;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;
import com.veltaro.widget.DownloadFragmentTablet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

/**
 * Questo fragment rappresenta la sezione Laterale di Quick Search e i dettagli del nodo scelto.
 * 
 */
public class TitlesFragment extends Fragment {
    /**
     * Posizione corrente nella lista.
     */
    private int mCurPosition = 0;

    /**
     * Arrays delle bottoniere
     */
    private ImageButton[] smallToolbar = new ImageButton[6]; // small

    /**
     * Log TAG
     */
    private static final String TAG = "SHEET";

    /**
     * Flag di debug
     */
    private boolean DEBUG = false;

    private TextView titleview;

    private ImageView titleicona;

    /**
     * Detail area, hidden until a node is shown by updateFile or revealed again by
     * hideActionDialog.
     */
    private LinearLayout contenitore;

    private LinearLayout quickBar;

    /**
     * Tag of the active quick-search button, or "" when none is active; onCreateView sets it to ""
     * before any click can arrive.
     */
    private String currentQuick;

    /**
     * Toggle logic for the six buttons. Every button is first reset to its [0] background, the
     * clicked one gets [1], and the previously active one is reset to [0] again, so clicking the
     * active button turns it off. Example: with currentQuick "A", a click on "B" leaves B lit and
     * sets currentQuick to "B"; a second click on "B" resets it and sets currentQuick to "". Each
     * button tag must be a String key of utilities.getQuickSearchButton().
     */
    private View.OnClickListener ToolbarClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String taggo = (String) v.getTag();
            // icone spente
            for (int i = 0; i < smallToolbar.length; i++) {
                String cTag = (String) smallToolbar[i].getTag();
                smallToolbar[i].setBackgroundResource(utilities.getQuickSearchButton().get(cTag)[0]);
                if (cTag.equals(taggo)) {
                    smallToolbar[i].setBackgroundResource(utilities.getQuickSearchButton().get(cTag)[1]);
                }
                if (cTag.equals(currentQuick)) {
                    smallToolbar[i].setBackgroundResource(utilities.getQuickSearchButton().get(cTag)[0]);
                }
            }

            if (taggo.equals(currentQuick)) {
                currentQuick = "";
            }
            else {
                currentQuick = taggo;
            }
            // The empty tag is broadcast too, so listeners also learn when the filter is switched
            // off.
            StartQuickAction(currentQuick);
        }
    };

    /**
     * Resource manager per le immagini scaricate
     */
    private RemoteResourceManager resMan;

    /**
     * View principale (servono i riferimenti)
     */
    private View mContentView;

    /**
     * controllo che la funzione non sia già attiva
     */
    private boolean downloadActive;

    /**
     * Costruttore stringa e titolo associato
     */
    public static TitlesFragment newInstange(String text, int iconaDrawable, boolean searchmode) {
        TitlesFragment f = new TitlesFragment();

        // Arguments are kept by the framework when it re-creates the fragment, unlike constructor
        // parameters; onCreateView reads them back.
        Bundle args = new Bundle();
        args.putString("title", text);
        args.putInt("drawable", iconaDrawable);
        args.putBoolean("searchMode", searchmode);
        f.setArguments(args);

        return f;
    }

    public static TitlesFragment newInstange(String text, int iconaDrawable) {
        // Same as the three-argument form, with search mode off.
        return newInstange(text, iconaDrawable, false);
    }

    protected veltaroApp app;

    /**
     * Quando viene creato il fragment il container é pronto, e sono pronti gli strumenti base Application, ecc
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the position that onSaveInstanceState stored under the same key.
            mCurPosition = savedInstanceState.getInt("listPosition");
        }

        res = getResources();

        // The cast assumes the host application is this package's veltaroApp; any other
        // Application class fails here with ClassCastException.
        app = (veltaroApp) getActivity().getApplication();
        resMan = app.getRemoteResourceManager();

        // Logging in this fragment follows the application's debug flag rather than the field's
        // false default.
        DEBUG = app.isDebug();
    }

    /**
     * Creation of View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container, no view is built and none of the view fields below are set;
        // updateFile relies on those fields.
        if (container == null) {
            // Non dovrebbe succedere, ma nel caso...
            return null;
        }

        // Creo la view principale
        mContentView = inflater.inflate(R.layout.content_sidebar, null);
        // Inflating with a null root drops the layout's own root parameters, so full-size
        // parameters are set by hand.
        mContentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        titleview = (TextView) mContentView.findViewById(R.id.sidebar_title);
        titleicona = (ImageView) mContentView.findViewById(R.id.sidebar_image);
        contenitore = (LinearLayout) mContentView.findViewById(R.id.contentlayout);
        quickBar = (LinearLayout) mContentView.findViewById(R.id.linearLayout2);
        contenitore.setVisibility(View.GONE); // NASCONDO TUTTO...
        quickBar.setVisibility(View.GONE);

        // Identifico dati del files
        icona = (ImageView) mContentView.findViewById(R.id.vf_img);
        currentFile = (TextView) mContentView.findViewById(R.id.vf_currentfile);

        // Button
        _shareBtn = (Button) mContentView.findViewById(R.id.vf_share);
        _previewBtn = (Button) mContentView.findViewById(R.id.vf_preview);

        _dettagli = (LinearLayout) mContentView.findViewById(R.id.vf_info);

        // SMALL BOTTONAIRE
        smallToolbar[0] = (ImageButton) mContentView.findViewById(R.id.sImageButton1);
        smallToolbar[1] = (ImageButton) mContentView.findViewById(R.id.sImageButton2);
        smallToolbar[2] = (ImageButton) mContentView.findViewById(R.id.sImageButton3);
        smallToolbar[3] = (ImageButton) mContentView.findViewById(R.id.sImageButton4);
        smallToolbar[4] = (ImageButton) mContentView.findViewById(R.id.sImageButton5);
        smallToolbar[5] = (ImageButton) mContentView.findViewById(R.id.sImageButton6);

        // The close button may be absent from the inflated layout, in which case there is no close
        // action. When present, a tap goes through updateFile(null), which hides the details.
        if (mContentView.findViewById(R.id.chiudi_btm) != null) {
            FrameLayout chiudi = (FrameLayout) mContentView.findViewById(R.id.chiudi_btm);
            chiudi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // Chiudo il dettaglio del file
                    updateFile(null);
                }
            });
        }

        titleicona.setVisibility(View.GONE);

        for (int i = 0; i < smallToolbar.length; i++) {
            smallToolbar[i].setOnClickListener(ToolbarClick);
        }

        currentQuick = "";

        _shareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                ShowShareDialog();
            }

        });
        _previewBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowDownloadDialog();
            }

        });

        // Arguments exist only when the fragment was made through newInstange. In search mode the
        // detail area is hidden, which it already is at this point.
        if (getArguments() != null) {
            setTitle(getArguments().getString("title"), getArguments().getInt("drawable"));
            boolean searchMode = getArguments().getBoolean("searchMode");
            if (searchMode) {
                ShowActionDialog();
            }
        }

        return mContentView;
    }

    public String getCurrentTag() {
        return currentQuick;
    }

    /**
     * Sends the tag under the extra "action" with the quick-search action from VeltaroCommon. The
     * fragment must be attached, because getActivity() is dereferenced.
     */
    private void StartQuickAction(String tag) {
        Intent intent = new Intent(VeltaroCommon.getINTENT_ACTION_QuickSearch());
        intent.putExtra("action", tag);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Questa azione nasconde il LAYOUT Principale
     */
    public void ShowActionDialog() {
        if (contenitore != null) {
            contenitore.setVisibility(View.GONE); // NASCONDO TUTTO...
        }
    }

    /**
     * Reveals the details again only if a node has been set.
     */
    public void hideActionDialog() {
        if (currentNode != null) {
            if (contenitore != null) {
                contenitore.setVisibility(View.VISIBLE);
            }
        }
    }

    public void ShowShareDialog() {
        // Does nothing until a node has been selected or built from an upload.
        if (currentNode != null) {
            utilities.requestShareByEmail(currentNode, getActivity(), app, false);
        }
    }

    public void ShowUploadShareDialog(Intent intent) {
        // Only an intent whose "fromupload" extra is true replaces currentNode; any other intent
        // just shares the node already held, if there is one.
        if (intent.hasExtra("fromupload") && intent.getBooleanExtra("fromupload", false)) {
            String pc = "", path = "", name = "";
            int lenght = 0;

            veltaroApp appa = (veltaroApp) getActivity().getApplication();
            String[] credenziali = appa.getUserServer().getLogin();
            String token = appa.getUserServer().getAuthorization();

            if (intent.hasExtra("pc")) {
                pc = intent.getStringExtra("pc");
            }
            if (intent.hasExtra("path")) {
                path = intent.getStringExtra("path");
            }

            if (intent.hasExtra("name")) {
                name = intent.getStringExtra("name");
            }

            if (intent.hasExtra("fileUrl")) {
                intent.getStringExtra("fileUrl");
            }
            if (intent.hasExtra("length")) {
                lenght = intent.getIntExtra("length", 0);
            }

            // nuovo fileNode

            String realPath = path + "/" + name;
            // Trace: path "/docs/" and name "a.txt" give "/docs//a.txt", then "/docs/a.txt", then
            // "docs/a.txt". The string holds at least the "/" separator, so charAt(0) has a
            // character to read.
            realPath = realPath.replace("//", "/");
            if (realPath.charAt(0) == '/') {
                realPath = realPath.substring(1);
            }

            currentNode = new FileNode();
            currentNode.setName(name);
            currentNode.setDatefromDate(new Date());
            // The size is stored as text, the form in which the detail rows display it.
            currentNode.setSize(String.valueOf(lenght));
            currentNode.setRealPath(realPath);

            // URL

            realPath = pc + "/" + path + "/" + name;
            realPath = realPath.replace("//", "/");
            if (realPath.charAt(0) == '/') {
                realPath = realPath.substring(1);
            }

            currentNode.setSV(pc);
            // The thumbnail is requested with size "256", the login pair and the authorization
            // token from the user server; credenziali must hold at least two entries.
            currentNode.setThumb(commonFunction.getWebDavThumb(credenziali[0], credenziali[1], token, realPath, "256"));

        }
        if (currentNode != null) {
            utilities.requestShareByEmail(currentNode, getActivity(), app, false);
        }
    }

    private DownloadFragmentTablet newDownDialog;

    public void ShowDownloadDialog() {
        if (currentNode != null) {
            // Opens the download fragment for the held node, passing its thumbnail, name, WebDAV
            // flag and the shared resource manager; nothing happens when no node is held.
            newDownDialog = DownloadFragmentTablet.newInstance(getFragmentManager(), currentNode, 0, currentNode.getThumb(), currentNode.getName(), app.getRemoteResourceManager(),
                    currentNode.getIsWebDav());
        }
    }

    /**
     * Permette di cambiare il titolo della finestra
     * 
     * @param newTitle
     * @param iconaID
     */
    public void setTitle(String newTitle, int iconaID) {
        if (titleview != null) {
            titleview.setText(newTitle);
        }

        if (titleicona != null) {
            // -1 selects the default most-recent icon; any other value is used as a drawable id.
            if (iconaID == -1) {
                titleicona.setImageResource(R.drawable.ic_mostrecent);
            }
            else {
                titleicona.setImageResource(iconaID);
            }

        }

    }

    private Resources res;

    private Button _previewBtn;
    private Button _shareBtn;

    /**
     * File whose details are on screen. It is set by updateFile and ShowUploadShareDialog and read
     * by the share and download actions. updateFile(null) leaves it unchanged.
     */
    private FileNode currentNode;

    private TextView currentFile;

    private ImageView icona;

    private LinearLayout _dettagli;

    /**
     * Mostra i dettagli del file, oppure li nasconde se il file é null
     */
    public void updateFile(final FileNode current) {
        // aggiorno il file
        if (current == null) {
            Log.d(TAG, "NASCONDI TUTTO...E MOSTRA DI NUOVO Elenco...");
            LinearLayout titleContainer = null;
            if (getActivity() != null) {
                titleContainer = (LinearLayout) getActivity().findViewById(R.id.frag_titlecont);
            }
            // The title container is looked up in the activity layout, outside this fragment's
            // view. Setting its weight to 0 and hiding it gives its space back to the other panes.
            if (titleContainer != null) {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) titleContainer.getLayoutParams();
                param.weight = 0;
                titleContainer.setLayoutParams(param);

                if (titleContainer.getVisibility() != View.GONE) {
                    titleContainer.setVisibility(View.GONE);
                }
            }

            contenitore.setVisibility(View.GONE); // NASCONDO TUTTO...
            // Announces to other components, through the "hide_detail" broadcast, that the details
            // were closed.
            Intent xAvvia = new Intent("hide_detail");
            getActivity().sendBroadcast(xAvvia);

        }
        else {
            LinearLayout titleContainer = null;
            if (getActivity() != null) {
                titleContainer = (LinearLayout) getActivity().findViewById(R.id.frag_titlecont);
            }
            if (titleContainer != null) {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) titleContainer.getLayoutParams();
                // The panel's width share comes from the left_fragment integer resource, so it can
                // differ between device configurations.
                param.weight = getActivity().getResources().getInteger(R.integer.left_fragment);
                if (commonFunction.isDEBUG) {
                    Log.e("SHEET", "TEST DIMENSIONE: " + param.weight);
                }
                titleContainer.setLayoutParams(param);

                if (titleContainer.getVisibility() != View.VISIBLE) {
                    titleContainer.setVisibility(View.VISIBLE);
                }
            }

            Intent xAvvia = new Intent("select_detail");
            getActivity().sendBroadcast(xAvvia);

            contenitore.setVisibility(View.VISIBLE);
            currentNode = current;

            currentFile.setText(current.getName());

            _shareBtn.setEnabled(true);
            _previewBtn.setEnabled(true);

            // INDIVIDUO L'ICONA DEL FILE
            if (DEBUG) {
                Log.d(TAG, "Test thumb url:" + current.getThumb());
            }

            // Needs a non-null thumbnail string, just as the path, size, date and pc strings read
            // below must be non-null.
            String currentThumb = current.getThumb();

            if (DEBUG) {
                Log.d(TAG, "Test thumb url:" + current.getThumb());
            }
            if (currentThumb.indexOf("images/icon/") != -1) {
                icona.setScaleType(ScaleType.CENTER_INSIDE);
            }
            else {
                icona.setScaleType(ScaleType.CENTER_INSIDE);
            }

            if (DEBUG) {
                Log.d(TAG, "Test thumb url:scale:" + icona.getScaleType().toString());
            }

            // For a non-empty URL, any existing maxsize parameter is cut out and maxsize=250 is
            // appended. Example: "h/t?id=5&maxsize=64&x=1" splits into "h/t?id=5" and "&x=1",
            // joins to "h/t?id=5&x=1", and ends as "h/t?id=5&x=1&maxsize=250".
            if (currentThumb.length() > 0) {
                // sostituisco maxsize per avere un thumbnail migliore
                if (currentThumb.indexOf("maxsize=") != -1) {
                    String partA = currentThumb.substring(0, currentThumb.indexOf("maxsize="));
                    String partB = currentThumb.substring(currentThumb.indexOf("maxsize="));
                    if (partA.endsWith("&")) {
                        partA = partA.substring(0, partA.length() - 1);
                    }
                    if (partB.indexOf("&") != -1) {
                        partB = partB.substring(partB.indexOf("&"));
                    }
                    else {
                        partB = "";
                    }

                    currentThumb = partA + partB;
                }

                // The separator depends on whether a query string is already present, so "h/t"
                // becomes "h/t?maxsize=250".
                if (currentThumb.indexOf("?") != -1) {
                    currentThumb += "&maxsize=250";
                }
                else {
                    currentThumb += "?maxsize=250";
                }

                if (DEBUG) {
                    Log.d(TAG, "Final thumb: " + currentThumb);
                }
            }

            UrlImageViewHelper.setUrlDrawable(icona, currentThumb, null, 120000L); // 2 minuti

            // Old rows are removed first, so each call shows only the current node's details.
            _dettagli.removeAllViews();

            // An empty value produces no row, so between zero and four rows appear.
            if (current.getRealPath().length() > 0) {
                AddDetail(getString(R.string.detail_path), current.getRealPath());
            }

            if (current.getSize().length() > 0) {
                AddDetail(getString(R.string.detail_size), current.getSize());
            }

            if (current.getTextDate().length() > 0) {
                AddDetail(getString(R.string.detail_date), current.getTextDate());
            }
            if (current.getSV().length() > 0) {
                AddDetail(getString(R.string.detail_pc), current.getSV());
            }
            _shareBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add TextView in dettagli
     * 
     * @param title
     * @param dettaglio
     */
    private void AddDetail(String title, String dettaglio) {

        TextView th = new TextView(getActivity());
        th.setText(title);
        th.setTextSize(11.f);
        th.setTypeface(Typeface.DEFAULT_BOLD);

        TextView tv = new TextView(getActivity());
        try {
            // Plus signs are escaped to %2B first because URLDecoder turns + into a space; for
            // example, "a+b%20c" is shown as "a+b c". A malformed escape such as a trailing "%"
            // throws IllegalArgumentException, and the raw text is shown instead.
            tv.setText(URLDecoder.decode(dettaglio.replace("+", "%2B"), "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            tv.setText(dettaglio);
        }
        catch (IllegalArgumentException e) {
            tv.setText(dettaglio);
        }
        tv.setTextSize(11.f);
        tv.setTextColor(getResources().getColor(R.color.black));
        th.setTextColor(getResources().getColor(R.color.black));

        View _line = new View(getActivity());

        LinearLayout row = new LinearLayout(getActivity());

        // aligment XD
        th.setGravity(Gravity.RIGHT);

        int spaceFive = 5; // in dp
        int spaceTwo = 2;
        int spaceTen = 10;
        // pixel per 1 dp
        float spaceOne = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        spaceTwo = Math.round(spaceTwo * spaceOne);
        spaceTen = Math.round(spaceTen * spaceOne);
        spaceFive = Math.round(spaceFive * spaceOne);

        th.setPadding(0, 0, spaceFive, 0);

        LinearLayout.LayoutParams _thP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams _thD = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        _thP.setMargins(spaceFive, 0, spaceTen, 0);
        // Label and value share the row by weights 7 and 3 out of the weight sum of 10 set below.
        _thP.weight = (float) 7;
        _thD.weight = (float) 3;
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(th, _thP);
        row.addView(tv, _thD);

        row.setPadding(spaceFive, spaceTwo, spaceFive, spaceFive);

        // The separator fades from transparent to black and back across its width.
        _line.setBackgroundDrawable(new GradientDrawable(Orientation.RIGHT_LEFT, new int[] { Color.TRANSPARENT, 0xFF000000, Color.TRANSPARENT }));

        row.setWeightSum(10);

        _dettagli.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The separator is one dp high, rounded to whole pixels.
        _dettagli.addView(_line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(spaceOne)));
    }

    /**
     * Only records the position; within this fragment, only onSaveInstanceState reads it
     * afterwards.
     */
    private void UpdateContent(int position) {
        if (DEBUG) {
            Log.d(TAG, "Cliccato su posizione della lista testuale");
        }

        mCurPosition = position;
    }

    /**
     * Mi permette di selezionare un titolo nella lista come se l'utente l'avesse cliccato
     */
    public void selectPosition(int position) {
        if (DEBUG) {
            Log.d(TAG, "carica posizione" + position);
        }
        UpdateContent(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onActivityCreated reads back.
        outState.putInt("listPosition", mCurPosition);
    }

    /**
     * Invio Di una condivisione con parametri immessi...
     */
    public void StartShare(boolean useFacebook, boolean useTwitter, String to, String timeShare, FileNode node, String obj, String pw) {
        if (DEBUG) {
            Log.d(TAG, "Ricevo Share Action..");
        }

        // Salvo nel DB
        if (to.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("email", to);
            getActivity().getContentResolver().insert(EmailProvider.CONTENT_URI, values);

        }

        Intent iShare = new Intent("request_share");
        // setPackage limits delivery of the share request to receivers inside this application's
        // package.
        iShare.setPackage(getActivity().getPackageName());
        iShare.putExtra("useFacebook", useFacebook);
        iShare.putExtra("useTwitter", useTwitter);
        iShare.putExtra("to", to);
        iShare.putExtra("timeShare", timeShare);
        // The node passed in travels inside the intent, so the receiver gets that node rather than
        // currentNode.
        iShare.putExtra("currentItem", node);
        iShare.putExtra("obj", obj);
        iShare.putExtra("pw", pw);

        if (DEBUG) {
            Log.d(TAG, "Invio Share Action..");
        }

        getActivity().sendBroadcast(iShare);
    }

}
