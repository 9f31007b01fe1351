package com.veltaro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.veltaro.R;
import com.veltaro.adapter.PhotoAdapter;
import com.veltaro.dati.AlbumNode;
import com.veltaro.imageviewlibrary.PhotoViewAttacher;
import com.veltaro.utility.commonFunction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Full-screen pager that shows the photos passed in the intent, with title and action panels that
 * auto-hide.
 */
@SuppressLint("NewApi")
public class ViewImage2 extends Activity {
	static final String TAG = "ViewImage2";

    DisplayImageOptions opzioni_thumb;
    
	ViewPager viewPager;
	/**
	 * -1 means no position chosen yet; onResume only moves the pager when it is 0 or more.
	 */
	int 		mCurrentPosition=-1;
	PhotoAdapter mAllImages;
	PhotoViewAttacher mAttacher;
	private boolean mMostraAzioni;
	private RelativeLayout mTitlePanel;
	private RelativeLayout mActionIconPanel;
	private Handler mHandler;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	/*****************************
    	 * IMAGE LOADER
    	 *****************************/
        opzioni_thumb = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .delayBeforeLoading(0)
        // l'immagine viene messa in cache su disco
        .cacheOnDisk(true)
        // considero le opzioni EXIF dell'immagine, in modo da 
        // riportarla correttamente in verticale se necessario.
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        // leggero fade in
        .displayer(new FadeInBitmapDisplayer(300))
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
            	
    	
        // Image options are built before super.onCreate; they only need to exist before the pager
        // inflates items.
        super.onCreate(savedInstanceState);
		// accedo alla schermata intera
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.viewimage_2);
		if (getActionBar()!=null)
			getActionBar().hide();
		mMostraAzioni=false;
		mHandler = new Handler();
		mCurrentPosition = -1;
		// Without a "photos" extra initImage replaces it with the application's list (may be null).
		mAllImages = new PhotoAdapter();
		initImage(getIntent());
		mTitlePanel = (RelativeLayout)findViewById(R.id.action_icon_panel_bottom);
		mActionIconPanel = (RelativeLayout)findViewById(R.id.action_icon_panel);
		viewPager = (ViewPager)findViewById( R.id.view_pager );
		
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		
		// predispongo il pager
		viewPager.setOnPageChangeListener(cambioFoto);
		viewPager.setAdapter( adapter );
		
	}
    
	
    /**
     * Fills the photo list from the "photos" extra, else from the application's list, reads the
     * start index from "currentPhoto", and finishes the activity if no photos remain.
     */
    private void initImage(Intent currentIntent) {
    	/**************************
    	 * ANALYTICS
    	 **************************/
		if (commonFunction.getAnalyticsEnabled())
		{
			Tracker tracker = EasyTracker.getInstance(this);
			tracker.send(MapBuilder.createEvent("album2",
	                "Richiesta-Apetura-Foto", 
	                "OnStart View Image", null)
	             .build());
		}
		if (currentIntent != null)
    	{
    		if(currentIntent.hasExtra("photos")){
    			// l'arrayParcellabile delle immagini presenti nell'album o sezione
    			ArrayList<?> dati = currentIntent.getParcelableArrayListExtra("photos");
    			// se ho delle immagini associo aggiungo la foto alla lista
    			if (dati != null)
    			{
    				//alla partenza setto l'elenco delle immagini
	    			if (mAllImages == null)
	    				mAllImages = new PhotoAdapter();

    				// Entries that are not AlbumNode are silently skipped, so the shown count can
    				// be lower than the extra's size.
    				for (int i=0 ; i<dati.size() ;i++  ){
			    		if (dati.get(i) instanceof AlbumNode)
				    		mAllImages.addFile( (AlbumNode) dati.get(i));
    				}
	    		} 
    		} else {
	    		mAllImages = ((com.veltaro.app.veltaroApp) getApplication()).getPhotoList();
	    		if (commonFunction.getAnalyticsEnabled())
	    		{
	    			Tracker tracker = EasyTracker.getInstance(this);
	    			tracker.send(MapBuilder.createEvent("album",
	    					"Richiesta-Apetura-Foto [ERROR]", 
	    	                "OnStart View Image - NO PHOTOS", null)
	    	             .build());
	    		}
    		}
    		
    		// in posizione currentPosition ho l'indice della foto che il sistema si deve aprire.
    		if(currentIntent.hasExtra("currentPhoto"))
    		{
    			// se non ho ancora impostato la corrente posizione
    			if (mCurrentPosition == -1)
    				mCurrentPosition = currentIntent.getIntExtra("currentPhoto",0);
    		} else {
	    		if (commonFunction.getAnalyticsEnabled())
	    		{
	    			Tracker tracker = EasyTracker.getInstance(this);
	    			tracker.send(MapBuilder.createEvent("album",
	    					"Richiesta-Apetura-Foto [ERROR]", 
	    	                "OnStart View Image - NO CURRENTPHOTO", null)
	    	             .build());
	    		}
    		}
    	} else {
    		if (commonFunction.getAnalyticsEnabled())
    		{
    			Tracker tracker = EasyTracker.getInstance(this);
    			tracker.send(MapBuilder.createEvent("album",
    					"Richiesta-Apetura-Foto [ERROR]", 
    	                "OnStart View Image - NO INTENT", null)
    	             .build());
    		}
    	}
    	
    	// se non ho impostato nessun elenco chiudo l'activity
    	if (mAllImages == null){
    		
    		// *** ANALYTICS ***
    		if (commonFunction.getAnalyticsEnabled())
    		{
    			Tracker tracker = EasyTracker.getInstance(this);
    			tracker.send(MapBuilder.createEvent("album",
    					"Richiesta-Apetura-Foto [ERROR]", 
    	                "OnStart View Image - NO PHOTOS LIST[Array]", null)
    	             .build());
    		}
    		
    		setResult(RESULT_OK);
    		finish();
    	}
    	else
    	{
    		// Count here is the adapter's count; the pager itself sizes from getList().
    		int count = mAllImages.getCount();
    		// se l'elenco delle foto da mostrare è vuoto.
    		if (count == 0)
    		{
    			// *** ANALYTICS ***
    			if (commonFunction.getAnalyticsEnabled())
    			{
    				Tracker tracker = EasyTracker.getInstance(this);
    				tracker.send(MapBuilder.createEvent("album",
    						"Richiesta-Apetura-Foto [ERROR]", 
    		                "OnStart View Image - PHOTOS LIST[Count=0]", null)
    		             .build());
    			}
    			setResult(RESULT_OK);
        		finish();
    		}
    		else
    		{
    			// controllo che la posizione richiesta sia un valore valido
    			if (count<=mCurrentPosition)
        			mCurrentPosition = count-1;
    			
        		// *** ANALYTICS ***
        		if (commonFunction.getAnalyticsEnabled())
        		{
        			Tracker tracker = EasyTracker.getInstance(this);
        			tracker.send(MapBuilder.createEvent("album",
        					"Richiesta-Apetura-Foto", 
        	                "OnStart View Image - OK Foto:["+mAllImages.getCount() +"], Richiesta:["+mCurrentPosition+"]", null)
        	             .build());
        		}
    		}
    	}
    }
     
    
    
    @Override
    protected void onPause() {
    	// stoppo l'image loader
    	ImageLoader.getInstance().stop();
    	// Restores the action bar when leaving, since onResume hides it again.
    	if (getActionBar()!=null)
			getActionBar().show();

    	super.onPause();
    }



	@Override
    protected void onResume() {
    	super.onResume();
    	ImageLoader.getInstance().resume();
    	// se ho impostato una posizione corrente la setto
    	if (mCurrentPosition>-1)
    	{
    		// Jumps to the requested photo each resume, so returning to the activity resets the
    		// pager to the last selected page.
    		viewPager.setCurrentItem(mCurrentPosition);
    		aggiornaTitolo(mCurrentPosition);
    		mostraTitolo();
    	}
    	
    	if (getActionBar()!=null)
			getActionBar().hide();
    	
    } 
    
    
    private class ImagePagerAdapter extends PagerAdapter 
    {
        private LayoutInflater inflater;
        public ImagePagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Reports zero pages when there is no list, so instantiateItem is never called on an
            // empty set.
            return (mAllImages == null || mAllImages.getList() == null)?0:mAllImages.getList().size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        // istanzia l'oggetto da mostrare all'interno del contenitore
        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
        	
            View imageLayout = inflater.inflate(R.layout.viewimage2_imageitem, view, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            
            // setto il tag id
        	imageView.setTag(R.id.IMAGEVIEW_POSITION_ID,""+position);
        	if (commonFunction.isDEBUG) Log.d("IMAGE2","TEST...istanzio item POS:"+position+", CurrentItem:"+mCurrentPosition);

            // imposto il nuovo attacher
            mAttacher = new PhotoViewAttacher(imageView);

            if (commonFunction.isDEBUG) Log.d(TAG,"Carico l'immagine...POS:"+position+", CurrentItem:"+mCurrentPosition);
            
            AlbumNode currentImage = mAllImages.getList().get(position);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // imposto i listener per il loading dell'immagine
            ImageLoader.getInstance().displayImage(currentImage.getLink(), imageView, opzioni_thumb, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                	spinner.setVisibility(View.VISIBLE);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                	spinner.setVisibility(View.GONE);
                	if (commonFunction.isDEBUG) Log.d(TAG,"Errore loading image...");
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                	if (commonFunction.isDEBUG) Log.d(TAG,"Image caricata..."+imageUri);
                	// se il layout dei titoli è nascosto lo mostro
                	mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mostraTitolo();
						}
					}, 250);
                	spinner.setVisibility(View.GONE);
                }
            });

            // aggiungo al contenitore la view che ho appena creato
            view.addView(imageLayout, 0);
            
            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					if (commonFunction.isDEBUG) Log.d(TAG,"TAP SUll'Immagine corrente");
					// The 250 ms delay runs the toggle after the tap event finishes; mMostraAzioni
					// decides whether this tap shows or hides.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mMostraAzioni)
								nascondiTitolo();
							else
								mostraTitolo();
						}
					}, 250);
				}
            });
            
            return imageLayout;
        }

        // distruggo il contenitore
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

	private void aggiornaTitolo(int posizione) {
		// controllo che la posizione sia valida
		if (mAllImages != null && posizione> -1 && posizione<=mAllImages.getCount())
			if (findViewById(R.id.title)!= null)
			{
				AlbumNode cImage = mAllImages.getList().get(posizione);
				TextView titleView = (TextView) findViewById(R.id.title);
				titleView.setText(cImage.getTitle());
		}
	}
	
	private void mostraTitolo() {
		// mostro il pannello delle azioni e quello del titolo
		if (mActionIconPanel!=null)
			if (mActionIconPanel.getVisibility()!=View.VISIBLE)
				mActionIconPanel.setVisibility(View.VISIBLE);
		if (mTitlePanel!=null)
			if (mTitlePanel.getVisibility()!=View.VISIBLE)
				mTitlePanel.setVisibility(View.VISIBLE);
		
		// dopo 5 secondi nascondo i menu con le opzioni
		mHandler.postDelayed(new Runnable() {
			public void run() {
				nascondiTitolo();
			}
		}, 5000);
		
		mMostraAzioni = true;
	}
	
	private void nascondiTitolo() {
		// nascondo il pannello delle azioni e quello del titolo
		if (mActionIconPanel!=null)
			if (mActionIconPanel.getVisibility()!=View.GONE)
				mActionIconPanel.setVisibility(View.GONE);
		if (mTitlePanel !=null)
			if (mTitlePanel.getVisibility()!=View.GONE)
				mTitlePanel.setVisibility(View.GONE);

		// setto il flag che il menu non devo mostrare il menu
		mMostraAzioni = false;
	}
	
    // al cambio pagina aggiorno posizione corrente, titolo e attacher
    private ViewPager.OnPageChangeListener cambioFoto = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {

			Log.d(TAG,"[ViewPage] -> Cambio Immagine corrente newPos:"+position+", OldPos:"+mCurrentPosition);
			// Stored so a later onResume restores this page.
			mCurrentPosition = position;
	    	aggiornaTitolo(position);
	    	// imposto il titolo
			mostraTitolo();
			
			// se ho un controller lo aggiorno
			if (mAttacher != null)
				mAttacher.update();
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

}
