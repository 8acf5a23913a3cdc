/*
 * Shows a dial for setting an appliance's light level and sends the chosen level once the dial has
 * stopped moving. Each dial move restarts a 250 ms check. The check sends only when the level is
 * unchanged since the previous check, no earlier send awaits acknowledgement and the outgoing
 * queue is empty; otherwise it re-arms itself. A state-change listener registered in onCreate
 * records the acknowledged level and clears the wait, and dismissing or cancelling removes that
 * listener and any pending check.
 */
package com.brivilio.qwha;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mindtherobot.samples.dialview.DialModel;
import com.mindtherobot.samples.dialview.DialView;

public class DialogDimmer extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		QWHAClientActivity activity = (QWHAClientActivity)getActivity();
		activity.checkResetLocale();

		DialogDimmerClass d = new DialogDimmerClass(activity);
		// Must be set before the dialog is shown, since its dismiss and cancel listeners call into
		// it.
		d.fragment = this;
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
                return false;
            }
        });
		
		return d;
	}
	
	private static final class DialogDimmerClass extends Dialog
	{
		private static final long DIAL_CHECK_DELAY = 250L;
		private Handler mHandler = new Handler();
		QWHAClientActivity activity;
		/**
		 * The listeners below replace the fragment's own, so they hand each event on to it.
		 */
		DialogFragment fragment;
		TextView tbTitle;
		ProgressBar mLevel;
		DialView mDial;
		
		int applianceID;
		/**
		 * Level the dial currently shows.
		 */
		int onLevel;
		/**
		 * Level seen by the previous check; a send needs two checks in a row to see the same
		 * level.
		 */
		int lastCheckOnLevel;
		/**
		 * Last level reported by the appliance, or -1 when its state was invalid.
		 */
		int ackedOnLevel;
		/**
		 * True from a send until the next state report for this appliance, which blocks further
		 * sends.
		 */
		boolean waitingForAck;
		
		public DialogDimmerClass(Context context)
		{
			super(context);
			activity = (QWHAClientActivity)context;
		}

		public DialogDimmerClass(Context context, int theme)
		{
			super(context, theme);
			activity = (QWHAClientActivity)context;
		}
		
		public DialogDimmerClass(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
		{
			super(context, cancelable, cancelListener);
			activity = (QWHAClientActivity)context;
		}
		
		/**
		 * Must run after onCreate has looked up the views, since it writes to them.
		 */
		public void init(String title, int appliance_id, int level)
		{
			tbTitle.setText(title);
			applianceID = appliance_id;
			onLevel = level;
			ackedOnLevel = level;
			lastCheckOnLevel = level;
			waitingForAck = false;
			mLevel.setProgress(level);
			mDial.getModel().reset(level, 64, 256);
		}
		
		private Runnable mCheckDialState = new Runnable() {
			@Override
			public void run() {
				// Example: the dial stops at 100 with lastCheckOnLevel and ackedOnLevel at 80. The
				// first check sees 100 against 80, stores 100 and re-arms; the next one sees 100
				// twice, sends 100 and sets waitingForAck. If the level already equals
				// ackedOnLevel, the loop ends without sending.
				if (waitingForAck == false
					&& onLevel == lastCheckOnLevel
					&& activity.clientControl.outgoingQueueSize() == 0) {
					if (onLevel != ackedOnLevel) {
						activity.setLightOnLevel(applianceID, onLevel);
						waitingForAck = true;
					}
				} else {
					// Re-arming while waiting for acknowledgement keeps the loop alive until the
					// state report clears the wait.
					lastCheckOnLevel = onLevel;
					mHandler.postDelayed(mCheckDialState, DIAL_CHECK_DELAY);
				}
			}
        }; 
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_dimmer);
			
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Unregisters on dismiss as well as cancel, so the activity keeps no listener
					// for a closed dialog.
					activity.removeApplianceStateChangeListener(stateChangeListener);
					mHandler.removeCallbacks(mCheckDialState);
					fragment.onDismiss(dialog);
				}
			});

			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.removeApplianceStateChangeListener(stateChangeListener);
					mHandler.removeCallbacks(mCheckDialState);
					fragment.onCancel(dialog);
				}
			});
			
			tbTitle = (TextView)findViewById(R.id.dialog_title);
			mLevel = (ProgressBar)findViewById(R.id.mLevel);
			mDial = (DialView)findViewById(R.id.mDial);
			mDial.getModel().addListener(dialListener);
			
			int level = 0;
			if (activity.selectedUIState.isValid()) {
				byte[] data = activity.selectedUIState.getData();
				// The first state byte, masked to 0–255, is the start level; an invalid state
				// starts at 0.
				level = data[0] & 255;
			}
			init(activity.selectedUINode.getDisplayName(), activity.selectedUINode.getApplianceID(), level);
			
			activity.addApplianceStateChangeListener(stateChangeListener);
		}
		
		private ApplianceStateChangeListener stateChangeListener = new ApplianceStateChangeListener() {
			@Override
			public void onStateChanged(int appliance_id, QWHAApplianceState state) {
				if (applianceID == appliance_id) {
					if (state.isValid()) {
						ackedOnLevel = state.getLightOnLevel();
					} else {
						// -1 never equals a dial level here, so the next settled check resends.
						ackedOnLevel = -1;
					}
					waitingForAck = false;
				}
			}
		};
	  
	    private DialModel.Listener dialListener = new DialModel.Listener()
	    {
	        public void onDialPositionChanged(DialModel sender, int nicksChanged)
	        {
	            // listener to the dial model events
				onLevel = nicksChanged;
				mLevel.setProgress(onLevel);
				// Removing before posting leaves one pending check, so rapid moves keep pushing
				// the send back.
				mHandler.removeCallbacks(mCheckDialState);
				mHandler.postDelayed(mCheckDialState, DIAL_CHECK_DELAY);
	        }
	    };
	}
}
