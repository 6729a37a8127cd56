/*
 * Content URI for the whole trained table of the cvcdbprovider authority.
 */
package com.prilaren.trainingdb;

import android.net.Uri;

public final class TrainedContract {
	public static final Uri trainedUri = Uri.parse("content://com.prilaren.cvcdbprovider/trained");
}
