/*
 * Holds offer and trial values as public strings, with a freeKey enum whose constants match the
 * field names one for one.
 */
package com.veltaro.dati;

public class FreeInfo {
	public enum freeKey {
		code, offer_price, offer_space, free_space, free_length_days, account_option_mask, invte_amnt, trialmode
	}

	public String code;
	public String offer_price;
	public String offer_space;
	public String free_space;
	public String free_length_days;
	public String account_option_mask;
	public String invte_amnt;
	public String trialmode;

}
