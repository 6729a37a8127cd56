/*
 * Manages one connection to the Bluetooth headset service and drives its voice recognition.
 * create() checks the context, SDK level, reflected members, voice-dialing setting and adapter in
 * that order. initialize() then either starts a BluetoothHeadsetManager, or builds a
 * BluetoothHeadset through its reflected constructor with a ServiceListenerProxy as its listener
 * and registers an AudioStateReceiver. The proxy and the receiver write into the public connected,
 * audioConnected, deviceName and deviceAddress fields and forward events to the HeadsetListener.
 * Reflected classes, methods and constants are static, loaded once and shared by every instance,
 * and live instances sit in a shared list until release() cleans them up and removes them.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Wraps the Bluetooth headset service. Below SDK level 300 it reaches BluetoothHeadset through
 * reflection; from 300 on it delegates to BluetoothHeadsetManager. Instances come only from
 * create() and go back through release().
 */
public final class HeadsetConnector {
	/**
	 * These are defaults. Below level 300, loadReflectionMembers overwrites them with the
	 * platform's values; at level 300 and above they are never overwritten here.
	 */
	public static int stateError = -1;
	public static int stateDisconnected = 0;
	public static int stateConnecting = 1;
	public static int stateConnected = 2;

	public static int streamBluetoothSco = 6;

	public static int audioStateDisconnected = 0;
	public static int audioStateConnected = 1;

	public static String actionAudioStateChanged = "android.bluetooth.headset.action.AUDIO_STATE_CHANGED";
	public static String actionStateChanged = "android.bluetooth.headset.action.STATE_CHANGED";
	public static String extraAudioState = "android.bluetooth.headset.extra.AUDIO_STATE";
	public static String extraState = "android.bluetooth.headset.extra.STATE";

	// Reflection Members
	private static Class deviceClass = null;
	private static Class headsetClass = null;
	private static Class serviceListenerClass = null;
	private static Method closeMethod = null;
	private static Method getStateMethod = null;
	private static Method getStateWithDeviceMethod = null;
	private static Method getCurrentHeadsetMethod = null;
	private static Method isVoiceDialingEnabledMethod = null;
	private static Method startVoiceRecognitionMethod = null;
	private static Method stopVoiceRecognitionMethod = null;
	/**
	 * Package-visible so that ServiceListenerProxy can tell which listener method a proxy call
	 * stands for.
	 */
	static Method onServiceConnectedMethod = null;
	static Method onServiceDisconnectedMethod = null;
	private static Constructor headsetConstructor = null;
	/**
	 * True once loading succeeds, or straight away on level 300 and above. While it is false, each
	 * call to loadReflectionMembers tries again.
	 */
	private static boolean reflectionLoaded = false;

	/**
	 * Registry of live connectors, guarded by its own lock. It holds strong references, so a
	 * connector stays reachable until release().
	 */
	private static ArrayList instances = new ArrayList(2);

	public Context context = null;
	public HeadsetListener listener = null;
	/**
	 * Written by ServiceListenerProxy under this object's lock. While it is false,
	 * AudioStateReceiver ignores broadcasts and stopVoiceRecognition returns false.
	 */
	public boolean connected = false;
	public boolean audioConnected = false;
	public int lastState = 0;
	public String deviceAddress = "";
	public String deviceName = "";
	private Object headset = null;
	private AudioStateReceiver receiver = null;

	// Used on SDK level 300 and later instead of reflection
	private BluetoothHeadsetManager profile = null;

	private HeadsetConnector(Context pContext, HeadsetListener pListener) {
		this.context = pContext;
		this.listener = pListener;
		this.lastState = 0;
	}

	// Create instance.
	public static HeadsetConnector create(Context pContext, HeadsetListener pListener) {
		HeadsetConnector oInstance = null;

		// Each failed check breaks out of the do-while(false) with oInstance still null, so the
		// caller gets null on any failure.
		do {
			if (null == pContext) {
				Logger.info("Context is null!");
				break;
			}

			// The order matters: reflection is loaded before the voice-dialing check because that
			// check invokes a reflected method.
			if (SystemUtils.getSdkLevel() < 220) {
				Logger.warn("Component not supported on this device");
				break;
			}

			// Load reflection classes and members
			if (!loadReflectionMembers()) {
				Logger.warn("Bluetooth loadClass() fail!");
				break;
			}

			// Check system option
			if (!isVoiceRecognitionEnabled(pContext)) {
				Logger.warn("Bluetooth recognizing not enabled");
				break;
			}

			// Check adaptor
			BluetoothAdapter oAdapter = BluetoothAdapter.getDefaultAdapter();
			if (null == oAdapter || !oAdapter.isEnabled()) {
				Logger.warn("Bluetooth not enabled");
				break;
			}

			// Create instance
			oInstance = new HeadsetConnector(pContext, pListener);

			// Initialize instance
			if (!oInstance.initialize()) {
				// initialize() undoes its own partial setup before it fails, so the instance is
				// just dropped and never registered.
				oInstance = null;
				break;
			}

			// Add instance to global array
			addInstance(oInstance);

		} while (false);

		return oInstance;
	}

	/**
	 * Does nothing for null. Otherwise it stops recognition and closes the connection before
	 * removing the instance from the registry.
	 */
	public static void release(HeadsetConnector pInstance) {
		if (null != pInstance) {
			// release resources
			pInstance.cleanUp();

			// remove instance
			removeInstance(pInstance);
		}
	}

	/***********************
	 * Global Methods
	 ***********************/

	private final static int addInstance(HeadsetConnector pInstance) {
		// Returns the registry size after the insert. Adding an instance that is already present
		// leaves the list unchanged.
		int index = 0;

		synchronized (instances) {
			if ((null != pInstance) && !instances.contains(pInstance)) { // insert
				instances.add(pInstance);
			}
			index = instances.size();
		}

		return index;
	}

	private final static int removeInstance(HeadsetConnector pInstance) {
		int index = 0;

		synchronized (instances) {
			if (null != pInstance) { // remove
				instances.remove(pInstance);
			}
			// Returns the remaining count. Removing an instance that is not in the list only reads
			// the size.
			index = instances.size();
		}

		return index;
	}

	private static boolean loadReflectionMembers() {
		// The loop body runs at most once and serves as a block that can be left with break. Below
		// level 220 it does not run, and false is returned. Each failure breaks out with
		// reflectionLoaded still false, so a later call retries.
		while (false == reflectionLoaded && SystemUtils.getSdkLevel() >= 220) {
			if (SystemUtils.getSdkLevel() >= 300) {
				reflectionLoaded = true;
				break;
			}

			try {
				// load classes
				deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
				headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
				serviceListenerClass = Class.forName("android.bluetooth.BluetoothHeadset$ServiceListener");
			} catch (ClassNotFoundException oException) {
				Logger.error("Load class failed", oException);
				break;
			}

			try {
				// load constants
				Field oPropertyField = null;

				// getDeclaredField throws rather than returning null. One missing constant
				// therefore ends loading through the catch, and constants read before it keep
				// their new values.
				oPropertyField = headsetClass.getDeclaredField("STATE_CONNECTED");
				if (null != oPropertyField) {
					stateConnected = oPropertyField.getInt(null);
				}

				oPropertyField = headsetClass.getDeclaredField("STATE_DISCONNECTED");
				if (null != oPropertyField) {
					stateDisconnected = oPropertyField.getInt(null);
				}

				oPropertyField = headsetClass.getDeclaredField("STATE_CONNECTING");
				if (null != oPropertyField) {
					stateConnecting = oPropertyField.getInt(null);
				}

				oPropertyField = headsetClass.getDeclaredField("STATE_ERROR");
				if (null != oPropertyField) {
					stateError = oPropertyField.getInt(null);
				}

				oPropertyField = headsetClass.getDeclaredField("ACTION_AUDIO_STATE_CHANGED");
				if (null != oPropertyField) {
					actionAudioStateChanged = oPropertyField.get(null).toString();
				}

				oPropertyField = headsetClass.getDeclaredField("AUDIO_STATE_CONNECTED");
				if (null != oPropertyField) {
					audioStateConnected = oPropertyField.getInt(null);
				}

				oPropertyField = headsetClass.getDeclaredField("AUDIO_STATE_DISCONNECTED");
				if (null != oPropertyField) {
					audioStateDisconnected = oPropertyField.getInt(null);
				}

				oPropertyField = headsetClass.getDeclaredField("EXTRA_AUDIO_STATE");
				if (null != oPropertyField) {
					extraAudioState = oPropertyField.get(null).toString();
				}

				// This constant is read from AudioManager, not from the headset class.
				oPropertyField = AudioManager.class.getDeclaredField("STREAM_BLUETOOTH_SCO");
				if (null != oPropertyField) {
					streamBluetoothSco = oPropertyField.getInt(null);
				}

				oPropertyField = headsetClass.getDeclaredField("EXTRA_STATE");
				if (null != oPropertyField) {
					extraState = oPropertyField.get(null).toString();
				}

				oPropertyField = headsetClass.getDeclaredField("ACTION_STATE_CHANGED");
				if (null != oPropertyField) {
					actionStateChanged = oPropertyField.get(null).toString();
				}
			} catch (Exception e) {
				Logger.error("Load field failed", e);
				break;
			}

			try {
				// load constructor
				headsetConstructor = headsetClass.getConstructor(Context.class, serviceListenerClass);
			} catch (Exception e) {
				Logger.error("Load constructor failed", e);
				break;
			}

			try {
				// load methods
				closeMethod = headsetClass.getDeclaredMethod("close");

				// Level 220 has a getState with no parameters. Later levels take the device
				// returned by getCurrentHeadset.
				if (SystemUtils.getSdkLevel() == 220) {
					getStateMethod = headsetClass.getDeclaredMethod("getState");
					getCurrentHeadsetMethod = headsetClass.getDeclaredMethod("getCurrentHeadset");
				} else {
					getStateWithDeviceMethod = headsetClass.getDeclaredMethod("getState", deviceClass);
					getCurrentHeadsetMethod = headsetClass.getDeclaredMethod("getCurrentHeadset");
				}

				startVoiceRecognitionMethod = headsetClass.getDeclaredMethod("startVoiceRecognition");
				stopVoiceRecognitionMethod = headsetClass.getDeclaredMethod("stopVoiceRecognition");
				onServiceConnectedMethod = serviceListenerClass.getDeclaredMethod("onServiceConnected");
				onServiceDisconnectedMethod = serviceListenerClass.getDeclaredMethod("onServiceDisconnected");

				// If the voice-dialing method is missing, the code breaks out before
				// reflectionLoaded is set, so loading reports failure and create() returns null.
				try {
					isVoiceDialingEnabledMethod = headsetClass.getDeclaredMethod("isBluetoothVoiceDialingEnabled",
							Context.class);
				} catch (Exception e) {
					Logger.warn("Load m_oMet_IsBtVoiceDialingEnable failed", e);
					break;
				}
			} catch (Exception e) {
				Logger.warn("Load method failed", e);
				break;
			}

			reflectionLoaded = true;

			break;
		}

		return reflectionLoaded;
	}

	// Get stream type
	public static int getStreamBluetoothSco() {
		// Loads first so that, below level 300, the platform's stream value replaces the default.
		loadReflectionMembers();
		return streamBluetoothSco;
	}

	// Check system option.
	private static boolean isVoiceRecognitionEnabled(Context pContext) {
		Boolean bResult = null;

		// The loop body runs at most once. True is returned when loading fails, when the method
		// was not looked up (as on level 300 and above), or when the call throws or returns null.
		while (loadReflectionMembers()) {
			try {
				if (null != isVoiceDialingEnabledMethod) {
					bResult = (Boolean) isVoiceDialingEnabledMethod.invoke(null, pContext);
				}
			} catch (Exception e) {
				bResult = null;
			}

			if (null != bResult) {
				return bResult;
			}

			break;
		}

		return true;
	}

	/***********************
	 * Object Methods
	 ***********************/

	// Initialize headset connection.
	private boolean initialize() {
		// From level 300 on, the manager is handed this instance. If start fails, profile is left
		// null and create() drops the instance.
		if (SystemUtils.getSdkLevel() >= 300) {
			this.profile = new BluetoothHeadsetManager();
			if (!profile.start(this)) {
				profile = null;
				return false;
			}
		} else {
			// Create listener and BluetoothHeadset
			try {
				// The proxy routes calls made on the listener interface to ServiceListenerProxy,
				// which updates this instance.
				Object oServiceListener = Proxy.newProxyInstance(serviceListenerClass.getClassLoader(),
						new Class[] { serviceListenerClass }, new ServiceListenerProxy(this));
				this.headset = headsetConstructor.newInstance(context, oServiceListener);
			} catch (Exception e) {
				Logger.error("Create BluetoothHeadset failed", e);
				cleanUp();
				return false;
			}

			// Initialize receiver
			this.receiver = new AudioStateReceiver(this);

			// The filter registers only the audio-state action, on the same context that cleanUp()
			// later unregisters from.
			IntentFilter receiverFilter = new IntentFilter();
			receiverFilter.addAction(actionAudioStateChanged);
			context.registerReceiver(receiver, receiverFilter);
		}

		return true;
	}

	// Release headset connection.
	private void cleanUp() {
		// Recognition is stopped before the connection is closed and the receiver is unregistered.
		if (SystemUtils.getSdkLevel() >= 300) {
			if (null != profile) {
				profile.stopVoiceRecognition();
				profile.release();
				profile = null;
			}
		} else {
			stopVoiceRecognition();
			closeHeadset();

			if (null != receiver) {
				this.context.unregisterReceiver(receiver);
			}

			this.headset = null;
		}
	}

	// Close headset
	private synchronized void closeHeadset() {
		if (null == this.headset) {
			Logger.error("BluetoothHeadset is null");
		} else {
			try {
				Logger.trace("BluetoothHeadset.close()");
				closeMethod.invoke(this.headset);
			} catch (Exception e) {
				Logger.error("Launch BluetoothHeadset.close() failed", e);
			}
		}
	}

	// Get headset state.
	final int getHeadsetState() {
		// Starts as stateError, which is returned when headset is null or when the reflected call
		// throws or returns null.
		int lState = stateError;

		do {
			if (null == this.headset) {
				Logger.error("BluetoothHeadset is null");
				break;
			}

			Integer nResult = null;

			try {
				Logger.trace("BluetoothHeadset.getState()");
				// At level 220 the state is read before the current headset, so if
				// getCurrentHeadset throws, the state already read is still returned. Later levels
				// must fetch the device first because getState takes it as an argument.
				if (SystemUtils.getSdkLevel() == 220) {
					nResult = (Integer) getStateMethod.invoke(this.headset);

					Object oCurrentHeadset = getCurrentHeadsetMethod.invoke(this.headset);
					deviceName = BluetoothDeviceInfo.getDeviceName(oCurrentHeadset);
					deviceAddress = BluetoothDeviceInfo.getDeviceAddress(oCurrentHeadset);
				} else {
					Object oCurrentHeadset = getCurrentHeadsetMethod.invoke(this.headset);
					nResult = (Integer) getStateWithDeviceMethod.invoke(this.headset, oCurrentHeadset);

					deviceName = BluetoothDeviceInfo.getDeviceName(oCurrentHeadset);
					deviceAddress = BluetoothDeviceInfo.getDeviceAddress(oCurrentHeadset);
				}
				Logger.trace("BluetoothHeadset.getCurrentHeadset().getName() = " + deviceName);
				Logger.trace("BluetoothHeadset.getCurrentHeadset().getAddress() = " + deviceAddress);
			} catch (Exception e) {
				Logger.error("Launch BluetoothHeadset.getState() failed", e);
			}

			lState = (null != nResult) ? nResult.intValue() : lState;

		} while (false);

		return lState;
	}

	// Start voice recognition of headset
	public final boolean startVoiceRecognition() {
		if (SystemUtils.getSdkLevel() >= 300) {
			// At level 300 and above the result comes from the manager, or is false when there is
			// no manager.
			return null != profile && profile.startVoiceRecognition();
		} else {
			if (null == this.headset) {
				Logger.error("BluetoothHeadset is null");
				return false;
			}

			Boolean bResult = null;

			try {
				Logger.trace("Launch BluetoothHeadset.startVoiceRecognition()");
				bResult = (Boolean) startVoiceRecognitionMethod.invoke(this.headset);
			} catch (Exception e) {
				Logger.error("Launch BluetoothHeadset.startVoiceRecognition() failed", e);
			}

			// Check result
			final boolean lResult = (null == bResult) ? false : bResult.booleanValue();

			if (null != bResult && !lResult) {
				Logger.error("startVoiceRecognition() failed");
			}
		
			return lResult;
		}
	}

	// Stop voice recognition of headset.
	private boolean stopVoiceRecognition() {
		if (SystemUtils.getSdkLevel() >= 300) {
			return null != profile && profile.stopVoiceRecognition();
		} else {
			if (null == this.headset) {
				Logger.error("BluetoothHeadset is null");
				return false;
			}

			Boolean bResult = null;

			try {
				Logger.trace("Launch BluetoothHeadset.stopVoiceRecognition()");
				bResult = (Boolean) stopVoiceRecognitionMethod.invoke(this.headset);
			} catch (Exception e) {
				Logger.error("Launch BluetoothHeadset.stopVoiceRecognition() failed", e);
			}

			// Check result
			final boolean lResult = (null == bResult) ? false : bResult.booleanValue();

			// A false result is logged as a failure only while the service is connected.
			if (this.connected && null != bResult && !lResult) {
				Logger.error("stopVoiceRecognition() failed");
			}

			// Result only counts while connected
			return this.connected && lResult;
		}
	}
}
