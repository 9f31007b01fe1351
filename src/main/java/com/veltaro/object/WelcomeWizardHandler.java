/*
 * Single-method callback, onCloseWizard, for closing a welcome wizard.
 */
package com.veltaro.object;

public interface WelcomeWizardHandler {
	void onCloseWizard();
}
