/*
 * Pairs a VCPhoneNumber with a label; new records start with a newly constructed number and a null
 * label.
 */
package com.prilaren.voicecommander;

import com.prilaren.cvc.ui.VCPhoneNumber;

public final class PhoneRecord {
	public VCPhoneNumber phoneNumber;

	public String label;

	public PhoneRecord() {
		this.phoneNumber = new VCPhoneNumber();
		this.label = null;
	}
}
