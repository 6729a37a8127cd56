/*
 * Runs a certification loop against a carrier auth server: it sends device details, parses the XML
 * reply and reports each outcome as an ACTION_POST_RESULT local broadcast, with RESULT 1 for
 * certified, -1 for no response, -2 for a subscriber number containing "*" and -3 for a rejection
 * carrying ERR. Progress is kept in the package's private preferences as a VERIFIED flag and a
 * CHT_4G_USED_COUNT counter. Each success decrements the counter and stores a limit time 30 days
 * ahead. Whatever the outcome, it ends by posting message 63, which DaemonHandler turns into
 * stopOtherThread.
 */
package com.prilaren.daemon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.prilaren.voicecommander.VoiceCommanderActivity;
import com.prilaren.utility.Logger;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import android.support.v4.content.LocalBroadcastManager;

final class Carrier4GCertifyRunnable implements Runnable {
	final Daemon daemon;
	
	Carrier4GCertifyRunnable(Daemon d) {
		daemon = d;
	}

	private void sendResult(int result) {
		LocalBroadcastManager b = LocalBroadcastManager.getInstance(daemon);
	    Intent i = new Intent();
	    i.setAction("ACTION_POST_RESULT");
	    i.putExtra("RESULT", result);
	    b.sendBroadcast(i);
	}
	
	@Override
	public void run() {
		long start = SystemClock.elapsedRealtime();

		// Device joins manufacturer and model with spaces turned to underscores, e.g. "Maker Model
		// 2" becomes "Maker_Model_2"; the same string is sent both as the query and as the POST
		// body.
		String parameters = String.format("serviceId=%s&appId=%s&os=%s&device=%s", "YOUR_SERVICE_ID", "YOUR_APP_ID", "Android_" + Build.VERSION.RELEASE, (Build.MANUFACTURER + " " + Build.MODEL).replace(" ", "_"));
		String strURL = "https://carrier-auth.example/AuthCS?" + parameters;
		
		SharedPreferences p = daemon.getSharedPreferences(daemon.getPackageName() + "_prefs", Context.MODE_PRIVATE);
		int usedCount = p.getInt("CHT_4G_USED_COUNT", 0);
		boolean bWasVerifyOK = p.getBoolean("VERIFIED", false);
		
		Logger.debug("bWasVerifyOK = %b, Used count = %d", bWasVerifyOK, usedCount);
		
		String strResult = "";
		byte[] bytes = null;

		// Loops while the device is unverified or uses remain, and only while interruptFlag[0] is
		// true; on a verified device with count 0 the body never runs and only message 63 is sent.
		while ((bWasVerifyOK == false || usedCount > 0) && daemon.interruptFlag[0]) {
			Logger.debug("Check with Carrier Auth Server.");
			bytes = Daemon.postRequest(strURL, parameters);
			// No reply ends the loop at once with RESULT -1, leaving the stored preferences
			// unchanged.
			if (bytes == null) {
				Logger.debug("Carrier Auth Server has no response.");
				sendResult(-1);
				break;
			}
			
			if (bytes != null) {
				try {
		        	// If decoding fails, strResult keeps its earlier value, which is empty on the
		        	// first pass.
		        	strResult = new String(bytes, "UTF-8");			        	
				} catch (Exception e) {}
	        }
			Logger.debug("Carrier Auth Server response = %s", strResult);
			
			String result = "";
			String msg = "";
			String subNo = "";
			try {
				Document doc = null;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Reject DOCTYPE declarations so the response cannot pull in external entities
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// Fallback when the parser rejects that feature: entity references are left
					// unexpanded instead.
					factory.setExpandEntityReferences(false);
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inputSource = new InputSource();
				inputSource.setCharacterStream(new StringReader(strResult));				
				doc = builder.parse(inputSource);
				
				// Each tag is read in its own try, so a missing tag leaves only that field at ""
				// and the others are still read.
				try {
					result = doc.getElementsByTagName("result").item(0).getFirstChild().getNodeValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				try {
					msg = doc.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();						
				} catch (Exception e) {
					msg = "";
					e.printStackTrace();
				}

				try {
					subNo = doc.getElementsByTagName("subNo").item(0).getFirstChild().getNodeValue();
				} catch (Exception e) {							
					e.printStackTrace();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			// Any result other than "success", ignoring case and including "" when parsing failed,
			// counts as a rejection; message is sent as ERR if it parses as an integer, otherwise
			// ERR is 0.
			if (result.compareToIgnoreCase("success") != 0) {
				Logger.info("Carrier Auth Server fail to certify.");
				int errorCode = 0;
				try {
					errorCode = Integer.parseInt(msg);
				} catch (Exception e) {}
				LocalBroadcastManager b = LocalBroadcastManager.getInstance(daemon);
				Intent i = new Intent();
				i.setAction("ACTION_POST_RESULT");
				i.putExtra("RESULT", -3);
				i.putExtra("ERR", errorCode);
				b.sendBroadcast(i);
				break;
			} else {
				if (subNo.contains("*")) {
					sendResult(-2);
					break;
				} else {
					// The count never drops below 0; e.g. unverified with count 0 stays 0 and the
					// loop ends after this pass, while verified with count 3 becomes 2 and the
					// server is asked again.
					if (usedCount > 0) {
						usedCount--;
					}
	
					Logger.debug("Carrier Auth Server certify OK. Used count = %d", usedCount);
					
	                SharedPreferences.Editor pe = p.edit();
	                pe.putInt("CHT_4G_USED_COUNT", usedCount);
	                pe.putBoolean("VERIFIED", true);
	                pe.commit();

	                long now = System.currentTimeMillis();
	                // 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE, so the 30L literal
	                // keeps the product in long arithmetic.
	                long limit4GTime = now + (30L * 24 * 3600 * 1000);
	                VoiceCommanderActivity.saveLimitTime(daemon, limit4GTime, now);
					Logger.debug("Update 4G limit time = %tF", limit4GTime);

	                sendResult(1);
	                
	                if (usedCount == 0) {
	                	break;
	                }
				}
			}
		}

		long duration = SystemClock.elapsedRealtime() - start;
		Logger.infoFormat("leave Runnable() mCarrier4GRunnable, use %d ms.", duration);
		daemon.handler.sendEmptyMessage(63);
	}
}
