/*
 * Plain holder of public, freely mutable fields that callers read and write directly, with no
 * behaviour of its own.
 */
package com.veltaro.dati;

public class UserInfo {

	public float percenutale;
	public float percentualemb;
	public String expire;
	public float spaziototale;
	public float freeSpace;
	public float freePercentage;
	public boolean isUnlimited;
}
