/*
 * Subclasses commonFunction without adding or overriding any member.
 */
package com.veltaro.utility;

public class testCM extends commonFunction {
}
