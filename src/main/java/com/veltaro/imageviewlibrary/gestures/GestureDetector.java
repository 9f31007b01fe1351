package com.veltaro.imageviewlibrary.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	/**
	 * Riceve gli eventi touch, e notifica il listener.
	 * Ritorna vero se l'evento viene riconosciuto o confermato.
	 */
	boolean onTouchEvent(MotionEvent ev);

	/**
	 * Imposta l'interfaccia del listener
	 */
	void setOnGestureListener(OnGestureListener listener);

	/**
	 * True while a scale gesture is in progress.
	 */
	boolean isScaling();

}
