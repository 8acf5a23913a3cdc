package com.brivilio.qwha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

/**
 * Shown when the UI names or a UI can't be had from the server. It leads back into configuration
 * or exits; it does not touch clientControl, which is still null on a first run.
 */
public class DialogErrGetUINames extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final QWHAClientActivity activity = (QWHAClientActivity)getActivity();
		activity.checkResetLocale();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		String text = String.format(getString(R.string.text_err_get_ui_names), activity.errorMessage);
		
		builder.setMessage(text)
			.setPositiveButton(getString(R.string.menu_config), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.showConfigDialog();
				}
			})
			.setNegativeButton(getString(R.string.menu_exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.finish();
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
