/*
 * Collects host, two ports, user and password in a dialog prefilled from the activity's settings.
 * On Next it builds a remote commission client on a background thread and asks it for UI names.
 * The UI thread then closes the progress dialog and shows either the list of names or an error
 * with the exception's message. It differs from the legacy form only in having a second port
 * field.
 */
package com.brivilio.qwha;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class DialogConfigNew extends DialogFragment
{
	QWHAClientActivity activity;
	
	TextView tbHost;
	TextView tbPortSSL;
	TextView tbPortAES;
	TextView tbUser;
	TextView tbPassword;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = (QWHAClientActivity)getActivity();
		activity.checkResetLocale();

		Dialog d = new Dialog(activity) {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				setContentView(R.layout.dialog_config_v2);
				
				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				tbHost = (TextView)findViewById(R.id.cbConfigHost);
				if (activity.settings.host != null) {
					tbHost.setText(activity.settings.host);
				}
				tbUser = (TextView)findViewById(R.id.tbConfigUser);
				if (activity.settings.user != null) {
					tbUser.setText(activity.settings.user);
				}
				tbPassword = (TextView)findViewById(R.id.tbConfigPassword);
				if (activity.settings.password != null) {
					tbPassword.setText(activity.settings.password);
				}
				tbPortSSL = (TextView)findViewById(R.id.tbConfigPortSSL);
				// Each port is shown only when positive, so a setting of zero or less leaves its
				// field empty.
				if (activity.settings.portSSL > 0) {
					tbPortSSL.setText(Integer.toString(activity.settings.portSSL));
				}
				tbPortAES = (TextView)findViewById(R.id.tbConfigPortAES);
				if (activity.settings.portAES > 0) {
					tbPortAES.setText(Integer.toString(activity.settings.portAES));
				}

				Button btNext = (Button)findViewById(R.id.btConfigNext);
				btNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The config dialog closes and the progress dialog shows before the worker
						// starts; both UI-thread callbacks dismiss the current dialog to close
						// that progress dialog.
						dismiss();
						activity.showProgressDialog();
						new Thread(new Runnable() {
							public void run() {
								try {
									String host = tbHost.getText().toString();
									// Both ports must parse; empty or non-numeric text in either
									// throws NumberFormatException, which the catch shows as the
									// error dialog.
									int portSSL = Integer.parseInt(tbPortSSL.getText().toString());
									int portAES = Integer.parseInt(tbPortAES.getText().toString());
									String user = tbUser.getText().toString();
									String password = tbPassword.getText().toString();
									// The client is stored on the activity before the lookup, so
									// it stays there even when the lookup then fails.
									activity.clientCommission = new QWHARemoteClientCommission(
										activity,
										host,
										portSSL,
										portAES,
										user,
										password);
									final String[] uis = activity.clientCommission.getUINames();
									// A null or empty list becomes an exception, so it takes the
									// same error path as a failed connection.
									if (uis == null || uis.length == 0) throw new Exception("No UI found on server.");
									// Dialogs may only be touched on the UI thread, so results are
									// posted there.
									activity.runOnUiThread(new Runnable() {
										public void run() {
											activity.dismissCurrentDialog();
											activity.showUINamesDialog(uis);
										}
									});
								} catch (final Exception ex) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											activity.dismissCurrentDialog();
											activity.showGetUINameErrorDialog(ex.getMessage());
										}
									});
								}
							}
						}).start();
					}
				});
            }
		};

		d.setTitle(R.string.dialog_config_title);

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
