/*
 * Callback receiving the clicked grid position and its category tag.
 */
package com.veltaro.widget;

public interface SearchButtonsListener {
	void onClick(int position, String tag);
}
