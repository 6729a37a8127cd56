/*
 * Maps Android assets and files from an optional data folder into read-only buffers and returns
 * views of them by relative path. load indexes every openable asset's start offset and length,
 * sorts the index by path and maps the asset container once, so each recorded offset is a position
 * in one shared buffer. getMapBuffer tries cached data-folder files, then the data folder, then
 * the asset index. close releases all mappings and must run before load can index again.
 */
package com.prilaren.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class AssetDataManager
{
	/**
	 * Held open together while mappedBuffer is in use; close releases them.
	 */
	private AssetFileDescriptor assetFd;
	private FileInputStream		assetStream;
	private FileChannel			channel;
	private MappedByteBuffer	mappedBuffer;

	/**
	 * Cached data-folder files, kept sorted by ResEntryComparator for binary search.
	 */
	private ArrayList resEntries;
	private String assetPath;
	private String dataPath;
	
	/**
	 * Non-null means loaded; load then does nothing and close resets it.
	 */
	private AssetManager m_oAssetManager;
	private ArrayList m_assetMapList;

	public AssetDataManager()
	{
		assetFd = null;
		assetStream = null;
		channel = null;
		mappedBuffer = null;

		resEntries = new ArrayList();
		assetPath = null;
		dataPath = null;
		
		m_oAssetManager = null;
		m_assetMapList = new ArrayList();
	}

	/**
	 * Returns true if already loaded, if no assets were found (nothing is mapped then), or if the
	 * mapping reports itself loaded; any exception closes everything and returns false.
	 */
	public final synchronized boolean load(Context context, String strAssetPath, String strDataPath)
	{
		boolean loaded = true;

		MapInfo mapInfo;
		Iterator iter;

		long lMaxOffset = 0;
		long lSizeWithMaxOffset = 0;

		// Check if the object has been initialized or not.
		if (m_oAssetManager == null)
		{
			resEntries.clear();
			m_assetMapList.clear();

			assetPath = strAssetPath;
			dataPath = strDataPath;

			// Strip the trailing slash of the data path if assigned
			if (dataPath != null)
			{
				// Example: "data/" becomes "data", so later joins with "/" do not double the
				// separator.
				if (dataPath.endsWith("/"))
					dataPath = strDataPath.substring(0, strDataPath.length() - 1);
			}

			m_oAssetManager = context.getAssets();

			try
			{
				// Read the list of files and their offsets in binary file
				listAssets(strAssetPath);

				// Sort m_assetMapList so that it can be searched by path
				AssetIndexComparator oAssetIndexComparator = new AssetIndexComparator();
				Collections.sort(m_assetMapList, oAssetIndexComparator);

				// Find the file with the maximum offset in the whole binary file
				for (iter = m_assetMapList.iterator(); iter.hasNext();)
				{
					mapInfo = (MapInfo) (iter.next());

					// Save the position and offset of the file with maximum offset
					if (mapInfo.offset > lMaxOffset)
					{
						lMaxOffset = mapInfo.offset;
						lSizeWithMaxOffset = mapInfo.length;
					}
				}

				// Create a shared memory with the whole binary file
				if (m_assetMapList.size() > 0)
				{
					// Any asset's descriptor reaches the container file; mapping from position 0
					// rather than from the asset's own offset keeps the recorded offsets valid as
					// buffer positions.
					assetFd = m_oAssetManager.openFd(((MapInfo) m_assetMapList.get(0)).path);
					assetStream = assetFd.createInputStream();
					channel = assetStream.getChannel();
					mappedBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L, lMaxOffset + lSizeWithMaxOffset);
					mappedBuffer.load();
					loaded = mappedBuffer.isLoaded();
				}
			} catch (Exception exception)
			{
				// Resets everything, including m_oAssetManager, so a later load can retry.
				close();
				Log.e("AssetDataManager", exception.toString());
				return false;
			}
		}
		return loaded;
	}

	/**
	 * Each resource is closed only if set and then nulled, and a failing close is only logged, so
	 * repeated calls do no harm.
	 */
	public final synchronized void close()
	{
		// Release the mapped buffer
		mappedBuffer = null;

		// Close the file channel
		if (channel != null)
		{
			try
			{
				channel.close();
			} catch (Exception e)
			{
				Log.e("AssetDataManager", e.toString());
			}
			channel = null;
		}

		// Close the input stream
		if (assetStream != null)
		{
			try
			{
				assetStream.close();
			} catch (Exception e)
			{
				Log.e("AssetDataManager", e.toString());
			}
			assetStream = null;
		}

		// Close the asset file descriptor
		if (assetFd != null)
		{
			try
			{
				assetFd.close();
			} catch (Exception e)
			{
				Log.e("AssetDataManager", e.toString());
			}
			assetFd = null;
		}

		if (resEntries != null)
		{
			for (int i = 0; i < resEntries.size(); i++)
			{
				try
				{
					((ResEntry) resEntries.get(i)).channel.close();
					((ResEntry) resEntries.get(i)).file.close();
				} catch (Exception e)
				{
					Log.e("AssetDataManager", e.toString());
				}
			}
			resEntries.clear();
		}

		// The asset list goes with the mapping it indexes.
		m_assetMapList.clear();

		// Assign null to m_oAssetManager so that this object be initialized next
		// time through function "load"
		m_oAssetManager = null;
	}

	/**
	 * Returns buffer, offset and length of the file's bytes, or null if not found. A data-folder
	 * file overrides an asset of the same relative path; its offset is 0 in a buffer of its own,
	 * while an asset's offset points into the shared mapping.
	 */
	public final synchronized MapInfo getMapBuffer(String strFilePath)
	{
		MapInfo data = new MapInfo();
		int iIndex = -1;

		if (dataPath != null)
		{
			ResEntryComparator oResEntryComparator = new ResEntryComparator();
			ResEntry oResData = new ResEntry();

			oResData.name = strFilePath;
			// Valid only because resEntries is sorted with this same comparator and re-sorted
			// after every insert below.
			iIndex = Collections.binarySearch(resEntries, oResData, oResEntryComparator);
			if (iIndex >= 0)
			{
				Log.d("AssetDataManager", "[getMapBuffer] Find " + strFilePath + " in m_oaResData");
				ResEntry rDataRecord = (ResEntry) resEntries.get(iIndex);
				data.buffer = rDataRecord.buffer;
				data.offset = 0L;
				data.length = rDataRecord.size;
				return data;
			}

			File oFile = new File(dataPath + "/" + strFilePath);
			if (oFile.exists() && oFile.isFile())
			{
				long lSize = 0L;
				MappedByteBuffer mbBuffer = null;

				FileChannel oChannel = null;
				RandomAccessFile oRandomAccessFile = null;
				try
				{
					oRandomAccessFile = new RandomAccessFile(oFile, "r");
					oChannel = oRandomAccessFile.getChannel();
					lSize = oChannel.size();

					mbBuffer = oChannel.map(FileChannel.MapMode.READ_ONLY, 0L, lSize);
					mbBuffer.load();

				} catch (Exception e)
				{
					Log.e("AssetDataManager", e.toString());
					// Closing the half-opened handles and nulling mbBuffer leaves nothing cached,
					// so the lookup falls through to the assets.
					try
					{
						if (oChannel != null)
							oChannel.close();
						if (oRandomAccessFile != null)
							oRandomAccessFile.close();
						mbBuffer = null;
					} catch (Exception closeException)
					{
						Log.e("AssetDataManager", closeException.toString());
					}
				}

				if (mbBuffer != null)
				{
					Log.d("AssetDataManager", "[getMapBuffer] Find " + strFilePath + " in data path");
					oResData = new ResEntry();
					oResData.channel = oChannel;
					oResData.buffer = mbBuffer;
					oResData.file = oRandomAccessFile;
					oResData.name = strFilePath;
					oResData.size = lSize;
					resEntries.add(oResData);
					Collections.sort(resEntries, oResEntryComparator);

					data.buffer = oResData.buffer;
					data.offset = 0L;
					data.length = oResData.size;
					return data;
				}

			}

		}

		Log.d("AssetDataManager", "[getMapBuffer] Can't find " + strFilePath + " in data path");

		// Find the specific asset data from mapped asset file list
		String strRelativePath;
		// Same form as the paths listAssets stores: "maps/a.bin" under assetPath "res" becomes
		// "res/maps/a.bin".
		strRelativePath = assetPath + "/" + strFilePath;
		if (strRelativePath != null && m_assetMapList != null && m_assetMapList.size() > 0)
		{
			AssetIndexComparator oAssetIndexComparator = new AssetIndexComparator();
			MapInfo oAssetFile = new MapInfo();
			oAssetFile.path = strRelativePath;
			// The list was sorted with AssetIndexComparator in load; after close it is empty and
			// the else branch reports a miss.
			iIndex = Collections.binarySearch(m_assetMapList, oAssetFile, oAssetIndexComparator);

			if (iIndex < 0)
				Log.d("AssetDataManager", "[getAssetIndex] binarySearch fail to find " + strRelativePath);
		}
		else
		{
			Log.d("AssetDataManager", "[getAssetIndex] parameter error");
			iIndex = -1;
		}

		if (iIndex >= 0)
		{
			Log.d("AssetDataManager", "[getMapBuffer] Find " + strFilePath + " in mapped asset file list");
			// Callers must read only from offset to offset plus length of the shared buffer.
			data.buffer = mappedBuffer;
			data.offset = ((MapInfo) m_assetMapList.get(iIndex)).offset;
			data.length = ((MapInfo) m_assetMapList.get(iIndex)).length;
			return data;
		}

		Log.d("AssetDataManager", "[getMapBuffer] Can't find " + strFilePath + " in mapped asset file list");

		// Can't find the asset data from asset file list, return NULL
		return null;
	}

	/**
	 * Recursively records each asset under path that openFd can open, descending into any entry it
	 * cannot open; a folder whose listing throws adds nothing.
	 */
	private void listAssets(String path)
	{
		String[] saAssetDataFileName = null;
		AssetFileDescriptor oAssetFileDescriptor = null;

		MapInfo mapInfo;
		long lAssetDataSize = 0L;
		long lAssetDataOffset = 0L;

		int i = 0;

		try
		{
			saAssetDataFileName = m_oAssetManager.list(path);
		} catch (Exception e)
		{
			Log.w("AssetDataManager", "m_oAssetManager fail to list path : " + path);
			return;
		}

		Log.d("AssetDataManager", path + " saAssetDataFileName.length = " + saAssetDataFileName.length);

		if (saAssetDataFileName != null && saAssetDataFileName.length > 0)
		{
			for (i = 0; i < saAssetDataFileName.length; i++)
			{
				Log.d("AssetDataManager", "saAssetDataFileName[" + i + "] = " + saAssetDataFileName[i]);
				try
				{
					oAssetFileDescriptor = m_oAssetManager.openFd(path + "/" + saAssetDataFileName[i]);
				} catch (Exception e)
				{
					// Not an openable file, treat it as a sub folder
					Log.d("AssetDataManager", e.toString());
					listAssets(path + "/" + saAssetDataFileName[i]);
					continue;
				}

				lAssetDataSize = oAssetFileDescriptor.getLength();
				Log.d("AssetDataManager", "lAssetDataSize = " + lAssetDataSize);
				lAssetDataOffset = oAssetFileDescriptor.getStartOffset();
				Log.d("AssetDataManager", "lAssetDataOffset = " + lAssetDataOffset);

				// A misaligned offset is only logged; the entry is still recorded.
				if (lAssetDataOffset % 4 != 0)
					Log.e("AssetDataManager", "Wrong data offset alighment!");

				// Store the offset and file name in m_assetMapList
				mapInfo = new MapInfo();
				mapInfo.path = path + "/" + saAssetDataFileName[i];
				mapInfo.offset = lAssetDataOffset;
				mapInfo.length = lAssetDataSize;
				m_assetMapList.add(mapInfo);

				// Close file descriptor
				try
				{
					// Only offset and length are kept, so the descriptor closes now; load opens
					// another one for the mapping.
					oAssetFileDescriptor.close();
				} catch (Exception e)
				{
				}
			}
		}
	}
}
