/*
 * Declares an empty class with no fields or methods.
 */
package com.veltaro.server;

public class UserService  {
}
