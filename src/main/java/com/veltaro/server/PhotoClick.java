/*
 * Callback for taps on a photo, given by its index, and for sharing an album.
 */
package com.veltaro.server;

import com.veltaro.dati.AlbumNode;

public interface PhotoClick 
{
	void onPhotoClick(int photoIndex);
	
	void onShareClick(AlbumNode album);
}
