/*
 * Lists the UI names held by the client activity and loads the one the user picks. The load runs
 * on a worker thread behind a progress dialog, and its result is applied back on the UI thread.
 * There, changed connection settings are saved and the old control client is stopped before the
 * appliance state and UI node tree are rebuilt. A failure closes the progress dialog and shows an
 * error with the exception message.
 */
package com.brivilio.qwha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class DialogUINames  extends DialogFragment {

	
    /**
     * Byte-array equality that accepts nulls: two nulls match, one null does not, and arrays match
     * only with equal length and every byte equal, e.g. {1,2} and {1,3} differ at index 1.
     */
    private static boolean isSameKey(byte[] k1, byte[] k2) {
    	boolean same = false;
    	if(!((k1 == null && k2 != null) || (k1 != null && k2 == null))) {
	    	if(k1 == null && k2 == null) {
	    		same = true; 
	    	} else {
		    	if(k1.length == k2.length) {
		    		for(int i = 0; i < k1.length; i++) {
		    			if(k1[i] != k2[i]) {
		    				return same;
		    			}
		    		}
		    		same = true;
		    	}
	    	}
    	}
    	return same;	
    }
    
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		final QWHAClientActivity activity = (QWHAClientActivity) getActivity();
		activity.checkResetLocale(); 
		// Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_ui_chooser_title);
        // Items come straight from activity.uiNames, so the clicked index selects from that array.
        builder.setItems(activity.uiNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The 'item' argument contains the index position
                // of the selected item
            	final String curUI = activity.uiNames[item];
    			activity.showProgressDialog();
    	    	// getUI runs off the UI thread; every view change goes back through runOnUiThread.
    	    	new Thread(new Runnable() {
    	   	    	public void run() {
    	   	    		try {
    	   	    			activity.clientCommission.getUI(curUI);
    	   	    			activity.runOnUiThread(new Runnable() {
    	   	    				public void run() {    	   	    					
 	   							activity.dismissCurrentDialog();
 	   							// A difference in host, either port, key, user or password saves
 	   							// the commission values and stops the control client so it is
 	   							// recreated with them.
 	   							if(!QWHAClientActivity.stringEqualAndValid(activity.settings.host, activity.clientCommission.host)
 	   									|| activity.settings.portSSL != activity.clientCommission.portSSL
 	   									|| activity.settings.portAES != activity.clientCommission.portAES
 	   									|| !DialogUINames.isSameKey(activity.settings.key, activity.clientCommission.key)
 	   									|| !QWHAClientActivity.stringEqualAndValid(activity.settings.user, activity.clientCommission.user)
 	   									|| !QWHAClientActivity.stringEqualAndValid(activity.settings.password, activity.clientCommission.password)) {
 	   								activity.settings.updateConfig(activity.clientCommission.host, activity.clientCommission.portSSL, activity.clientCommission.portAES,
 	   										activity.clientCommission.user, activity.clientCommission.password, activity.clientCommission.key);
 	   								if(activity.clientControl != null) {
 	   									activity.clientControl.stop();
 	   									activity.clientControl = null;
 	   								}
 	   							}
 	   							// Covers both the first start and a restart after the stop above. The
 	   							// client is created before resetUINode, so it gets the list to track.
 	   							boolean newClient = activity.clientControl == null;
 	   							if(newClient) {
 	   			    				activity.createControlClient();
 	   							}
 	   							// State and UI tree are rebuilt from the saved UI on every pick,
 	   							// even when the settings did not change.
 	   							QWHAApplianceState.init(activity.settings.ui);
 	   							activity.resetUINode(QWHAUINode.fromFlat(activity.settings.ui));
 	   							if(newClient) {
 	   			    				activity.clientControl.start();
 	   							}
    	   	    				}
    	   	    			});
    	   	    		} catch(final Exception ex) {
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
        Dialog d = builder.create();
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    
		    @Override        
		    public boolean onKey(DialogInterface dialog, int keyCode,
		            KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
		            return true; // Pretend we processed it
		        }
		        return false; // Any other keys are still processed as normal
		    }
		});
		return d;
    }
}
