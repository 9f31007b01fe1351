/*
 * Serializable record of public fields carrying one upload item: file name, key, segment number,
 * length, ID and checksum, destination path, credentials, token, notification ID and grouping.
 */
package com.veltaro.net;

import java.io.Serializable;

public class uploaditem implements Serializable{

	private static final long serialVersionUID = -9104972510284492032L;
	public String filename;
	public String key;
	public boolean issegmented;
	public int segmento;
	public int segmentLen;
	public String path;
	public int notificationID;
	public String[] credenziali;
	public int arrayID;
	public boolean sending;
	public int segmentID;
	public String token;
	public String segmentChecksum;
	public boolean isGrouped;
	public String groupName;
	
}
