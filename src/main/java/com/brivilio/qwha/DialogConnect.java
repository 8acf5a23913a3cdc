/*
 * Shows a progress message while connecting. Cancelling it, for example with the back key, is
 * reported to the client control as a connection timeout.
 */
package com.brivilio.qwha;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

final public class DialogConnect extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final QWHAClientActivity activity = (QWHAClientActivity)getActivity();
		activity.checkResetLocale();

		ProgressDialog d = new ProgressDialog(getActivity());
		d.setMessage(getString(R.string.text_connecting));
		d.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// clientControl must be non-null whenever this dialog can be cancelled.
				activity.clientControl.onConnectionTimeout();
			}
		});
		
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the search key is swallowed, so back still cancels and triggers the timeout
                // path.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
                return false;
            }
        });
		
		return d;
	}

}
