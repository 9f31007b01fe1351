package com.veltaro.utility;

/**
 * enumeratore dei comandi supportati dal webservice
 * 
 * @see {@link responseXML}
 */
public enum Comandi {
	/**
	 * Constant names are used as-is, so renaming one changes every use of its name.
	 */
	loginuser, mostrecent, search, share, album_year, album_month, album_list, folder, authtoken, createuser, upgradeuser, getSocialShareUrl, userInfo, setJFavorites, renewToken, freeinfo, newshare
}
