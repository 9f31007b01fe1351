/*
 * Progress report for the upload identified by array; one constructor carries fractional progress
 * and a segment, the other transferred and remaining bytes, leaving unset fields zero.
 */
package com.veltaro.net;

public class uploadprogress{
	public int byteRemain;
	public float progress;
	public int transferred;
	public int array;
	public int segment;
	public int totalSize;//in Bytes
	
	public uploadprogress(float prg, int item,int segmento,int _tsize){
		progress = prg;
		array = item;
		segment = segmento;
		totalSize = _tsize;
	}
	public uploadprogress(int item,int _transferred,int _tsize,int _br){
		transferred = _transferred;
		array = item;
		totalSize = _tsize;
		byteRemain = _br;
	}
}
