/*
 * Tablet-package activity that adds nothing of its own and takes all its behavior from
 * main_tablet.
 */
package com.veltaro.activity.tablet;

import com.veltaro.activity.main_tablet;

public class main extends main_tablet 
{

}
