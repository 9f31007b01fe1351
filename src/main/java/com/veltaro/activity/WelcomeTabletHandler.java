/*
 * Callbacks for a dialog opening and for its closing, which passes back a message and a username.
 */
package com.veltaro.activity;

public interface WelcomeTabletHandler
{
    public void onDialogOpen();
    public void onDialogClose(String message, String username);
}
