/*
 * Describes a draft image by remote URL, local path, origin id and in-memory Uri, Bitmap and
 * bytes. Only the URL, path, origin id and backup flag pass through toJsonString and fromJSON;
 * backupToDisk rewrites the image to a cache file and repoints localPath to it.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.Keyed;

import java.io.File;
import java.io.FileOutputStream;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class DraftImage implements Keyed, JsonSerializable, JsonModel, Cloneable
{
	public String url;
	public String localPath;
	public String originalId;
	public Uri uri;
	public Bitmap bitmap;

	public byte[] data;

	/**
	 * backup draft image to disk
	 */
	public boolean needBackup;

	@SneakyThrows
	public synchronized void backupToDisk()
	{
		// Runs only when a backup is pending, a path is set and external storage is mounted;
		// otherwise nothing changes.
		if (needBackup && !TextUtils.isEmpty(localPath) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Bitmap b = BitmapUtil.optimizeBitmap(localPath, 1440, 1440);
			if (b != null) {
				String dir = Environment.getExternalStorageDirectory() + "/elmetia/draft/";
				File f = new File(dir);
				// If the bitmap cannot be loaded or the directory cannot be made, needBackup stays
				// true, so a later call tries again.
				if (f.exists() || f.mkdirs()) {
					String cacheFile = dir + System.currentTimeMillis() + ".cache";
					FileOutputStream fos = new FileOutputStream(cacheFile);
					try {
						b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}
					localPath = cacheFile;
					// Clearing the flag makes a later call return at once instead of writing the
					// image again.
					needBackup = false;
				}

			}
		}
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson)
	{
		// Only originJson is read and the jsonObj argument is ignored; a parse error is logged and
		// leaves the fields unchanged.
		if (originJson != null) {
			try {
				JSONObject json = new JSONObject(originJson);
				url = json.optString("url");
				localPath = json.optString("path");
				originalId = json.optString("origId");
				needBackup = json.optBoolean("needBackupPath");
			} catch (Exception e) {
				KTLog.d("KTImage", "", e);
			}
		}
	}

	@Override
	public String getKey()
	{
		return originalId;
	}

	/**
	 * Shallow copy: uri, bitmap and data reference the same objects as the source.
	 */
	public DraftImage copy()
	{
		DraftImage image = new DraftImage();
		image.url = this.url;
		image.originalId = this.originalId;
		image.localPath = this.localPath;
		image.uri = this.uri;
		image.bitmap = this.bitmap;
		image.data = this.data;
		image.needBackup = this.needBackup;
		return image;
	}

	@Override
	public String toJsonString()
	{
		try {
			JSONObject json = new JSONObject();
			json.put("path", localPath);
			json.put("origId", originalId);
			json.put("url", url);
			json.put("needBackupPath", needBackup);
			return json.toString();
		} catch (Exception e) {
			KTLog.d("KTImage", "", e);
		}
		return null;
	}

	@Override
	public Object clone()
	{
		return copy();
	}
}
