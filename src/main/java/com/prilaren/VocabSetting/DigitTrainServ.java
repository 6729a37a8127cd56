/*
 * Runs digit-model adaptation training on a worker thread against two static engine handles, one
 * for the 8 kHz model and one for the 16 kHz model, each guarded by its own lock. onStart picks
 * the feature indexes. run then feeds each index's stored feature to both engines, trains both,
 * saves each model to a cache file and merges the two into the file from
 * DigitTrainPage.getModelPath. The static helpers let other code drive the same handles, so the
 * handles outlive a service instance: they open in onCreate or initEngines and close in onDestroy
 * only when no DigitTrainPage exists.
 */
package com.prilaren.VocabSetting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.engine.Digit;
import com.prilaren.utility.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DigitTrainServ extends Service implements Runnable {
	//-- Variable declarations and definitions
	private static volatile Integer handle8k = 0;
	private static volatile Integer handle16k = 0;
	private static final Object lock8k = new Object(), lock16k = new Object();	//the handles are replaced, so they can't be locked
	/**
	 * Raised in onCreate, lowered in onDestroy and read by hasInstance; a value above 1 only logs
	 * a warning.
	 */
	private static int instanceCount = 0;
	
	/**
	 * Cleared by stopThread on the calling thread and checked by run between indexes and between
	 * phases, so a stop still lets the current engine call finish.
	 */
	private volatile boolean running = false;
	private Thread serviceThread = null;
	
	/**
	 * Indexes whose features run feeds to the engines, walked from the last element down; set only
	 * in onStart.
	 */
	private int[] featureIndexes = null;
	
	//-- Method overrides
	@Override
	public void onCreate() {
		Logger.debug("DigitTrainServ service onCreate()");
		
		super.onCreate();
		
		// Opens only the engines whose handle is still 0, so handles already opened elsewhere are
		// reused.
		initEngines();
		
		if(instanceCount > 0)
			Logger.warn("With existed instance");
		instanceCount++;
	}
	
	@Override
	public void onDestroy() {
		Logger.debug("DigitTrainServ service onDestroy()");
		
		stopThread();
		
		// The engines are shared with DigitTrainPage, so they stay open while any such page
		// exists.
		if (!DigitTrainPage.isAnyCreated())
			releaseEngines();
		
		super.onDestroy();
		
		instanceCount--;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.debug("DigitTrainServ service onStart()");
		
		stopThread();	//before its indexes change, and not under the lock that the old thread may be waiting for
		//a sticky restart brings a null intent
		this.featureIndexes = intent != null ? intent.getIntArrayExtra("com.prilaren.VocabSetting.TSIDX_DIG") : null;
		
		synchronized (lock8k) {
			// Without the 8k engine no script can be read and no training can run, so the service
			// stops itself.
			if (handle8k == 0) {
				Logger.error("Without valid 8k Hz engine");
				stopSelf();
				return;
			}
			
			if (this.featureIndexes == null) {
				//get all index
				char[] scriptChars = new char[128];	
				// GetScript with language id 0 fills a 128-char buffer, and its return is taken as
				// the item count; for nr = 10 the indexes become 0..9.
				int nr = Digit.GetScript(handle8k, (short)0, scriptChars);
				if (nr <= 0) {
					Logger.error("GetScript fail: %d", nr);
					stopSelf();
					return;
				}
				
				this.featureIndexes = new int[nr];
				for (int i=this.featureIndexes.length-1; i>=0; i--)
					this.featureIndexes[i] = i;
			}
			
			if (this.featureIndexes != null) {
				this.running = true;
				this.serviceThread = new Thread(this);
				this.serviceThread.start();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; work starts only through start intents.
		return null;
	}
	
	//-- Utilities
	private void stopThread() {
		this.running = false;	//tell thread to stop
		if(this.serviceThread != null) {
			try {
				// Waits at most 10 seconds; after that the reference is dropped whether or not the
				// old worker has ended.
				this.serviceThread.join(10*1000);
			} catch(Exception exp) {
				Logger.warn("mServiceThread.join() fail! " + exp);
			}
			this.serviceThread = null;
		}
	}
	
	/**
	 * Returns the handle for the first language GetSupportLang reports (at most 10 are read), or 0
	 * when none is supported, opening fails or any exception is thrown.
	 */
	private static int openEngine(boolean use16kDial) {
		int handle = 0;
		
		try {
			Digit.SetDigitUse16kModel(use16kDial);
			
			//=========== dial voice control initial ============
			short[] digitLangs = new short[10];
			
			int nr = Digit.GetSupportLang(digitLangs);
			if (nr <= 0) {
				Logger.error("[getDigitEngine] no support Digit engine");
			} else {
				Logger.debug("[getDigitEngine] lang id=%d", digitLangs[0]);
				
				handle = Digit.OpenAdaptation(digitLangs[0], null, null);
				if (handle == 0) 
					Logger.error("[getDigitEngine] Digit VSR is null");
			}
		} catch (Exception e) {
			Logger.error("[getDigitEngine] fail", e);
		}
		
		return handle;
	}
	
	/**
	 * Returns true only when a non-zero handle was closed with error 0.
	 */
	private static boolean closeEngine(int handle, boolean use16kDial) {
		boolean released = false;
		if (handle != 0) {
			Digit.SetDigitUse16kModel(use16kDial);
			int err = Digit.CloseAdaptation(handle);
			if (err != 0)
				Logger.error("[releaseDigitEngine] CloseAdaptation fail: %d", err);
			else
				released = true;
		}
		return released;
	}
	
	//-- Packet functions
	public static void initEngines() {
		Logger.debug("");
		
		synchronized (lock8k) {
			if (handle8k == 0) {
				handle8k = openEngine(false);
				Logger.debug("Init: 8k Hz");
			}
		}
		
		synchronized (lock16k) {
			if (handle16k == 0) {
				handle16k = openEngine(true);
				Logger.debug("Init: 16k Hz");
			}
		}
	}
	public static void releaseEngines() {
		Logger.debug("");
		
		synchronized (lock8k) {
			if (handle8k != 0) {
				closeEngine(handle8k, false);
				// Reset even when closing failed, so later calls treat this engine as absent.
				handle8k = 0;
				Logger.debug("Release: 8k Hz");
			}
		}
		
		synchronized (lock16k) {
			if (handle16k != 0) {
				closeEngine(handle16k, true);
				handle16k = 0;
				Logger.debug("Release: 16k Hz");
			}
		}
	}
	public static void stopAdaptData() {
		Logger.debug("");
		
		synchronized (lock8k) {
			if (handle8k != 0) {
				Digit.SetDigitUse16kModel(false);
				// Each open engine is stopped in turn, 8k first; a closed engine is skipped.
				Digit.StopSetAdaptData(handle8k, true);
				Logger.debug("Stop: 8k Hz");
			}
		}
		
		synchronized (lock16k) {
			if (handle16k != 0) {
				Digit.SetDigitUse16kModel(true);
				Digit.StopSetAdaptData(handle16k, true);
				Logger.debug("Stop: 16k Hz");
			}
		}
	}
	/**
	 * Returns -1 when no 8k engine is open, else GetScript's result.
	 */
	public static int getScript(short langId, char[] scriptChars) {
		int ret = -1;
		synchronized (lock8k) {
			if (handle8k != 0) {
				Digit.SetDigitUse16kModel(false);	//script is read from the 8k engine
				ret = Digit.GetScript(handle8k, langId, scriptChars);
			}
		}
		return ret;
	}
	/**
	 * When the chosen engine is closed the result is 0 for 16k and -2 for 8k; otherwise it is
	 * StartSetAdaptData's return.
	 */
	public static int startSetAdaptData(boolean use16kDial, short idx) {
		int ret = 0;
		Logger.debug("");
		
		if (use16kDial) {
			synchronized (lock16k) {
				if (handle16k != 0) {
					Digit.SetDigitUse16kModel(true);
					ret = Digit.StartSetAdaptData(handle16k, idx);
					Logger.debug("Start: 16k Hz");
				}
			}
		} else {
			ret = -2;
			synchronized (lock8k) {
				if (handle8k != 0) {
					Digit.SetDigitUse16kModel(false);
					ret = Digit.StartSetAdaptData(handle8k, idx);
					Logger.debug("Start: 8k Hz");
				}
			}
		}
		return ret;
	}
	//in: engine choice, index
	//out: feature data
	public static int getAdaptFeature(boolean use16kDial, int idx, byte[] feature) {
		int ret = 0;
		if (use16kDial) {
			synchronized (lock16k) {
				if (handle16k != 0) {
					Digit.SetDigitUse16kModel(true);
					ret = Digit.GetAdaptFeature(handle16k, idx, feature);
				}
			}
		} else {
			ret = -2;
			synchronized (lock8k) {
				if (handle8k != 0) {
					Digit.SetDigitUse16kModel(false);
					ret = Digit.GetAdaptFeature(handle8k, idx, feature);
				}
			}
		}
		return ret;
	}
	//in: engine choice, wave data
	public static int setAdaptData(boolean use16kDial, short[] wave, int length) {
		int ret;
		if (use16kDial) {
			ret = -4;
			synchronized (lock16k) {
				if (handle16k != 0) {
					Digit.SetDigitUse16kModel(true);
					ret = Digit.SetAdaptData(handle16k, wave, length);
				}
			}
		} else {
			ret = -2;
			synchronized (lock8k) {
				if (handle8k != 0) {
					Digit.SetDigitUse16kModel(false);
					ret = Digit.SetAdaptData(handle8k, wave, length);
				}
			}
		}
		return ret;
	}
	
	/**
	 * True while any service instance is between onCreate and onDestroy.
	 */
	public static boolean hasInstance() {
		return DigitTrainServ.instanceCount > 0;
	}
	
	@Override
	public void run() {
		int err;
		byte[] feature;
		
		// The 8k lock is held across the whole feature loop, so static helpers that use the 8k
		// engine block until the loop ends.
		synchronized(lock8k) {
			//=============== set 8K model feature ================
			if (DigitTrainServ.handle8k == 0) {
				// Clearing running here also skips the 16k phase and the training below.
				this.running = false;
				//-- terminate thread
			} else {
				for (int i=this.featureIndexes.length-1; i>=0 && this.running; i--) {
					feature = loadFeature(this.featureIndexes[i], false);
					// A missing or unreadable feature leaves err at 0, so only loadFeature's own
					// log reports it and the loop goes on.
					err = 0;
					if (feature != null) {
						Digit.SetDigitUse16kModel(false);
						err = Digit.SetAdaptFeature(DigitTrainServ.handle8k, this.featureIndexes[i], feature.length, feature);
					}
					
					if (err != 0)
						Logger.error("[run] SetAdaptFeature fail: 8k:%d", err);
				}
			}
		}
		
		if (this.running) 
			synchronized(lock16k) {
			//=============== set 16K model feature ================
			if (DigitTrainServ.handle16k == 0) {
				//-- terminate thread
			} else {
				for (int i=this.featureIndexes.length-1; i>=0 && this.running; i--) {
					
					feature = null;
					// When the 16k engine is not supported, no 16k feature is loaded or set, but
					// the loop still walks every index.
					if (LangResourceHelper.is16kEngineSupported()) {
						feature = loadFeature(this.featureIndexes[i], true);
					}
					
					err = 0;
					if (feature != null) {
						Digit.SetDigitUse16kModel(true);
						err = Digit.SetAdaptFeature(DigitTrainServ.handle16k, this.featureIndexes[i], feature.length, feature);
					}
					
					if (err != 0)
						Logger.error("[run] SetAdaptFeature fail: 16k:%d", err);
				}
			}
		}
		
		if (this.running) {
			//=====================================================
			//=============== train 8K model now. =================
			int ret8 = -2, ret16 = 0;
			synchronized (lock8k) {
				if (DigitTrainServ.handle8k != 0) {
					Digit.SetDigitUse16kModel(false);
					ret8 = Digit.AdaptTrain(DigitTrainServ.handle8k);
				}
			}
			
			if (!this.running) {
				//-- terminate thread
			} else {
				//=============== train 16K model now. =================
				synchronized (lock16k) {
					if (DigitTrainServ.handle16k != 0 && LangResourceHelper.is16kEngineSupported()) {
						Digit.SetDigitUse16kModel(true);
						ret16 = Digit.AdaptTrain(DigitTrainServ.handle16k);
					}
				}
			}

			if (!this.running) {
				//-- terminate thread
			} else {
				//0 means success
				if (ret8 == 0 && ret16 == 0) {
					//======================================================
					//=============== Save to personal files ===============
					
					try {
						// Both models are first saved to temporary files in the cache dir, such as
						// "<cache>/_tmp1.bin", and only then merged into the final path.
						String tmp1Filename = String.format("%s%s_tmp1.bin", getCacheDir().getAbsolutePath(), File.separator);
						int d8_ret = -2, d16_ret = 0;
						String tmp2Filename = null;
						
						//save 8k model
						synchronized (lock8k) {
							if (DigitTrainServ.handle8k != 0) {
								Digit.SetDigitUse16kModel(false);
								d8_ret = Digit.SaveSAModel(	DigitTrainServ.handle8k, tmp1Filename, null);
							}
						}
						
						//save 16k model
						if (LangResourceHelper.is16kEngineSupported()) {
							// Stays null when 16k is unsupported; mergeFiles then writes a 16k
							// size of 0 and copies only the 8k model.
							tmp2Filename = String.format("%s%s_tmp2.bin", getCacheDir().getAbsolutePath(), File.separator);
							synchronized (lock16k) {
								if (DigitTrainServ.handle16k != 0) {
									Digit.SetDigitUse16kModel(true);
									d16_ret = Digit.SaveSAModel( DigitTrainServ.handle16k, tmp2Filename, null);
								}
							}
						}
						
						//merge to single file, only when both models are saved
						if(d8_ret == 0 && d16_ret == 0 && !mergeFiles(tmp1Filename, tmp2Filename, DigitTrainPage.getModelPath(DigitTrainServ.this)))
							Logger.error("merge file fail!");
						else {
							// Reached when the merge succeeded or when either save failed; only
							// the first case records the merged path under
							// "DigitDial"/"AdaptModelFile".
							if (d8_ret == 0 && d16_ret == 0) {
								VocabSetting.setString("DigitDial", "AdaptModelFile", DigitTrainPage.getModelPath(DigitTrainServ.this));
								Logger.info("Trained model at: \"%s\"", DigitTrainPage.getModelPath(DigitTrainServ.this));
							} else {
								Logger.error("VSR_DigitSaveSAModel() fail 8k:%d 16k:%s", d8_ret, (LangResourceHelper.is16kEngineSupported()? String.valueOf(d16_ret) : "not available") );
							}
						}
						
					} catch(Exception exp2) {
						Logger.error("[run] SaveSAModel", exp2);
					}
				}
				
				// Reached only when the worker was not told to stop, whether or not training and
				// saving succeeded.
				stopSelf();	//finish this service
			}
		}
	}

	/**
	 * The file holds two big-endian ints (8k size, then 16k size), followed by the 8k bytes and
	 * then the 16k bytes. Returns the part for the chosen model, or null when the path is null,
	 * the file is missing or unreadable, or reading throws.
	 */
	private byte[] loadFeature(final int idx, boolean use16kDial) {
		byte[] feature = null;
		
		final String adpFilePath = DigitTrainPage.getFeaturePath(this, idx);
		if (adpFilePath == null) {
			Logger.error("[run] getFeatureFilename(%d) fail", idx);
		} else {
			File fAdpFile = new File(adpFilePath);
			if (fAdpFile.exists() && fAdpFile.isFile() && fAdpFile.canRead()) {
				//read from file, first 4 bytes is 8k model size, second 4 bytes is 16k model size
				try (DataInputStream adpStream = new DataInputStream(new FileInputStream(adpFilePath))) {
					int sizeOf8K = adpStream.readInt();
					int sizeOf16K = adpStream.readInt();
					if (use16kDial) {
						feature = new byte[sizeOf16K];
						// For the 16k model the 8k block is skipped; sizes 300 and 500 put the 16k
						// data at byte offset 8 + 300 = 308.
						adpStream.skip(sizeOf8K);//<-- use 8k offset
					} else {
						feature = new byte[sizeOf8K];
					}
					adpStream.read(feature);
				} catch (IOException e) {
					Logger.error("[run] Load data from %s fail", e, adpFilePath);
					feature = null;
				}
			} else {
				// Reports "existed" when the file is missing, "file" when it is not a regular
				// file, and otherwise "readable".
				Logger.error("[run] %s not %s", idx, fAdpFile.exists()? (fAdpFile.isFile()? "readable"
																					   : "file")
																					   : "existed");
			}
		}
		
		return feature;
	}
	
	/**
	 * Writes the layout loadFeature reads: both sizes as big-endian ints, then file 1's bytes and
	 * file 2's bytes. A null or missing path counts as size 0 and is not copied. Returns false
	 * only when an IOException is thrown.
	 */
	private static boolean mergeFiles(String path1, String path2, String outFilePath) {
		File f1 = null, f2 = null;
		if (path1 != null)
			f1 = new File(path1);
		if (path2 != null)
			f2 = new File(path2);
		int size1 = (int)(f1 == null || !f1.exists() ? 0 : f1.length());
		int size2 = (int)(f2 == null || !f2.exists() ? 0 : f2.length());
		
		boolean isSuccess = true;
		byte[] buffer = new byte[1024];
		try {
			DataOutputStream outStream = new DataOutputStream(new FileOutputStream(outFilePath));
			outStream.writeInt(size1);
			outStream.writeInt(size2);
			if (size1 != 0) {
				FileInputStream inStream = new FileInputStream(f1);
				int len;
				while ((len = inStream.read(buffer)) > 0)
					outStream.write(buffer, 0, len);
				inStream.close();
			}
			if (size2 != 0) {
				FileInputStream inStream = new FileInputStream(f2);
				int len;
				while ((len = inStream.read(buffer)) > 0)
					outStream.write(buffer, 0, len);
				inStream.close();
			}
			outStream.close();
		} catch (IOException e) {
			Logger.error("", e);
			isSuccess = false;
		}
		return isSuccess;
	}
}
