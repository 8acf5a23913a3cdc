/*
 * Reports a connection failure using the activity's error message and offers three ways on. Retry
 * restarts the client control, exit finishes the activity, and configure stops and drops the
 * client control before showing the configuration dialog.
 */
package com.brivilio.qwha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class DialogErrConnect extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final QWHAClientActivity activity = (QWHAClientActivity)getActivity();
		activity.checkResetLocale();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// The error message is read once, when the dialog is created, and put into the format
		// string.
		String text = String.format(getString(R.string.text_err_connect2), activity.errorMessage);
		
		builder.setMessage(text)
			.setPositiveButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Relies on clientControl still being set; only the configure button clears
					// it.
					activity.clientControl.start();
				}
			})
			.setNegativeButton(getString(R.string.menu_exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.finish();
				}
			})
			.setNeutralButton(getString(R.string.menu_config), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Clearing clientControl matters because DialogConfig0's dismiss handler
					// restarts it when it is non-null; with it null, leaving configuration without
					// a choice finishes the activity.
					if (activity.clientControl != null) {
						activity.clientControl.stop();
						activity.clientControl = null;
					}
					activity.showConfigDialog();
				}
			});
		
		Dialog d = builder.create();
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
                return false;
            }
        });
		
		return d;
	}
}
