/*
 * Immutable value object holding a name, a query string and a drawable int, all set once in the
 * constructor and read through getters.
 */
package com.veltaro.dati;

public class QuickSearch {

	public QuickSearch (String name,String query,int drawable)
	{
		_name=name;
		_query=query;
		_drawable=drawable;
	}
	private String _name,_query;
	private int _drawable;
	
	public String getName(){ return _name; }
	public String getQuery(){ return _query; }
	public int getDrawable(){ return _drawable; }
	
}
