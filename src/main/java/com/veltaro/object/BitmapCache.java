package com.veltaro.object;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * La Classe BitmapCache implementa una cache di bitmap.
 * La cache viene istanziata con una dimensione passata dal costruttore
 * e durante il suo funzionamento la dimensione non cambierà.
 *
 * */
public class BitmapCache implements ImageViewTouchBase.Recycler {

    /**
     * A slot in the cache; mPos -1 marks it free and url Integer.MIN_VALUE matches no key in
     * normal use.
     */
    public static class Entry {
        int mPos;
        Bitmap mBitmap;
        int url;

        public Entry() {
            clear();
        }

        public void clear() {
            mPos = -1;
            mBitmap = null;
            url = Integer.MIN_VALUE;
        }
    }

    private final Entry[] mCache;

    /**
     * The number of slots is fixed here and never changes.
     */
    public BitmapCache(int size) {
        mCache = new Entry[size];
        for (int i = 0; i < mCache.length; i++) {
            mCache[i] = new Entry();
        }
    }

    private Entry findEntry(int myurl) {
        for ( Entry e : mCache) {
            if ( myurl==e.url ) return e;
        }
        return null;
    }

    private int findEntryPos(int myurl) {
        int pos = 0;
        for ( Entry e : mCache) {
            if ( myurl==e.url ) return pos;
            pos++;
        }
        return -1;
    }

    public synchronized Bitmap getBitmap(int _url) {

        Log.d("ALBUM", "SONO LA CACHE" + mCache.length);

        Entry e = findEntry(_url);
        return e != null ? e.mBitmap : null;
    }

    public synchronized void put(int url, Bitmap bitmap) {

        // Find an entry if it already exists
        Entry e = findEntry(url);
        // An existing key keeps its old bitmap; the new one is not stored and not recycled.
        if (e != null) return;

        // If not, get one
        Entry best = null;
        int pos = findEntryPos(url);
        // Since the key was not found above, pos always starts at 0 here.
        if ( pos==-1 ) pos = 0;
        // Takes the first free slot; when none is free it takes the slot filled longest ago, and
        // the new entry gets the next position after the newest.
        for ( Entry entry : mCache) {
            if ( entry.mPos == -1 ) {
                best = entry;
                break;
            }
            if ( best == null || entry.mPos < best.mPos ) best = entry;
            pos = Math.max(pos, entry.mPos + 1);
        }

        // The evicted bitmap is recycled, so callers must not keep drawing it.
        if ( best.mBitmap != null ) best.mBitmap.recycle();

        best.url = url;
        best.mPos = pos;
        best.mBitmap = bitmap;
    }


    public synchronized void clear() {
        for ( Entry e : mCache) {
            if ( e.mBitmap != null ) e.mBitmap.recycle();
            e.clear();
        }
    }

    public synchronized boolean hasBitmap(int url) {
        Entry e = findEntry(url);
        return e != null;
    }

    /**
     * Bitmaps still held by a used slot are kept; any other bitmap is recycled.
     */
    @Override
    public synchronized void recycle(Bitmap b) {
        for ( Entry e : mCache) {
            if ( e.mPos != -1 ) {
                if ( e.mBitmap == b ) {
                    return;
                }
            }
        }
        b.recycle();
    }
}
