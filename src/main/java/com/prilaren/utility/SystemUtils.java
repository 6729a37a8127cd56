/*
 * Static Android helpers for API level, WAV headers, storage, file copy and opening, contact
 * lookup and device state. getSdkLevel turns the API level into a cached code that isScreenOn,
 * getNativeLibraryDir and isKeyguardLocked compare against; isKeyguardLocked also uses isScreenOn.
 * WAV output needs writeWavHeader before the samples and updateWavHeader after them. Newer
 * platform calls are reached by reflection so that missing members fall back.
 */
package com.prilaren.utility;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * System related utility methods.
 * 
 */
public final class SystemUtils
{
	/**
	 * Integer.MAX_VALUE means not computed; an unlisted API level leaves it so, repeating the
	 * lookup on each call.
	 */
	private static int sdkLevelCache = Integer.MAX_VALUE;

	/**
	 * Maps the API level through the table, e.g. 19 gives 440. An unreadable or unlisted level
	 * returns Integer.MAX_VALUE, which passes every at-least check made in this class.
	 */
	public static final int getSdkLevel()
	{
		if (sdkLevelCache == Integer.MAX_VALUE)
		{
			int ver = Integer.MAX_VALUE;

			try
			{
				// Falls back to parsing the string field SDK if reflection fails.
				ver = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
			} catch (Exception e)
			{
				try
				{
					ver = Integer.valueOf(Build.VERSION.SDK);
				} catch (Exception e1)
				{
					Logger.warn(e1.toString());
					ver = Integer.MAX_VALUE;
				}
			}

			switch (ver)
			{
			case 1:
				sdkLevelCache = 100;
				break;
			case 2:
				sdkLevelCache = 110;
				break;
			case 3:
				sdkLevelCache = 150;
				break;
			case 4:
				sdkLevelCache = 160;
				break;
			case 5:
				sdkLevelCache = 200;
				break;
			case 6:
				sdkLevelCache = 201;
				break;
			case 7:
				sdkLevelCache = 210;
				break;
			case 8:
				sdkLevelCache = 220;
				break;
			case 9:
				sdkLevelCache = 230;
				break;
			case 10:
				sdkLevelCache = 233;
				break;
			case 11:
				sdkLevelCache = 300;
				break;
			case 12:
				sdkLevelCache = 310;
				break;
			case 13:
				sdkLevelCache = 320;
				break;
			case 14:
				sdkLevelCache = 400;
				break;
			case 15:
				sdkLevelCache = 403;
				break;
			case 16:
				sdkLevelCache = 410;
				break;
			case 17:
				sdkLevelCache = 420;
				break;
			case 18:
				sdkLevelCache = 430;
				break;
			case 19:
				sdkLevelCache = 440;
				break;
			case 20:
				sdkLevelCache = 449;
				break;
			case 21:
				sdkLevelCache = 500;
				break;
			case 22:
				sdkLevelCache = 510;
				break;
			case 23:
				sdkLevelCache = 600;
				break;
			}
		}
		return sdkLevelCache;
	}

	/**
	 * Writes a 44-byte header with 0 placeholders for both sizes. DataOutputStream is big-endian,
	 * so reverseBytes makes fields little-endian: PCM format 1, one channel, 8000 Hz, 16000 bytes
	 * per second, 2-byte blocks, 16 bits.
	 */
	public static void writeWavHeader(DataOutputStream out) throws IOException
	{
		// RIFF header
		out.writeByte('R');
		out.writeByte('I');
		out.writeByte('F');
		out.writeByte('F');

		out.writeInt(0);

		out.writeByte('W');
		out.writeByte('A');
		out.writeByte('V');
		out.writeByte('E');

		// fmt chunk
		out.writeByte('f');
		out.writeByte('m');
		out.writeByte('t');
		out.writeByte(' ');

		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000 * 2));
		out.writeShort(Short.reverseBytes((short) (1 * 2)));
		out.writeShort(Short.reverseBytes((short) 16));

		// data chunk
		out.writeByte('d');
		out.writeByte('a');
		out.writeByte('t');
		out.writeByte('a');
		out.writeInt(0);
	}

	/**
	 * dout must write straight to fout, since the seeks move fout's channel; each flush pushes the
	 * int out before the next seek, and dout is closed at the end.
	 */
	public static void updateWavHeader(FileOutputStream fout, DataOutputStream dout, int payloadSize) throws IOException
	{
		fout.getChannel().position(4);
		// RIFF size excludes its own first 8 bytes: a 16000-byte payload gives 16000 + 44 - 8 =
		// 16036.
		dout.writeInt(Integer.reverseBytes(payloadSize + 44 - 8));
		dout.flush();

		// Data chunk size field, right after the "data" tag at 36.
		fout.getChannel().position(40);
		dout.writeInt(Integer.reverseBytes(payloadSize));
		dout.flush();

		dout.close();
	}

	/**
	 * Little-endian, low byte first: 0x1234 gives 0x34, 0x12. len must not exceed sa.length.
	 */
	public static byte[] shortsToBytes(short[] sa, int len)
	{
		byte[] ba = new byte[len * 2];

		for (int i = 0; i < len; i++)
		{
			ba[i * 2 + 1] = (byte) ((sa[i] & 0xff00) >>> 8);
			ba[i * 2] = (byte) (sa[i] & 0xff);
		}

		return ba;
	}

	public static int getExternalStorageState()
	{
		// Read current external storage status.
		String state = Environment.getExternalStorageState();
		// Removed gives -2, mounted 2, read-only 1, any other state -3.
		return state.equals(Environment.MEDIA_REMOVED) ? -2 : state
				.equals(Environment.MEDIA_MOUNTED) ? 2 : state
						.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ? 1 : -3;
	}

	public static String getExternalStoragePath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getSecondaryStoragePath()
	{

		// Null when the variable is unset.
		return System.getenv("SECONDARY_STORAGE");
	}

	/**
	 * Maps the source read-only and writes it in one call; any failure is logged and returns
	 * false.
	 */
	public static boolean copyFile(File sour, File target)
	{
		// The streams are closed on the failure paths too.
		try (FileInputStream fin = new FileInputStream(sour);
				FileOutputStream fout = new FileOutputStream(target))
		{
			FileChannel in = fin.getChannel();
			FileChannel out = fout.getChannel();

			long size = in.size();

			MappedByteBuffer buffer = in.map(FileChannel.MapMode.READ_ONLY, 0,
					size);
			out.write(buffer);
			in.close();
			fin.close();
			out.close();
			fout.close();
			return true;
		} catch (Exception e)
		{
			Logger.error(e.toString());
			return false;
		}
	}

	public static void sleep(int ms)
	{
		try
		{
			// Interruption is logged and swallowed, so callers cannot tell a cut-short sleep.
			Thread.sleep(ms);
		} catch (Exception e)
		{
			Logger.exception("", e);
		}
	}

	public static boolean isPhoneInCall(Context c)
	{
		TelephonyManager telephony = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both count.
		return telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	public static boolean openFile(Context context, String filePath)
	{
		try
		{
			Intent intent = new Intent();
			File file = new File(filePath);
			// "/x/report.pdf" gives "pdf"; with no dot lastIndexOf is -1 and the whole path is
			// looked up.
			String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePath.substring(filePath.lastIndexOf(".") + 1));
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), fileType);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Returns false if this throws, e.g. when no activity handles the intent.
			context.startActivity(intent);
		} catch (Exception e)
		{
			Logger.error(e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Returns 1 on, 0 off, -1 unknown: below level 210 or when a reflective call fails. Above 440
	 * isInteractive replaces the isScreenOn result, and its absence leaves -1.
	 */
	public static int isScreenOn(Context c)
	{
		int isScreenOn = -1;

		if (getSdkLevel() < 210)
			isScreenOn = -1;
		else
		{
			PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

			Class pmClass = pm.getClass();
			try
			{
				Method m = pmClass.getMethod("isScreenOn");
				Boolean isOn = (Boolean) m.invoke(pm);
				if (getSdkLevel() > 440)
				{
					m = pmClass.getMethod("isInteractive");
					isOn = (Boolean) m.invoke(pm);
				}

				if (isOn == true)
					isScreenOn = 1;
				else
					isScreenOn = 0;
			}
			catch (Throwable e)
			{
			}
		}
		return isScreenOn;
	}

	/**
	 * Returns the first matching name, or null on no match or any failure. If the newer
	 * PhoneLookup URI is found by reflection, the DISPLAY_NAME column is read; otherwise the old
	 * Contacts.Phones URL and NAME column stay.
	 */
	public static String lookupContactName(Context context, String num)
	{
		String out = null;
		Uri uri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = new String[] { Contacts.Phones.NAME };
		String name = Contacts.Phones.DISPLAY_NAME;

		try
		{
			Class cPhoneLookup = null;
			cPhoneLookup = Class
					.forName("android.provider.ContactsContract$PhoneLookup");

			Field fContentFilterUri = cPhoneLookup
					.getField("CONTENT_FILTER_URI");

			// Static field, so the argument to get is ignored.
			uri = (Uri) fContentFilterUri.get(uri);

			projection = new String[] { name };

		} catch (Exception e)
		{
			// Fall back to the old Contacts provider
		}

		try
		{
			uri = Uri.withAppendedPath(uri, Uri.encode(num));
			Cursor c = context.getContentResolver().query(uri, projection,
					null, null, null);

			if (c.moveToFirst())
				out = c.getString(0);
			c.close();

		} catch (Exception e)
		{
		}
		return out;
	}

	/**
	 * A null context gives ""; from level 230 the reflected nativeLibraryDir replaces the dataDir
	 * guess, which a reflection failure keeps.
	 */
	public static String getNativeLibraryDir(Context context)
	{
		String ret = "";
		try
		{
			if (context != null)
			{
				ret = context.getApplicationInfo().dataDir + "/lib";
				if (SystemUtils.getSdkLevel() >= 230)
				{
					ApplicationInfo applicationInfo = context.getApplicationInfo();

					Class cApplicationInfo = null;
					cApplicationInfo = Class.forName("android.content.pm.ApplicationInfo");

					Field fNativeLibraryDir = cApplicationInfo.getDeclaredField("nativeLibraryDir");

					Object nativeLibraryDir = fNativeLibraryDir.get(applicationInfo);
					ret = nativeLibraryDir.toString();
				}
			}
		} catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Also true for directories.
	 */
	public static boolean fileExists(String filePath)
	{
		// return if file already exist
		return new File(filePath).exists();
	}

	/**
	 * Default home activity's package, or "" if none resolves.
	 */
	public static String getHomePackageName(Context c)
	{
		String out = "";

		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);

		ResolveInfo info = c.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);

		if (info != null && info.activityInfo != null)
			out = info.activityInfo.packageName;
		else
			Logger.warn("Fail to get home.");

		return out;
	}

	/**
	 * "" if the call fails or returns no task.
	 */
	public static String getTopPackageName(Context c)
	{
		String out = "";
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

		try
		{
			List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
			out = (runningTaskInfo.get(0).topActivity).getPackageName();
		} catch (Exception e)
		{
			Logger.warn(e.toString());
		}

		return out;
	}

	/**
	 * An off screen counts as locked; otherwise the restricted-input check is used, replaced from
	 * level 410 by reflective isKeyguardLocked when that call works. Unknown screen state (-1)
	 * goes the same way as on.
	 */
	public static boolean isKeyguardLocked(Context context)
	{
		boolean isKeyguardLocked = true;
		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		if (SystemUtils.isScreenOn(context) == 0)
			isKeyguardLocked = true;
		else
		{
			isKeyguardLocked = mKeyguardManager.inKeyguardRestrictedInputMode();

			if (SystemUtils.getSdkLevel() >= 410)
			{
				try
				{
					Class cKeyguardManager = mKeyguardManager.getClass();
					Method m = cKeyguardManager.getMethod("isKeyguardLocked");
					isKeyguardLocked = (Boolean) m.invoke(mKeyguardManager);
				}
				catch (Throwable e)
				{
				}
			}
		}

		return isKeyguardLocked;
	}
}
