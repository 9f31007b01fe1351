package com.veltaro.object;

/**
 * Reply to the upload check (a=hi): resp, delay in ms, segment size (-1 = none), next segment (-1 = none).
 */
public class doyouhaveitresponse {
	public int resp;
	/**
	 * delay defaults to 0 and both segment fields to -1 when the reply lacks them.
	 */
	public long delay;
	public long segsize;
	public long resume_segment;
}
