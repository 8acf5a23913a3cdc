/*
 * Shows a thermostat dialog for the appliance selected in the client activity and sends a changed
 * mode and set points back to it. The fragment only builds the inner dialog and swallows the
 * search key. The inner dialog inflates its layout in onCreate, then init copies the mode and
 * rounded set points from the activity's selected state into three working fields. The mode
 * spinner, the hold-to-repeat up and down buttons and the OK button all read and write those
 * fields, and only OK packs them into a byte array passed to the activity's setThermostat. Cool,
 * auto, program and program-cool modes use the cool point; heat, auto, program and program-heat
 * use the heat point.
 */
package com.brivilio.qwha;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import static com.brivilio.qwha.QWHAApplianceState.MODE_AUTO;
import static com.brivilio.qwha.QWHAApplianceState.MODE_COOL;
import static com.brivilio.qwha.QWHAApplianceState.MODE_FAN;
import static com.brivilio.qwha.QWHAApplianceState.MODE_HEAT;
import static com.brivilio.qwha.QWHAApplianceState.MODE_OFF;
import static com.brivilio.qwha.QWHAApplianceState.MODE_PROGRAM;
import static com.brivilio.qwha.QWHAApplianceState.MODE_PROGRAM_COOL;
import static com.brivilio.qwha.QWHAApplianceState.MODE_PROGRAM_HEAT;
import static com.brivilio.qwha.QWHAApplianceState.SIZE_THERMOSTAT;
import static com.brivilio.qwha.QWHAApplianceState.UNIT_C;
import static com.brivilio.qwha.QWHAApplianceState.UNIT_F;

public class DialogThermostat extends DialogFragment {
	
	/**
	 * Dialog holding the thermostat views and the working copy of mode and set points; each
	 * constructor casts its context, so it must be built with a QWHAClientActivity.
	 */
	static final class DialogThermostatInner extends Dialog {
	
	    TextView tbTitle;
	    TextView tbTemp;
	    TextView tbUnit;
	    TextView tbSetPointCool;
	    TextView tbSetPointHeat;
	    TextView tbLabelCool;
	    TextView tbLabelHeat;
	    Spinner tbMode;
	    ImageButton btUp;
	    ImageButton btDown;
	    Button btOK;
	    Button btCancel;
	    
	    /**
	     * Target appliance, sent with the bytes on OK and used to look up stored settings for a
	     * newly chosen mode.
	     */
	    int applianceID;
	    
	    /**
	     * Selected state as given to init; read for the starting values and, when valid, cloned as
	     * the base of the bytes sent on OK.
	     */
	    QWHAApplianceState state;
	    
	    public DialogThermostatInner(Context context) {
	    	super(context);
	    	// Throws ClassCastException unless the context is the client activity itself.
	    	activity = (QWHAClientActivity)context;
	    }

		public DialogThermostatInner(Context context, int theme) {
			super(context, theme);
			activity = (QWHAClientActivity)context;
		}

		public DialogThermostatInner(Context context, boolean cancelable,
				OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
			activity = (QWHAClientActivity)context;
		}

		void setTitle(String title) {
	    	tbTitle.setText(title);
	    }
	    
	    /**
	     * Milliseconds before the first repeat of a held arrow and between later repeats.
	     */
	    final private static long BUTTON_REPEAT_DELAY = 750;
	    /**
	     * Bound to the thread that builds the dialog; the repeat runnables are posted here and
	     * removed on release.
	     */
	    private Handler mHandler = new Handler();
	    QWHAClientActivity activity;
		
		/**
		 * Must run after onCreate has found the views, since every step here writes to them.
		 */
		void init(String title, int applianceID, QWHAApplianceState state) {
	    	tbTitle.setText(title);
	    	this.applianceID = applianceID;
	    	this.state = state;
			int unit = state.getThermostatUnit();
	    	// Any unit code above UNIT_C is treated as Fahrenheit; the label reads Celsius only
	    	// for exactly UNIT_C.
	    	if(unit > UNIT_C) {
	    		unit = UNIT_F;
	    	}
	    	String tu = activity.getString(R.string.thermostat_unit_f);
			if(unit == UNIT_C) {
				tu = activity.getString(R.string.thermostat_unit_c);
			}
			tbUnit.setText(tu);
			// Rounded to a whole degree for display, e.g. 71.5 shows as 72.
			int temp = (int)Math.round(state.getThermostatTemperature());
			tbTemp.setText(Integer.toString(temp));
			curMode = state.getThermostatMode();
			coolSetPoint = (int)Math.round(state.getThermostatCoolSetpoint());
			// A zero cool point becomes 77 only when the current mode does not use it, so a value
			// is ready for a later mode switch; in a cooling mode a zero stays and is shown.
			if(curMode != MODE_COOL && curMode != MODE_AUTO && curMode != MODE_PROGRAM && curMode != MODE_PROGRAM_COOL && coolSetPoint == 0) {
				coolSetPoint = 77;
			}
			heatSetPoint = (int)Math.round(state.getThermostatHeatSetpoint());
			// Same rule for the heat point, defaulting to 68.
			if(curMode != MODE_HEAT && curMode != MODE_AUTO && curMode != MODE_PROGRAM && curMode != MODE_PROGRAM_HEAT && heatSetPoint == 0) {
				heatSetPoint = 68;
			}
			// Mode values double as spinner positions. curMode is set first, so the spinner's own
			// selection callback sees no change and leaves the set points alone.
			tbMode.setSelection(curMode);
			refreshSetpointsDisplay();
			setVisibilityByMode(curMode);
	    }
		
		private void refreshSetpointsDisplay() {
			tbSetPointCool.setText(Integer.toString(coolSetPoint));
			tbSetPointHeat.setText(Integer.toString(heatSetPoint));
		}
		
		/**
		 * Off and fan hide both set points and the arrows; any other mode shows the arrows plus
		 * each set point whose mode group contains it. INVISIBLE keeps the layout space, so the
		 * dialog does not resize.
		 */
		private void setVisibilityByMode(int mode) {
			if(mode == MODE_OFF || mode == MODE_FAN) {
				tbLabelCool.setVisibility(View.INVISIBLE);
				tbLabelHeat.setVisibility(View.INVISIBLE);
				tbSetPointCool.setVisibility(View.INVISIBLE);
				tbSetPointHeat.setVisibility(View.INVISIBLE);
				btUp.setVisibility(View.INVISIBLE);
				btDown.setVisibility(View.INVISIBLE);
			} else {
				btUp.setVisibility(View.VISIBLE);
				btDown.setVisibility(View.VISIBLE);
				if(mode == MODE_COOL || mode == MODE_AUTO || mode == MODE_PROGRAM || mode == MODE_PROGRAM_COOL) {
					tbLabelCool.setVisibility(View.VISIBLE);
					tbSetPointCool.setVisibility(View.VISIBLE);
				} else {
					tbLabelCool.setVisibility(View.INVISIBLE);
					tbSetPointCool.setVisibility(View.INVISIBLE);
				}
				if(mode == MODE_HEAT || mode == MODE_AUTO || mode == MODE_PROGRAM || mode == MODE_PROGRAM_HEAT) {
					tbLabelHeat.setVisibility(View.VISIBLE);
					tbSetPointHeat.setVisibility(View.VISIBLE);
				} else {
					tbLabelHeat.setVisibility(View.INVISIBLE);
					tbSetPointHeat.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		/**
		 * Working values changed by the spinner and arrows; nothing reaches the appliance until
		 * OK.
		 */
		int curMode;
		int coolSetPoint;
		int heatSetPoint;
		
		/**
		 * Steps every set point the current mode uses by one; in auto and program both move,
		 * keeping their gap, e.g. heat 72 and cool 74 become 73 and 75.
		 */
		private void onSetPointUp() {
			if(curMode == MODE_COOL || curMode == MODE_AUTO || curMode == MODE_PROGRAM || curMode == MODE_PROGRAM_COOL) {
				coolSetPoint++;
			}
			if(curMode == MODE_HEAT || curMode == MODE_AUTO || curMode == MODE_PROGRAM || curMode == MODE_PROGRAM_HEAT) {
				heatSetPoint++;
			}
			refreshSetpointsDisplay();
		}
		
		/**
		 * Mirror of onSetPointUp, one degree down.
		 */
		private void onSetPointDown() {
			if(curMode == MODE_COOL || curMode == MODE_AUTO || curMode == MODE_PROGRAM || curMode == MODE_PROGRAM_COOL) {
				coolSetPoint--;
			}
			if(curMode == MODE_HEAT || curMode == MODE_AUTO || curMode == MODE_PROGRAM || curMode == MODE_PROGRAM_HEAT) {
				heatSetPoint--;
			}
			refreshSetpointsDisplay();
		}
		
		/**
		 * Reposts itself after each step, so a held arrow keeps stepping every 750 ms until the
		 * touch listener removes it.
		 */
		private Runnable mSetPointUp = new Runnable() {
		    public void run() {
		    	onSetPointUp();
		        mHandler.postDelayed(mSetPointUp, BUTTON_REPEAT_DELAY);
		    }
		};
		
		private Runnable mSetPointDown = new Runnable() {
		    public void run() {
		    	onSetPointDown();
		        mHandler.postDelayed(mSetPointDown, BUTTON_REPEAT_DELAY);
		    }
		};
	    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.widget_thermostat);
			// Set after setContentView: full screen width, height from the content.
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			tbTitle = (TextView)findViewById(R.id.dialog_title);
			tbTemp = (TextView)findViewById(R.id.thermostat_temp);
			tbUnit = (TextView)findViewById(R.id.thermostat_unit);
			tbSetPointCool = (TextView)findViewById(R.id.thermostat_setpoint_cool);
			tbSetPointHeat = (TextView)findViewById(R.id.thermostat_setpoint_heat);
			tbLabelCool = (TextView)findViewById(R.id.thermostat_label_cool);
			tbLabelHeat = (TextView)findViewById(R.id.thermostat_label_heat);
			tbMode = (Spinner)findViewById(R.id.thermostat_mode);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.thermostat_modes, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tbMode.setAdapter(adapter);
			tbMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	            @Override
	            public void onItemSelected(AdapterView<?> parent,
	                    View view, int pos, long id) {
	                
	            	// Acts only on a real change, which also skips the callback for the selection
	            	// made in init.
	            	if(curMode != pos) {
	            		// init setPoints, for the sake of pretty labels.
	            		if(pos == MODE_COOL || pos == MODE_PROGRAM_COOL ) {
	            			// Coming from auto or program the cool point is in use and kept.
	            			// Otherwise a zero cool point is read from the stored settings for
	            			// this appliance and target mode, accepted only at SIZE_THERMOSTAT
	            			// bytes, and falls back to 74.
	            			if(curMode != MODE_AUTO && curMode != MODE_PROGRAM) {
	            				if(coolSetPoint == 0) {
	            					byte[] sts = activity.settings.getThermostat(applianceID, pos);
	        						if(sts != null && sts.length == SIZE_THERMOSTAT) {
	        							coolSetPoint = (int)Math.round(QWHAApplianceState.getThermostatCoolSetpoint(sts));
	        						}
	            				}
	        					if(coolSetPoint == 0) {
	        						coolSetPoint = 74;
	        					}
	            			}
	            		} else if(pos == MODE_HEAT || pos == MODE_PROGRAM_HEAT) {
	            			// Same lookup for the heat point, with 70 as the fallback.
	            			if(curMode != MODE_AUTO && curMode != MODE_PROGRAM) {
	            				if(heatSetPoint == 0) {
		            				byte[] sts = activity.settings.getThermostat(applianceID, pos);
	        						if(sts != null && sts.length == SIZE_THERMOSTAT) {
	        							heatSetPoint = (int)Math.round(QWHAApplianceState.getThermostatHeatSetpoint(sts));
	        						}
	            				}
	            				if(heatSetPoint == 0) {
	            					heatSetPoint = 70;
	            				}
	            			}
	            		} else if(pos == MODE_AUTO || pos == MODE_PROGRAM) {
	            			// From a mode without cooling the cool point is filled the same way,
	            			// then raised to at least two above heat.
	            			if(curMode != MODE_COOL && curMode != MODE_PROGRAM_COOL) {
	            				if(coolSetPoint == 0) {
	            					byte[] sts = activity.settings.getThermostat(applianceID, pos);
	        						if(sts != null && sts.length == SIZE_THERMOSTAT) {
	        							coolSetPoint = (int)Math.round(QWHAApplianceState.getThermostatCoolSetpoint(sts));
	        						}
	            				}
	        					if(coolSetPoint == 0) {
	        						coolSetPoint = 74;
	        					}
	            				if(coolSetPoint < heatSetPoint + 2) {
	            					coolSetPoint = heatSetPoint + 2;
	            				}
	            			}
	            			// Heat is filled likewise with fallback 74, then capped two below
	            			// cool. From off with both zero and nothing stored: cool becomes 74,
	            			// heat becomes 74 and then 72.
	            			if(curMode != MODE_HEAT && curMode != MODE_PROGRAM_HEAT) {
	            				if(heatSetPoint == 0) {
		            				byte[] sts = activity.settings.getThermostat(applianceID, pos);
	        						if(sts != null && sts.length == SIZE_THERMOSTAT) {
	        							heatSetPoint = (int)Math.round(QWHAApplianceState.getThermostatHeatSetpoint(sts));
	        						}
	            				}
	            				if(heatSetPoint == 0) {
	            					heatSetPoint = 74;
	            				}
	            				if(heatSetPoint > coolSetPoint - 2) {
	            					heatSetPoint = coolSetPoint - 2;
	            				}
	            			}
	            		}
	            		// Stored before the display update so later arrow presses step the set
	            		// points of the new mode.
	            		curMode = pos;
	            		setVisibilityByMode(curMode);
	            		refreshSetpointsDisplay();
	            	}
	            }
	
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {
	            }
	     
	        });
			btUp = (ImageButton)findViewById(R.id.thermostat_up);
			btUp.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A press steps once at once and schedules repeats; release or cancel removes
					// the pending runnable, which stops the stepping.
					if(event.getAction() == MotionEvent.ACTION_DOWN ) {
						onSetPointUp();
						mHandler.postDelayed(mSetPointUp, BUTTON_REPEAT_DELAY);
					} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						mHandler.removeCallbacks(mSetPointUp);
					}
					// Returning false leaves the event to the button's own handling, such as its
					// pressed look.
					return false;
				}
			});
			btDown = (ImageButton)findViewById(R.id.thermostat_down);
			btDown.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Same press-and-hold scheme for the down arrow.
					if(event.getAction() == MotionEvent.ACTION_DOWN ) {
						onSetPointDown();
						mHandler.postDelayed(mSetPointDown, BUTTON_REPEAT_DELAY);
					} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						mHandler.removeCallbacks(mSetPointDown);
					}
					return false;
				}
			});
			btOK = (Button)findViewById(R.id.thermostat_ok);
			btCancel = (Button)findViewById(R.id.thermostat_cancel);
			btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					byte[] sts;
					// A valid state is cloned so bytes other than mode and set points keep their
					// current values; otherwise a new zero-filled array of six bytes is filled.
					if(state.isValid()) {
						sts = state.getDataClone();
					} else {
						sts = new byte [6];
					}
					QWHAApplianceState.setThermostatMode(sts, curMode);
					QWHAApplianceState.setThermostatHeatSetpoint(sts, heatSetPoint);
					QWHAApplianceState.setThermostatCoolSetpoint(sts, coolSetPoint);
					// Hands the bytes to the activity and closes; Cancel closes without sending
					// anything.
					activity.setThermostat(applianceID, sts);
					dismiss();
				}
			});
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			// Reads the activity's selected node and state, which must be set before the dialog is
			// shown.
			init(activity.selectedUINode.getDisplayName(), activity.selectedUINode.getApplianceID(), activity.selectedUIState);
		}
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		QWHAClientActivity act = (QWHAClientActivity) getActivity();
		act.checkResetLocale();
		DialogThermostatInner d = new DialogThermostatInner(act);
		// Must come before the inner onCreate sets the content view, since Android requires window
		// features to be requested first.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
