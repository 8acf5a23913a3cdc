/*
 * Collects host, one port, user and password in a dialog prefilled from the activity's settings.
 * On Next it builds a remote commission client on a background thread and asks it for UI names.
 * The outcome goes back to the UI thread, which closes the progress dialog and shows either the
 * list of names or an error with the exception's message.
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

public class DialogConfigLegacy extends DialogFragment
{
	QWHAClientActivity activity;
	
	TextView tbHost;
	TextView tbPort;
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

				setContentView(R.layout.dialog_config);
				
				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				tbHost = (TextView)findViewById(R.id.cbConfigHost);
				tbPort = (TextView)findViewById(R.id.tbConfigPortSSL);
				tbUser = (TextView)findViewById(R.id.tbConfigUser);
				tbPassword = (TextView)findViewById(R.id.tbConfigPassword);

				if (activity.settings.host != null) {
					tbHost.setText(activity.settings.host);
				}
				// The port is shown only when positive, so an unset port of zero or less leaves
				// the field empty.
				if (activity.settings.portSSL > 0) {
					tbPort.setText(Integer.toString(activity.settings.portSSL));
				}
				if (activity.settings.user != null) {
					tbUser.setText(activity.settings.user);
				}
				if (activity.settings.password != null) {
					tbPassword.setText(activity.settings.password);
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
									// Empty or non-numeric text throws NumberFormatException here,
									// which the catch turns into the error dialog.
									int port = Integer.parseInt(tbPort.getText().toString());
									String user = tbUser.getText().toString();
									String password = tbPassword.getText().toString();
									// The legacy form has a single port, so -1 is passed where the
									// new form passes its second port.
									activity.clientCommission = new QWHARemoteClientCommission(
										activity,
										host,
										port,
										-1,
										user,
										password);
									final String[] uis = activity.clientCommission.getUINames();
									// A null or empty list becomes an exception, so it reaches the
									// same error path as a failed connection.
									if (uis == null || uis.length == 0) throw new Exception("No UI found on server.");
									// Dialogs may only be touched on the UI thread, so results are
									// posted there rather than shown from the worker.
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
