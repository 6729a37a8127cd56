/*
 * Handles calls made on BluetoothHeadset's ServiceListener through a reflection proxy, matching
 * each against the Method objects HeadsetConnector loaded. On service connect it reads the headset
 * state and sets the owner's connected flag under the owner's lock before telling the listener. On
 * service disconnect it clears the flag, and every call returns null.
 */
package com.prilaren.utility;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class ServiceListenerProxy implements InvocationHandler {
	final HeadsetConnector owner;

	ServiceListenerProxy(HeadsetConnector pOwner) {
		this.owner = pOwner;
	}

	@Override
	public final Object invoke(Object proxy, Method m, Object[] args) {
		if (null == m) {
			Logger.error("Invalid method");
		} else if (m.equals(HeadsetConnector.onServiceConnectedMethod)) {
			final int lState = this.owner.getHeadsetState();

			if (lState == HeadsetConnector.stateConnected) {
				synchronized (this.owner) {
					this.owner.connected = true;
				}

				if (null != owner.listener) {
					owner.listener.onConnected(owner);
				}
			} else {
				// Disconnected and connecting are expected while the headset comes up. Any other
				// value, stateError included, is logged before the flag is cleared.
				if (lState != HeadsetConnector.stateDisconnected
						&& lState != HeadsetConnector.stateConnecting) {
					Logger.info("Connected without valid state: %d", lState);
				}
				
				synchronized (this.owner) {
					this.owner.connected = false;
				}

				if (null != owner.listener) {
					owner.listener.onDisconnected();
				}
			}
		} else if (m.equals(HeadsetConnector.onServiceDisconnectedMethod)) {
			synchronized (this.owner) {
				this.owner.connected = false;
			}

			if (null != owner.listener) {
				owner.listener.onDisconnected();
			}
		} else {
			Logger.info("Unimplemented function call: %s", m.getName());
		}

		return null;
	}
}
