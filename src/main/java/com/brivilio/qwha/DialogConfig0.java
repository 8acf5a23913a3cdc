/*
 * Shows a list of configuration types and opens the legacy configuration dialog for the first
 * entry or the new one for any other. If the list is dismissed without a choice, it restarts the
 * existing client control when both it and a UI setting exist, and otherwise finishes the
 * activity.
 */
package com.brivilio.qwha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class DialogConfig0 extends DialogFragment
{
	/**
	 * Set before dismiss() in the item handler, so onDismiss knows a choice was made and neither
	 * restarts nor finishes.
	 */
	boolean proceedToNext = false;
	QWHAClientActivity activity;

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removes the fragment, so the chooser does not come back after a configuration change.
        super.onDismiss(dialog);
        if (!proceedToNext) {
        	if (activity.clientControl != null && activity.settings.ui != null) {
                // config exists, auto switch to main dialog
                activity.clientControl.start();
        	} else {
        		activity.finish();
        	}
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = (QWHAClientActivity)getActivity();
		activity.checkResetLocale();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.title_config_types);
		builder.setItems(R.array.config_types, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				proceedToNext = true;
				dismiss();
				// Index 0 is the first entry of config_types; every other index goes to the new
				// dialog.
				if (item == 0) {
					activity.showConfigDialogLegacy();
				} else {
					activity.showConfigDialogNew();
				}
            }
		});
		
		Dialog d = builder.create();
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the search key while the dialog is up; all other keys keep their
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
                return false;
            }
        });
		
		return d;
	}
}
