/*
 * Callback run when the confirm dialog's first button is pressed.
 */
package com.elratix.androidchess.utils;

public interface ConfirmDlgDelegate {
	public void didFinishConfirm();
}
