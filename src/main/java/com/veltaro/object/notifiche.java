package com.veltaro.object;

/**
 * One row of the upload notification: file id, progress in percent and file name.
 */
public class notifiche {
	private int fileId;
	private int progress;
	private String title;

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	/**
	 * Returns what setFileId stored; getFile returns what setTitle stored.
	 */
	public int getFileID() {
		return fileId;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFile() {
		return title;
	}
}
