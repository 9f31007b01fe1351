package com.veltaro.server;

import android.content.Intent;

interface IUploadService {
	void getServizio();
	boolean getIsRunning();
	void avviaUpload(in Intent i);
	int remoteProcessPid();
	void avviaUploadGallery(in Intent i);
	void aggiornaDatiUtente(in Intent i);
}
