/*
 * Holds one int that callers set and read through its accessors.
 */
package com.prilaren.cvc.ui;

public class ValueHolder {
	protected int value;
	
	public final void setValue(int v) {
		this.value = v;
	}
	
	public final int getValue() {
		return this.value;
	}
}
