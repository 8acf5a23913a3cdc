/*
 * Shows a navigable list of home-automation nodes, mirrors appliance state from a remote control
 * client, and sends set commands when rows are tapped. onCreate loads settings, builds the legacy
 * or AES client, forces a stored locale, and lists the root node; onStart then starts the client,
 * or shows the config dialog when no valid UI is stored, and onStop stops it. resetUINode swaps
 * the listed node, marks its appliances as refreshing and subscribes to their IDs;
 * updateApplianceState stores incoming status, persists thermostat data, redraws and notifies
 * listeners. NodeListAdapter draws each row from the shared QWHAApplianceState entries, and its
 * click handlers store pending data, send reset messages and redraw. Each show method records its
 * dialog in currentDialog so dismissCurrentDialog can close it.
 */
package com.brivilio.qwha;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.brivilio.qwha.QWHAApplianceState.FID_ERROR;
import static com.brivilio.qwha.QWHAApplianceState.FID_LOW;
import static com.brivilio.qwha.QWHAApplianceState.FID_MID;
import static com.brivilio.qwha.QWHAApplianceState.FID_NONE;
import static com.brivilio.qwha.QWHAApplianceState.MODE_AUTO;
import static com.brivilio.qwha.QWHAApplianceState.MODE_COOL;
import static com.brivilio.qwha.QWHAApplianceState.MODE_FAN;
import static com.brivilio.qwha.QWHAApplianceState.MODE_HEAT;
import static com.brivilio.qwha.QWHAApplianceState.MODE_OFF;
import static com.brivilio.qwha.QWHAApplianceState.MODE_PROGRAM;
import static com.brivilio.qwha.QWHAApplianceState.MODE_PROGRAM_COOL;
import static com.brivilio.qwha.QWHAApplianceState.MODE_PROGRAM_HEAT;
import static com.brivilio.qwha.QWHAApplianceState.SIZE_THERMOSTAT;
import static com.brivilio.qwha.QWHAApplianceState.THERMOSTAT_INDEX_MODE;
import static com.brivilio.qwha.QWHAApplianceState.UNIT_C;
import static com.brivilio.qwha.QWHAApplianceState.UNIT_F;
import static com.brivilio.qwha.QWHAUIClientNodeFlat.DEV_DIMMER;
import static com.brivilio.qwha.QWHAUIClientNodeFlat.DEV_SCENE;
import static com.brivilio.qwha.QWHAUIClientNodeFlat.DEV_SWITCH;
import static com.brivilio.qwha.QWHAUIClientNodeFlat.DEV_THERMOSTAT;

public class QWHAClientActivity extends FragmentActivity {
	/**
	 * Milliseconds passed to postDelayed in showConnectDialog: after 10000 ms, which is 10
	 * seconds, clientControl.onConnectionTimeout runs unless removeConnectTimeout cancels it
	 * first.
	 */
	static final long CONNECT_DELAY = 10000;
	
	public final static boolean DEMO = false;
	
	/**
	 * Receives every touch from dispatchTouchEvent and onTouchEvent; its MyGestureDetector
	 * listener turns horizontal flings into swipe navigation.
	 */
	GestureDetector mGestureDetector;
	
	/**
	 * Rows come from uiNode's children and the shared appliance states, so every path that changes
	 * either calls notifyDataSetChanged on this adapter.
	 */
	NodeListAdapter listAdapter;
	
	/**
	 * Set together with selectedUIState just before showThermostatDialog or showDimmerDialog is
	 * called; nothing in this class reads them back.
	 */
	QWHAUINode selectedUINode;
	QWHAApplianceState selectedUIState;
	
	/**
	 * Overwritten by each show method without dismissing the dialog it held before;
	 * dismissCurrentDialog closes only the latest one.
	 */
	DialogFragment currentDialog = null;
	
	/**
	 * Null until a UI is loaded, in which case getCount returns 0 and the refresh menu, swipes and
	 * Back skip navigation.
	 */
	QWHAUINode uiNode = null;
	/**
	 * Assigned only in createControlClient, so it stays null when onCreate found no valid
	 * settings; onStop, the refresh menu and resetUINode check for that.
	 */
	IQWHARemoteClientControl clientControl = null;
	QWHARemoteClientCommission clientCommission = null;
	
	/**
	 * Stored by showGetUINameErrorDialog and showConnectErrorDialog before their error dialog is
	 * created.
	 */
	String errorMessage = "";
	
	/**
	 * Stored by showUINamesDialog before its dialog is created; starts as an empty array rather
	 * than null.
	 */
	String[] uiNames = new String[]{};

	/**
	 * Loaded in onCreate; isValid and ui decide whether onStart starts the client or asks for
	 * configuration.
	 */
	QWHASettings settings = null;

	/**
	 * Null means no forced locale, and checkResetLocale then does nothing.
	 */
	Locale locale = null;
	
	/**
	 * Notified by updateApplianceState in registration order; addApplianceStateChangeListener
	 * skips a listener already present, so each is called at most once per update.
	 */
	private List<ApplianceStateChangeListener> applianceStateChangeListeners = new ArrayList<ApplianceStateChangeListener>();

	/**
	 * A positive portAES selects the AES client; zero or a negative port keeps the legacy client,
	 * e.g. portAES 0 gives QWHARemoteClientControlLegacy.
	 */
	public void createControlClient() {
		boolean legacy = true;
		if (settings.portAES > 0) {
			legacy = false;
		};

		if (legacy) {
			clientControl = new QWHARemoteClientControlLegacy(this);
		} else {
			clientControl = new QWHARemoteClientControlAES(this);
		};
	}
	
	/**
	 * Compares the resources' current locale with the forced one and, when they differ, sets both
	 * the JVM default and the resource configuration; the new Configuration carries only the
	 * locale. Any exception is swallowed so a locale failure never stops the caller.
	 */
	public void checkResetLocale() {
		if (locale != null) {
			Locale l = this.getBaseContext().getResources().getConfiguration().locale;
			
			if (!l.equals(locale)) {
				try {
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
				} catch (Exception e) {}
			};
		};
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Settings must exist before createControlClient and the locale lookup below, which both
        // read them.
        settings = new QWHASettings(this);
        
        setContentView(R.layout.main);
        
        mGestureDetector = new GestureDetector(this, new MyGestureDetector());
        
    	// Created before resetUINode runs, because resetUINode calls notifyDataSetChanged on it.
    	listAdapter = new NodeListAdapter(this);
    	
		// Bind to our new adapter.
		ListView lv = (ListView) findViewById(R.id.MainDeviceList);
        lv.setAdapter(listAdapter);
        
		// Without valid settings and a UI, clientControl and uiNode stay null and onStart shows
		// the config dialog instead.
		if (settings.isValid() && (settings.ui != null)) {
			createControlClient();

			locale = null;

			if (settings.locale != null) {
				// A locale is searched only when the stored name differs from the current default;
				// matching is by Locale.toString, so a stored "de_DE" matches only a locale
				// printing exactly that. With no match, locale stays null and nothing is forced.
				if (!Locale.getDefault().toString().equals(settings.locale)) {
					Locale[] locales = Locale.getAvailableLocales();

					for (Locale cur: locales) {
						if (cur.toString().equals(settings.locale)) {
							locale = cur;
							break;
						};
					};
				};
			};

			checkResetLocale();
			
			// Appliance states are initialised from the same UI first, since resetUINode reads and
			// updates the state of each appliance child.
			QWHAApplianceState.init(settings.ui);
			resetUINode(QWHAUINode.fromFlat(settings.ui));
		};
    }
    
    /**
     * The only configuration dialog here that the user may cancel; the legacy and new variants set
     * cancelable to false.
     */
    public void showConfigDialog() {
		DialogConfig0 d = new DialogConfig0();
		d.setCancelable(true);
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "Config0");
    }
    
    public void showConfigDialogLegacy() {
		DialogConfigLegacy d = new DialogConfigLegacy();
		d.setCancelable(false);
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "ConfigLegacy");
    }
    
    public void showConfigDialogNew() {
		DialogConfigNew d = new DialogConfigNew();
		d.setCancelable(false);
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "ConfigNew");    	
    }
    
    /**
     * Besides showing the dialog, arms the connection timeout, which fires on mConnectHandler
     * after CONNECT_DELAY unless removeConnectTimeout runs first.
     */
    public void showConnectDialog() {
		DialogConnect d = new DialogConnect();
		d.setCancelable(false);
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "Connect");
		
		mConnectHandler.postDelayed(mConnectionTimeout, CONNECT_DELAY);
    }
    
    public void showUINamesDialog(String[] names) {
    	// Names are stored before the dialog is created.
    	uiNames = names;
		
		DialogUINames d = new DialogUINames();
		d.setCancelable(false);
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "UINames");
	}
    
    void showGetUINameErrorDialog(String message) {
    	errorMessage = message;
		DialogErrGetUINames d = new DialogErrGetUINames();
		d.setCancelable(false);
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "ErrGetUINames");
    }
    
    void showConnectErrorDialog(String text) {
		errorMessage = text;
		DialogErrConnect d = new DialogErrConnect();
		d.setCancelable(false);
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "ErrConnect");
	}
    
    /**
     * Not cancelable, like the connect and error dialogs; the dimmer and thermostat dialogs below
     * keep the default.
     */
    void showProgressDialog() {
		DialogDownload d = new DialogDownload();
		currentDialog = d;
		d.setCancelable(false);
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "Download");
    }
    
    void showDimmerDialog() {
		DialogDimmer d = new DialogDimmer();
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "Dimmer");
    }
    
    void showThermostatDialog() {
		DialogThermostat d = new DialogThermostat();
		currentDialog = d;
		FragmentManager m = getSupportFragmentManager();
		d.show(m, "Thermostat");
    }
    
	/**
	 * Does nothing when no dialog is tracked; after a dismissal the forced locale is re-applied.
	 */
	public void dismissCurrentDialog() {
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
			
			checkResetLocale();
		};
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			
		// Called after super so a forced locale is re-applied on top of the new configuration.
		checkResetLocale();
	}
    
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity.
     */
    private Handler mConnectHandler = new Handler();
    
    private Runnable mConnectionTimeout = new Runnable() {
    	   public void run() {
    		   clientControl.onConnectionTimeout();
    	   }
    	};
    	
    /**
     * Removing a callback that was never posted has no effect; any exception from removeCallbacks
     * is ignored.
     */
    public void removeConnectTimeout() {
    	try {
    		mConnectHandler.removeCallbacks(mConnectionTimeout);
    	} catch (Exception e) {
    	};
    }
    
	@Override
	protected void onStart() {
		// Set before the client starts so the Java networking stack prefers IPv4 addresses for
		// connections it opens.
		System.setProperty("java.net.preferIPv4Stack" , "true");
		System.setProperty("java.net.preferIPv6Addresses" , "false");
		
		super.onStart();
	
		// With a usable configuration, a pending connect timeout and any open dialog are cleared
		// before the client starts; errors from the dismissal are ignored.
		if (settings.isValid() && (settings.ui != null)) {
			removeConnectTimeout();
			try {
				dismissCurrentDialog();
			} catch (Exception e) {
			};
			
			clientControl.start();
		} else {
			showConfigDialog();
		};
	}
	
	@Override
	protected void onStop() {
		// clientControl exists only when onCreate found valid settings.
		if (clientControl != null) {
			clientControl.stop();
		};
		
		super.onStop();
	}
	
	/**
	 * Returns false when either string is null, even when both are null; "a" with "a" gives true.
	 */
	static boolean stringEqualAndValid(String s1, String s2) {
		boolean ret = false;
		
		if ((s1 != null) && (s2 != null)) {
			ret = s1.equals(s2);
		};
		
		return ret;
	}
	
	/**
	 * The event goes through normal dispatch first so the list and its buttons still get touches;
	 * the detector's result, not the dispatch result, is returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		super.dispatchTouchEvent(e);
		
		return mGestureDetector.onTouchEvent(e);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Distances are in pixels and velocity in pixels per second. A fling from x 400 to x 250 with
	 * 20 pixels of vertical drift and velocityX −800 is a left swipe, since 150 exceeds 120 and
	 * 800 exceeds 200; drift above 60 cancels any swipe. The listener always returns false and
	 * swallows any exception.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_MAX_OFF_PATH = 60;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
	                return false;
	            } else {
	            	// right to left swipe
	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                    onLeftSwipe();
	                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                    onRightSwipe();
	                }
	            }
	        } catch (Exception e) {
	        }
	        return false;
	    }
	}
	  
	/**
	 * Moves up one level like Back, but at the root or before a UI is loaded it does nothing,
	 * whereas Back finishes the activity.
	 */
	void onLeftSwipe() {
		if ((uiNode != null) && (uiNode.getParent() != null)) {
			resetUINode(uiNode.getParent());
		};
	}
	  
	void onRightSwipe() {
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Re-applies the forced locale before inflating, so menu titles use it.
		checkResetLocale();
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_options, menu);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_config:
        	showConfigDialog();
            break;
        case R.id.menu_refresh:
        	// Nothing is listed before a configuration has loaded a UI.
        	if (uiNode == null) {
        		break;
        	};
        	// Marks every listed appliance except scenes (type 5) as refreshing. FID_ERROR goes to
        	// FID_NONE, and any fidelity above FID_LOW goes to FID_LOW, so each row shows its wait
        	// spinner until new updates arrive.
        	for (QWHAUINode cur: uiNode.getChildren()) {
        		if ((cur.getApplianceID() >= 0) && (cur.getDeviceType() != DEV_SCENE)) {
        			QWHAApplianceState s = QWHAApplianceState.get(cur.getApplianceID());
        			
        			if ( s != null ) {
        				if (s.getCurFidelity() == FID_ERROR) {
        					s.setCurFidelity(FID_NONE);
        				} else if (s.getCurFidelity() > FID_LOW) {
        					s.setCurFidelity(FID_LOW);
        				};
        			};
        		};
        	};
        	
        	// Local fidelities are lowered first and the server is then asked for everything;
        	// clientControl is null without valid settings.
        	if (clientControl != null) {
        		clientControl.sendMessage(new MSGRemoteQWHACtrlRefreshAll());
        	};

        	// Redraws at once so the wait spinners appear before any reply.
        	listAdapter.notifyDataSetChanged();
            break;
        case R.id.menu_exit:
        	// Finishes the activity; onStop then stops the client.
        	finish();
            break;            
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    };
    
    /**
     * Returns the live list, so changes made through it alter who updateApplianceState notifies.
     */
    public final List<ApplianceStateChangeListener> getApplianceStateChangeListeners() {
		return applianceStateChangeListeners;
	}

	/**
	 * Adds the appliance state change listener.
	 *
	 * @param listener the listener
	 */
	public final void addApplianceStateChangeListener(ApplianceStateChangeListener listener) {
		if (!applianceStateChangeListeners.contains(listener)) {
			applianceStateChangeListeners.add(listener);
		}
	}

	/**
	 * Removes the appliance state change listener.
	 *
	 * @param listener the listener
	 */
	public final void removeApplianceStateChangeListener(ApplianceStateChangeListener listener) {
		applianceStateChangeListeners.remove(listener);
	}
	
    /**
     * Stores the update in the shared state; when set returns null nothing else happens. Valid
     * thermostat states are also persisted with their mode and data through saveThermostat, then
     * the list is redrawn and each listener is called with the appliance ID and the stored state.
     */
    void updateApplianceState(MSGRemoteQWHACtrlStatusUpdate u) {
    	QWHAApplianceState ret = QWHAApplianceState.set(u.getApplianceID(), u.getDeviceStatus(), u.getFidelity(), u.getLastTime());
    	if (ret != null) {
    		if (ret.isValid() && (ret.getDeviceType() == DEV_THERMOSTAT)) {
    			settings.saveThermostat(u.getApplianceID(), ret.getThermostatMode(), ret.getData());
    		};
    		listAdapter.notifyDataSetChanged();
	    	for (ApplianceStateChangeListener listener : applianceStateChangeListeners) {
	    		listener.onStateChanged(u.getApplianceID(), ret);
	    	};
    	};
    }
    
	
    /**
     * Back moves up one level while uiNode has a parent and finishes the activity at the root;
     * either way the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if ((uiNode != null) && (uiNode.getParent() != null)) {
    			resetUINode(uiNode.getParent());
    		} else {
	    		// kill activity
        		finish();
    		};
    		
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Appliance children of uiNode (ID 0 or above) in list order, rebuilt by resetUINode;
	 * uiNodeStillValid checks membership by identity.
	 */
	ArrayList<QWHAUINode> applianceNodes = new ArrayList<QWHAUINode>();
	
	/**
	 * Does nothing when node is already listed. Otherwise group children are skipped, each
	 * appliance child's pending set is cleared, its fidelity is lowered to FID_LOW when it was
	 * FID_MID or higher, and the client is subscribed to their IDs; children group, appliance 3
	 * and appliance 7 give the list {3, 7}.
	 */
	void resetUINode(QWHAUINode node) {
		if (uiNode != node) {
			uiNode = node;
			applianceNodes.clear();
			
			for (QWHAUINode cur: node.getChildren()) {
				if (cur.getApplianceID() >= 0) {
					applianceNodes.add(cur);
					
					QWHAApplianceState curState = QWHAApplianceState.get(cur.getApplianceID());
					int curFidelity = curState.getCurFidelity();

					if (curFidelity != FID_ERROR) {
						// Marked as refreshing, as the refresh menu does, until the subscription's
						// updates arrive.
						if (curFidelity >= FID_MID) {
							curState.setCurFidelity(FID_LOW);
						};
					};
					// Pending sets from an earlier visit are dropped, so rows start from reported
					// state.
					curState.resetSetPending();
			   	};
			};
			
			int[] list = new int[applianceNodes.size()];
			
			for (int i = 0; i < list.length; i++) {
				list[i] = applianceNodes.get(i).getApplianceID();
			};

			if (clientControl != null) {
				clientControl.subscribe(list);
			};
			listAdapter.notifyDataSetChanged();
			// The title follows the listed node, including after moving up by Back or a swipe.
			this.setTitle(uiNode.getDisplayName());
		};
	}
    
    /**
     * Compares by identity against the current appliance children, so a node from a row drawn for
     * an earlier uiNode gives false; click handlers use this to ignore stale rows.
     */
    boolean uiNodeStillValid(QWHAUINode node) {
    	boolean ret = false;
    	
		for (QWHAUINode cur: applianceNodes) {
			if (cur == node) {
				ret = true;
				break;
			};
		};
		
		return ret;
    }

    /**
     * The whole thermostat array becomes the pending data and is sent as is; the length check runs
     * only when Java assertions are enabled. An ID without state does nothing.
     */
    void setThermostat(int applianceID, byte[] pendingData) {
		assert(pendingData.length == SIZE_THERMOSTAT);
		
		QWHAApplianceState state = QWHAApplianceState.get(applianceID);
		
		if (state != null) {
			state.setSetPending(pendingData);
			clientControl.sendMessage(new MSGRemoteQWHACtrlReset(applianceID, pendingData));
			
			listAdapter.notifyDataSetChanged();
		};
	}
    

	/**
	 * Clamps the level to one unsigned byte, e.g. 300 becomes 255 and −5 becomes 0; 255 is stored
	 * as byte −1, which getView reads back as 255 through its 0x00ff mask.
	 */
	void setLightOnLevel(int applianceID, int onLevel) {
		if (onLevel < 0) {
			onLevel = 0;
		} else if (onLevel > 255) {
			onLevel = 255;
		};
		
		byte pd[] = new byte[1];
		pd[0] = (byte)onLevel;

		QWHAApplianceState state = QWHAApplianceState.get(applianceID);
		
		state.setSetPending(pd);
		
		clientControl.sendMessage(new MSGRemoteQWHACtrlReset(applianceID, pd));
	}
	
	/**
	 * Pending data holds only the level, so getView and the duplicate checks compare levels; the
	 * message carries level then ramp rate. rampRate keeps only its low 8 bits, e.g. 300 becomes
	 * 44.
	 */
	void setLightOnLevelRampRate(int applianceID, int onLevel, int rampRate) {
		if (onLevel < 0) {
			onLevel = 0;
		} else if (onLevel > 255) {
			onLevel = 255;
		};
		
		QWHAApplianceState state = QWHAApplianceState.get(applianceID);
		
		byte pd[] = new byte[1];
		pd[0] = (byte)onLevel;

		state.setSetPending(pd);

		pd = new byte[2];
		
		pd[0] = (byte)onLevel;
		pd[1] = (byte)rampRate;
		
		clientControl.sendMessage(new MSGRemoteQWHACtrlReset(applianceID, pd));
	}
	
	void setScene(int sceneID) {
		QWHAApplianceState state = QWHAApplianceState.get(sceneID);
		
		// An empty payload still marks a set as pending, which the scene row uses to show its
		// spinner and ignore further taps.
		byte[] pd = new byte[0];
		state.setSetPending(pd);
		
		clientControl.sendMessage(new MSGRemoteQWHACtrlReset(sceneID, pd));
	}
	
	/**
	 * Requests a refresh of one appliance by wrapping its ID in a one-element array.
	 */
	void refreshNode(int applianceID) {
		int[] idList = new int[1];
		idList[0] = applianceID;
		
		clientControl.sendMessage(new MSGRemoteQWHACtrlRefresh(idList));
	}
	
	private class NodeListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public NodeListAdapter(Context context) {
		    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// uiNode is read on every call, so after resetUINode the next notifyDataSetChanged
			// lists the new node's children.
			return (uiNode != null) ? uiNode.getChildren().size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			// Rows are identified only by position; getItemId returns the same value.
			return position;
		}
		
		/**
		 * Returns a layout resource ID per row: group, thermostat, or dimmer/switch, which also
		 * covers scenes; a position past the end gives 0.
		 */
		@Override
		public int getItemViewType(int position) {
		    int ret = 0;
		    
			if (position >= uiNode.getChildren().size()) {
			} else {
				QWHAUINode curNode = uiNode.getChildren().get(position);
				if (curNode.getApplianceID() < 0) {
					ret = R.layout.node_group;
				} else {
					int t = curNode.getDeviceType();
					if ( t == DEV_THERMOSTAT ) {
						ret = R.layout.node_thermostat;
					} else {
						ret = R.layout.node_dimmer_switch;
					};
				};
			};
			
			return ret;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * True when both nodes are groups, or both are appliances whose types match, with dimmer
		 * and switch treated as one type since they share a layout. A dimmer and a switch give
		 * true; a switch and a scene give false.
		 */
		private boolean sameDeviceView(QWHAUINode n1, QWHAUINode n2) {
			boolean ret = true;
			
			if (n1.getApplianceID() >= 0) {
				if (n2.getApplianceID() >= 0) {  
				} else {
					ret = false;
				};					
			} else if (n2.getApplianceID() >= 0) {
				ret = false;
			};
			
			if (ret == true) {
				if (n1.getApplianceID() >= 0) {
					// check DeviceType
					int t1 = n1.getDeviceType();
					int t2 = n2.getDeviceType();
					
					if (((t1 == DEV_DIMMER) || (t1 == DEV_SWITCH) )
							&& 
							((t2 == DEV_DIMMER) || (t2 == DEV_SWITCH))) {
					} else {
						ret = t1 == t2;
					};
				};
			};
			
			return ret;
		}
		
		/**
		 * A recycled view is reused only when its tag is a QWHAUINode needing the same layout; the
		 * tag is set at the end of this method, so views without it are inflated anew. Every
		 * listener is reattached on each call, so handlers always see the current row's node.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			
			if (uiNode != null) {
				
				QWHAUINode curNode = uiNode.getChildren().get(position);
				
				if (curNode.getApplianceID() >= 0) {
					// appliance view
					
					boolean createNew = false;
					
					if (convertView == null) {
						createNew = true;
					} else if (convertView.getTag() == null) {
						createNew = true;
					} else if (convertView.getTag() instanceof QWHAUINode) {
						QWHAUINode oldNode = (QWHAUINode)convertView.getTag();
						if (!sameDeviceView(curNode, oldNode)) {
							createNew = true;
						};
					} else {
						createNew = true;
					};
					
					int t = curNode.getDeviceType();
					if (createNew) {

						if (t == DEV_THERMOSTAT) {
							ret = mInflater.inflate(R.layout.node_thermostat, null);
						} else if (t == DEV_SCENE) {
							ret = mInflater.inflate(R.layout.node_scene, null);
						} else {
							ret = mInflater.inflate(R.layout.node_dimmer_switch, null);
						};
					} else {
						ret = convertView;
					};
					
					if ( t == DEV_THERMOSTAT) {
						ToggleButton bCool = (ToggleButton)ret.findViewById(R.id.btNodeCool);
						ToggleButton bHeat = (ToggleButton)ret.findViewById(R.id.btNodeHeat);
						ProgressBar pLevel = (ProgressBar)ret.findViewById(R.id.mLevel);
						ProgressBar pWait = (ProgressBar)ret.findViewById(R.id.mWait);
						ImageView vWarning = (ImageView)ret.findViewById(R.id.mWarning);
						TextView tText = (TextView)ret.findViewById(R.id.tbNodeText);
						
						QWHAApplianceState state = QWHAApplianceState.get(curNode.getApplianceID());

						// −1 means no reading; only a temperature above 0 is appended to the name.
						double temp = -1;
						
						// FID_ERROR without a pending set is drawn as the warning state:
						// warning icon shown, level and spinner hidden, both toggles off.
						if ((state.getCurFidelity() == FID_ERROR) && !state.isSetPending()) {
							vWarning.setVisibility(View.VISIBLE);
							pLevel.setVisibility(View.INVISIBLE);
							pWait.setVisibility(View.INVISIBLE);
							bCool.setChecked(false);
							bHeat.setChecked(false);
						} else {
							vWarning.setVisibility(View.INVISIBLE);
							if (state.getCurFidelity() >= FID_MID) {
								pWait.setVisibility(View.INVISIBLE);
							} else {
								pWait.setVisibility(View.VISIBLE);
							};
							
							pLevel.setVisibility(View.INVISIBLE);
							
							// While a set awaits confirmation the toggles show the requested mode
							// and the spinner stays visible; the temperature shows only when some
							// report has arrived.
							if (state.isSetPending()) {
								// waiting for confirmation
								if ((state.getCurFidelity() == FID_NONE) || (state.getCurFidelity() == FID_ERROR)) {
									temp = 0;
								} else {
									temp = state.getThermostatTemperature();
								};
								
								int mode = state.getThermostatModePending();
								
								// Cool is checked for AUTO, COOL, PROGRAM and PROGRAM_COOL, and
								// heat for AUTO, HEAT, PROGRAM and PROGRAM_HEAT, so AUTO checks
								// both and FAN or OFF checks neither.
								if (mode == MODE_FAN) {
									bHeat.setChecked(false);
									bCool.setChecked(false);
								} else {
									if ((mode == MODE_AUTO)
											|| (mode == MODE_COOL)
											|| (mode == MODE_PROGRAM)
											|| (mode == MODE_PROGRAM_COOL)) {
										bCool.setChecked(true);
									} else {
										bCool.setChecked(false);
									};

									if ((mode == MODE_AUTO)
											|| (mode == MODE_HEAT)
											|| (mode == MODE_PROGRAM)
											|| (mode == MODE_PROGRAM_HEAT)) {
										bHeat.setChecked(true);
									} else {
										bHeat.setChecked(false);
									};
								};

								pWait.setVisibility(View.VISIBLE);
							} else if (state.getCurFidelity() == FID_NONE) {
								// don't know what state we're in
								bHeat.setChecked(false);
								bCool.setChecked(false);
							} else {
								// With confirmed data the same mode mapping is applied to the
								// reported mode.
								temp = state.getThermostatTemperature();
								int mode = state.getThermostatMode();

								if (mode == MODE_FAN) {
									bHeat.setChecked(false);
									bCool.setChecked(false);
								} else {
									if ((mode == MODE_AUTO)
											|| (mode == MODE_COOL)
											|| (mode == MODE_PROGRAM)
											|| (mode == MODE_PROGRAM_COOL)) {
										bCool.setChecked(true);
									} else {
										bCool.setChecked(false);
									};

									if ((mode == MODE_AUTO)
											|| (mode == MODE_HEAT)
											|| (mode == MODE_PROGRAM)
											|| (mode == MODE_PROGRAM_HEAT)) {
										bHeat.setChecked(true);
									} else {
										bHeat.setChecked(false);
									};
								};
							};							
						};
						
						// Any unit other than UNIT_C gets the Fahrenheit suffix, since values
						// above UNIT_C fold to UNIT_F and the default text is Fahrenheit.
						if (temp > 0) {
							int unit = state.getThermostatUnit();
							
							if (unit > UNIT_C) {
								unit = UNIT_F;
							};
							
							String unitText = getString(R.string.thermostat_unit_f); 
							
							if (unit == UNIT_C) {
								unitText = getString(R.string.thermostat_unit_c);
							};
							
							// temp is a double, so 21 prints as "21.0" and 21.5 as "21.5",
							// followed by the unit text.
							tText.setText(curNode.getDisplayName() + ' ' + temp + unitText);
						} else {
							tText.setText(curNode.getDisplayName());
						};

						// The node rides on each button's tag because the listeners read it from
						// the clicked view.
						bCool.setTag(curNode);
						bHeat.setTag(curNode);
											
						// Uses the pending mode when a set is pending, so repeated taps chain.
						// Toggling cool maps OFF to COOL, HEAT to AUTO, COOL to OFF, AUTO to HEAT,
						// PROGRAM to PROGRAM_HEAT, PROGRAM_HEAT to PROGRAM and PROGRAM_COOL to
						// OFF; any other mode leaves newMode at 0. Pending data gets the new mode
						// byte, but only the one-byte mode is sent.
						bCool.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				            	
				            	QWHAUINode node = (QWHAUINode)v.getTag();

				            	QWHAApplianceState state = QWHAApplianceState.get(node.getApplianceID());
				            	int oldMode = 0;
								if (state.isSetPending()) {
									oldMode = state.getThermostatModePending();
								} else {
									oldMode = state.getThermostatMode();
								};
								
								int newMode = 0;
								
								// toggle the cooling part of the mode
								switch (oldMode) {
								case MODE_OFF: newMode = MODE_COOL; break;
								case MODE_HEAT: newMode = MODE_AUTO; break;
								case MODE_COOL: newMode = MODE_OFF; break;
								case MODE_AUTO: newMode = MODE_HEAT; break;
								case MODE_PROGRAM: newMode = MODE_PROGRAM_HEAT; break;
								case MODE_PROGRAM_HEAT: newMode = MODE_PROGRAM; break;
								case MODE_PROGRAM_COOL: newMode = MODE_OFF; break;
								};
								
								byte[] pendingData = state.getDataClone();
								
								// When no data has arrived yet, a zeroed SIZE_THERMOSTAT array
								// carries the new mode.
								if (pendingData == null) {
									pendingData = new byte[SIZE_THERMOSTAT];
								};
								
								pendingData[THERMOSTAT_INDEX_MODE] = (byte)newMode;
								
								state.setSetPending(pendingData);
								
								byte[] pd = new byte[1];
								
								pd[0] = (byte)newMode;

								clientControl.sendMessage(new MSGRemoteQWHACtrlReset(node.getApplianceID(), pd));

				            	listAdapter.notifyDataSetChanged();
							}
						});
						
						// Toggling heat maps OFF to HEAT, HEAT to OFF, COOL to AUTO, AUTO to COOL,
						// PROGRAM to PROGRAM_COOL, PROGRAM_HEAT to OFF and PROGRAM_COOL to
						// PROGRAM; unlisted modes leave newMode at 0.
						bHeat.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				            	
				            	QWHAUINode node = (QWHAUINode)v.getTag();

				            	QWHAApplianceState state = QWHAApplianceState.get(node.getApplianceID());
				            	int oldMode = 0;
								if (state.isSetPending()) {
									oldMode = state.getThermostatModePending();
								} else {
									oldMode = state.getThermostatMode();
								};
								
								int newMode = 0;
								
								// toggle the heating part of the mode
								switch (oldMode) {
								case MODE_OFF: newMode = MODE_HEAT; break;
								case MODE_HEAT: newMode = MODE_OFF; break;
								case MODE_COOL: newMode = MODE_AUTO; break;
								case MODE_AUTO: newMode = MODE_COOL; break;
								case MODE_PROGRAM: newMode = MODE_PROGRAM_COOL; break;
								case MODE_PROGRAM_HEAT: newMode = MODE_OFF; break;
								case MODE_PROGRAM_COOL: newMode = MODE_PROGRAM; break;
								};
								
								byte[] pendingData = state.getDataClone();
								
								if (pendingData == null) {
									pendingData = new byte[SIZE_THERMOSTAT];
								};
								
								pendingData[THERMOSTAT_INDEX_MODE] = (byte)newMode;
								
								state.setSetPending(pendingData);
								
								byte[] pd = new byte[1];
								
								pd[0] = (byte)newMode;

								clientControl.sendMessage(new MSGRemoteQWHACtrlReset(node.getApplianceID(), pd));
								
				            	listAdapter.notifyDataSetChanged();
							}
						});
						
						vWarning.setTag(curNode);
						// Acts only while the node is still listed: fidelity drops to FID_NONE so
						// the warning gives way to the spinner, and a refresh of that appliance is
						// requested.
						vWarning.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				            	QWHAUINode node = (QWHAUINode)v.getTag();
				            	
				            	if (uiNodeStillValid(node)) {
									QWHAApplianceState state = QWHAApplianceState.get(node.getApplianceID());
									state.setCurFidelity(FID_NONE);
									refreshNode(node.getApplianceID());
					            	listAdapter.notifyDataSetChanged();
				            	};
							}
						});
						
						// Opens the thermostat dialog at any fidelity, after recording the node
						// and its state.
						ret.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				            	if ((v.getTag() == null) || !(v.getTag() instanceof QWHAUINode)) {
				            		return;
				            	};
				            	
								selectedUINode = (QWHAUINode)v.getTag();
								
								selectedUIState = QWHAApplianceState.get(selectedUINode.getApplianceID());
								
								showThermostatDialog();
							}
						});						
					} else if (t == DEV_SCENE) {
						ProgressBar pWait = (ProgressBar)ret.findViewById(R.id.mWait);
						ImageView vWarning = (ImageView)ret.findViewById(R.id.mWarning);
						TextView tb = (TextView)ret.findViewById(R.id.tbNodeText);
						
						tb.setText(curNode.getDisplayName());
						
						QWHAApplianceState state = QWHAApplianceState.get(curNode.getApplianceID());
						
						// FID_ERROR shows the warning regardless of pending state; otherwise the
						// spinner shows only while a scene set is pending.
						if (state.getCurFidelity() == FID_ERROR) {
							vWarning.setVisibility(View.VISIBLE);
							pWait.setVisibility(View.INVISIBLE);
						} else {
							vWarning.setVisibility(View.INVISIBLE);
							if (state.isSetPending()) {
								pWait.setVisibility(View.VISIBLE);
							} else {
								pWait.setVisibility(View.INVISIBLE);
							};
						};
						
						ret.setTag(curNode);
						// Ignores taps while a set is pending, so rapid taps send one message.
						ret.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				            	if ((v.getTag() == null) || !(v.getTag() instanceof QWHAUINode)) {
				            		return;
				            	};
				            	
				            	QWHAUINode node = (QWHAUINode)v.getTag();
				            	if (node.getApplianceID() < 0) {
				            		return;
				            	};

				            	QWHAApplianceState state = QWHAApplianceState.get(node.getApplianceID());
				            	
				            	if (state.isSetPending()) {
				            		return;
				            	};
				            	
				            	setScene(node.getApplianceID());
				            	listAdapter.notifyDataSetChanged();
							}
						});
					} else {
						// Dimmer/switch
						
						ToggleButton bOn = (ToggleButton)ret.findViewById(R.id.btNodeOn);
						ToggleButton bOff = (ToggleButton)ret.findViewById(R.id.btNodeOff);
						ProgressBar pLevel = (ProgressBar)ret.findViewById(R.id.mLevel);
						ProgressBar pWait = (ProgressBar)ret.findViewById(R.id.mWait);
						ImageView vWarning = (ImageView)ret.findViewById(R.id.mWarning);
						
						// Custom texts from the node replace the default labels, and each button
						// shows the same text checked or not.
						String onText = getString(R.string.device_on);
						String offText = getString(R.string.devie_off);
						
						if (curNode.onText != null) {
							onText = curNode.onText;
						};
						if (curNode.offText != null) {
							offText = curNode.offText;
						};

						bOn.setTextOn(onText);
						bOn.setTextOff(onText);
						
						bOff.setTextOn(offText);
						bOff.setTextOff(offText);
						
						QWHAApplianceState state = QWHAApplianceState.get(curNode.getApplianceID());
						
						// && binds tighter than ||, so the row is not ready at FID_ERROR, or at
						// FID_NONE with no set pending. A pending set still shows its level even at
						// FID_NONE.
						boolean notReady = (state.getCurFidelity() == FID_ERROR) 
								|| (state.getCurFidelity() == FID_NONE) && !state.isSetPending();
						
						if (!notReady) {
							byte[] data = null;
							
							// A pending set takes precedence, so the toggles show the requested
							// level until it is confirmed.
							if (state.isSetPending()) {
								data = state.getPendingData();
							} else {
								data = state.getData();
							};
							
							// The mask makes the byte unsigned, so stored −1 reads as 255.
							// reverseFeedback maps 0 to 255 and any nonzero level to 0, e.g. 128
							// is then shown as off.
							int onLevel = 0x00ff & data[0];
							
							if (curNode.reverseFeedback) {
								if (onLevel == 0) {
									onLevel = 255;
								} else {
									onLevel = 0;
								};
							};
							
							if ( onLevel == 0 ) {
								bOn.setChecked(false);
								bOff.setChecked(true);
							} else {
								bOn.setChecked(true);
								bOff.setChecked(false);
							};
							
							if (curNode.getDeviceType() == DEV_DIMMER) {
								pLevel.setProgress(onLevel);
							};

						} else {
							bOn.setChecked(false);
							bOff.setChecked(false);
						};
						
						if (state.getCurFidelity() == FID_ERROR) {
							vWarning.setVisibility(View.VISIBLE);
							pLevel.setVisibility(View.INVISIBLE);
							pWait.setVisibility(View.INVISIBLE);
						} else {
							vWarning.setVisibility(View.INVISIBLE);
							
							// The spinner hides once fidelity reaches FID_MID with nothing
							// pending, and always when the node ignores feedback.
							if (((state.getCurFidelity() >= FID_MID) && !state.isSetPending()) || curNode.ignoreFeedback) {
								pWait.setVisibility(View.INVISIBLE);
							} else {
								pWait.setVisibility(View.VISIBLE);
							};
							
							if (curNode.getDeviceType() == DEV_DIMMER) {
								// A dimmer's level bar hides only when there is neither a report
								// nor a pending set.
								if ((state.getCurFidelity() == FID_NONE) && !state.isSetPending()) {
									pLevel.setVisibility(View.INVISIBLE);
								} else {
									pLevel.setVisibility(View.VISIBLE);
								};
							} else {
								pLevel.setVisibility(View.INVISIBLE);
							};
						};
						
						TextView tb = (TextView)ret.findViewById(R.id.tbNodeText);
						
						tb.setText(curNode.getDisplayName());
						
						bOn.setTag(curNode);
						bOff.setTag(curNode);
						
						// The on level is 255, or the node's onLevel for a dimmer when positive,
						// or 0 with reverseControl. A tap is skipped when the pending level byte
						// already equals the target, e.g. pending byte −56 matches 200. Dimmers
						// with a rampRate of 0 or more and a positive level send the ramp variant.
						bOn.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
				            	
				            	QWHAUINode node = (QWHAUINode)v.getTag();

				            	QWHAApplianceState state = QWHAApplianceState.get(node.getApplianceID());

				            	boolean send = true;
				            	int onLevel = 255;
				            	
				            	if (node.getDeviceType() == DEV_DIMMER) {
				            		if (node.onLevel > 0) {
				            			onLevel = node.onLevel;
				            		};
				            	};
				            	
								if (node.reverseControl) {
									onLevel = 0;
								};
				            	
				            	if (state.isSetPending() && (state.getPendingData()[0] == (byte)onLevel)) {
				            		send = false;
				            	};
				            	
				            	if (send) {
					            	if ((onLevel > 0) && (node.getDeviceType() == DEV_DIMMER) && (node.rampRate >= 0)) {
					            		setLightOnLevelRampRate(node.getApplianceID(), onLevel, node.rampRate);
					            	} else {
					            		setLightOnLevel(node.getApplianceID(), onLevel);
					            	};
				            	};

				            	listAdapter.notifyDataSetChanged();
				            }
				        });
						
						// Off sends 0, or with reverseControl sends 255, or a dimmer's positive
						// onLevel; the duplicate check and ramp choice follow the on button.
						bOff.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
				            	
				            	QWHAUINode node = (QWHAUINode)v.getTag();

				            	QWHAApplianceState state = QWHAApplianceState.get(node.getApplianceID());

				            	boolean send = true;
				            	int onLevel = 0;
				            	
								if (node.reverseControl) {
									onLevel = 255;

					            	if (node.getDeviceType() == DEV_DIMMER) {
					            		if (node.onLevel > 0) {
					            			onLevel = node.onLevel;
					            		};
					            	};
								};
				            	
				            	if (state.isSetPending() && (state.getPendingData()[0] == (byte)onLevel)) {
				            		send = false;
				            	};
				            	
				            	if (send) {
					            	if ((onLevel > 0) && (node.getDeviceType() == DEV_DIMMER) && (node.rampRate >= 0)) {
					            		setLightOnLevelRampRate(node.getApplianceID(), onLevel, node.rampRate);
					            	} else {
					            		setLightOnLevel(node.getApplianceID(), onLevel);
					            	};
				            	};

				            	listAdapter.notifyDataSetChanged();
				            }
				        });

						vWarning.setTag(curNode);
						// Drops fidelity to FID_NONE and requests a refresh of this appliance,
						// then redraws so the spinner replaces the warning.
						vWarning.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				            	QWHAUINode node = (QWHAUINode)v.getTag();
								QWHAApplianceState state = QWHAApplianceState.get(node.getApplianceID());
								state.setCurFidelity(FID_NONE);
								refreshNode(node.getApplianceID());
				            	listAdapter.notifyDataSetChanged();
							}
						});
						
						// Only dimmer rows open a dialog, and only while the node is still listed;
						// taps on switch rows do nothing.
						ret.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				            	if ((v.getTag() == null) || !(v.getTag() instanceof QWHAUINode)) {
				            		return;
				            	};
				            	
								QWHAUINode curNode = (QWHAUINode)v.getTag();
								
								if (curNode.getDeviceType() == DEV_DIMMER) {
									if (uiNodeStillValid(curNode)) {
										selectedUINode = curNode;
										
										QWHAApplianceState state = QWHAApplianceState.get(selectedUINode.getApplianceID());
										selectedUIState = state;
										
										showDimmerDialog();
									};
								};
							}
						});						
					};
				} else {
					// group
					boolean createNew = false;
					
					if (convertView == null) {
						createNew = true;
					} else if (convertView.getTag() == null) {
						createNew = true;
					} else if (convertView.getTag() instanceof QWHAUINode) {
						QWHAUINode oldNode = (QWHAUINode)convertView.getTag();
						if (oldNode.getApplianceID() >= 0) {
							createNew = true;
						};
					} else {
						createNew = true;
					};
					
					if (createNew) {
						ret = mInflater.inflate(R.layout.node_group, null);
					} else {
						ret = convertView;
					};
					
					ret.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
			            	if ((v.getTag() == null) || !(v.getTag() instanceof QWHAUINode)) {
			            		return;
			            	};
			            	
			            	QWHAUINode curNode = (QWHAUINode)v.getTag();
			            	
							// Tapping a group lists its children through resetUINode, which also
							// retitles the activity and resubscribes.
							if (curNode.getApplianceID() < 0) {
			            		resetUINode(curNode);
			            	};
						}
					});
					
					TextView tb = (TextView)ret.findViewById(R.id.tbNodeText);
					
					tb.setText(curNode.getDisplayName());
				};
				
				// The tag is set last so later recycling checks and the row click handlers see
				// this row's node.
				ret.setTag(curNode);
			};
			
			return ret;
		}
	}
}
