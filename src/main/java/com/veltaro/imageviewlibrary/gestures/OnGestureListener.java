package com.veltaro.imageviewlibrary.gestures;

/**
 * Interfaccia di listener per le gestures, per interpretare i movimenti della
 * TouchImageView
 */
public interface OnGestureListener  {

	/**
	 * Azioni da intraprendere per il movimento di trascinamento
	 * 
	 * @param dx distanza orizzontale
	 * @param dy distanza verticale
	 */
	public void onDrag(float dx, float dy);

	/**
	 * Azioni da intraprendere per il movimento di ridimensionamento
	 * 
	 * @param scaleFactor fattore di scala
	 * @param focusX origine orizzontale dello scaling
	 * @param focusY origine verticale dello scaling
	 */
	public void onScale(float scaleFactor, float focusX, float focusY);

	/**
	 * Azioni da intraprendere per il movimento di lancio.
	 * 
	 * @param velocityX velocità orizzontale
	 * @param velocityY velocità verticale
	 */
	public void onFling(float startX, float startY, float velocityX, float velocityY);

}
