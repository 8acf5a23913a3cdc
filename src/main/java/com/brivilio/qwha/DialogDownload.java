/*
 * Shows a progress dialog with the loading text; it has no cancel handling of its own.
 */
package com.brivilio.qwha;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class DialogDownload extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		QWHAClientActivity activity = (QWHAClientActivity)getActivity();
		activity.checkResetLocale();

		ProgressDialog d = new ProgressDialog(activity);
		d.setMessage(getString(R.string.text_loading));

        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the search key is swallowed; back and other keys keep their default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
                return false;
            }
        });

		return d;
	}

}
