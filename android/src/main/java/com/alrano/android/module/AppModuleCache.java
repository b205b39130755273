/*
 * Keeps serialized ad objects and their video files in a cache folder, naming each file
 * placement_timestamp_type so that all files of one ad can be found and removed together. Callers
 * set a timestamp, get the ad and video paths from it, then store the ad encrypted with AES and
 * later load it back. A load decrypts and deserializes the file, and on any failure deletes every
 * file that shares its timestamp. Expiry cleanup runs before each cache lookup: it loads every ad
 * file to read its expiry. The static cipher helpers return null instead of throwing.
 */
package com.alrano.android.module;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import com.alrano.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppModuleCache {
	
	
	/**
	 * Third name part that marks a serialized ad file; the cache lookup accepts only files whose
	 * third part equals this.
	 */
	public static final String FILE_TYPE_AD = "ad";
	public static final String FILE_TYPE_VIDEO = "vi"; // video file
	
	/**
	 * Appended to the chosen cache directory by plain string concatenation, so it keeps its
	 * leading slash.
	 */
	private static final String CACHE_ROOT = "/afwad";
	/**
	 * Joins placement, timestamp and type; every parser splits on it and requires exactly three
	 * parts, so a placement that contains an underscore gives names the parsers reject.
	 */
	private static final String FILE_SEPARATOR = "_";
	private static final String FILE_AD_ENC_KEY = "ENCRYPTION_KEY16"; // length must be 16
	private static final String FILE_AD_ENC_IV = "ENC_IV_8"; // 8 is enough, we will fill the rest bytes with 0x0
	
	
	/**
	 * Decimal text set by setTimeStamp; it is null until then, and getFileName would then put the
	 * text null into each name.
	 */
	private String strTimeStamp;
	private File cacheRootFile;
	
	
	// ----------------------------------------
	// Constructors
	// ----------------------------------------
	
	
	public AppModuleCache(Context ctx) {
		File fileRoot = ctx.getExternalCacheDir();
		
		// External storage is used only when it exists and the caller or this app holds write
		// permission; otherwise the internal cache directory is used.
		if (fileRoot == null || ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			fileRoot = ctx.getCacheDir(); // if not permitted, use local cache
		}
		
		File f = new File(fileRoot + CACHE_ROOT);
		if (!f.exists())
			f.mkdirs();
		
		this.cacheRootFile = f;
	}
	
	
	// ----------------------------------------
	// Public APIs
	// ----------------------------------------
	
	
	/**
	 * Get the time stamp
	 * 
	 * @return
	 */
	public String getTimeStamp() {
		return strTimeStamp;
	}
	
	
	/**
	 * Set the time stamp
	 */
	public void setTimeStamp(long time) {
		// Stored as text because it is only ever concatenated into file names; for example, 12345
		// gives p1_12345_ad.
		strTimeStamp = String.format("%d", time);
	}
	
	
	/**
	 * Get the timestamp from a AD file (which contains a timestamp in its name)
	 * 
	 * @return
	 */
	public long getTimeStampFromAdFile(File fAd) {
		String name = fAd.getName();
		String[] components = name.split(FILE_SEPARATOR);
		long time = 0;
		
		// For example, p1_12345_ad yields 12345, while a name with a different part count or a
		// non-numeric middle part yields 0 after logging.
		if (components != null && components.length == 3) {
			String strTimeStamp = components[1];
			try {
				time = Long.parseLong(strTimeStamp);
			}
			catch (Exception e) {
				AppLog.e("AlraNo", "AppModuleCache getTimeStampFromAdFile time parsing exception=" + e);
			}
		}
		else {
			AppLog.e("AlraNo", "AppModuleCache getTimeStampFromAdFile error: invalid file name");
		}
		
		return time;
	}
	
	
	/**
	 * @param placement
	 *            Unique placeID.
	 * @param type
	 *            List of the available type include {@value #FILE_TYPE_AD}, {@value #FILE_TYPE_VIDEO}.
	 * @return
	 */
	public String getFileName(String placement, String type) {
		// Reads the current timestamp, so setTimeStamp must be called first; placement p1 at
		// timestamp 12345 with type vi gives p1_12345_vi.
		StringBuffer sb = new StringBuffer(placement).append(FILE_SEPARATOR).append(getTimeStamp()).append(FILE_SEPARATOR).append(type);
		return sb.toString();
	}
	
	
	/**
	 * @return The absolute path for cache folder.
	 */
	String getCacheRoot() {
		return cacheRootFile.getAbsolutePath();
	}
	
	
	/**
	 * @param placement
	 *            Unique PlaceID
	 * @return Ad description will be saved in this file.
	 */
	public File getAdFileName(String placement) {
		
		// Ad and video paths built from the same placement and timestamp differ only in the last
		// part, which is how deleteFilesByAdFile later finds the video.
		String name = getFileName(placement, FILE_TYPE_AD);
		String strPath = getCacheRoot();
		File file = new File(strPath, name);
		return file;
	}
	
	
	/**
	 * @param placement
	 *            Unique PlaceID
	 * @return Video file will be saved in this file.
	 */
	public File getVideoFileName(String placement) {
		String name = getFileName(placement, FILE_TYPE_VIDEO);
		String strPath = getCacheRoot();
		File file = new File(strPath, name);
		return file;
	}
	
	
	/**
	 * Get the oldest locally cached Ad file, or null if there is none.
	 */
	public File getAdFileFromCache(String placement) {
		// check if available cache exists, and clean up the expired ones
		deleteInvalidFiles();

		// Cleanup runs first so that expired or unreadable ads are not returned; that cleanup
		// decrypts every ad file in the folder.
		String strPath = getCacheRoot();
		File f = new File(strPath);
		File[] files = f.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				// Only ad files qualify; video files and names without exactly three parts are
				// skipped.
				String[] splitted = filename.split(FILE_SEPARATOR);
				if (splitted == null || splitted.length != 3) {
					return false;
				}
				if (!splitted[2].equals(FILE_TYPE_AD)) {
					return false;
				} else {

					return true;
				}
			}
		});

		if (files == null || files.length == 0) {
			return null;
		}

		// The oldest file is chosen by modification time, not by the timestamp in its name.
		return findTheOldestFile(files);

	}

	/**
	 * Sort the files and get the older one.
	 *
	 * @param files
	 * @return
	 */
	private File findTheOldestFile(File[] files){
		// Sorts the caller's array in place, oldest first; using the sign of the long difference
		// avoids casting it to int, so times 100 and 250 give -150 and return -1.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File object1, File object2) {
				long diff = object1.lastModified() - object2.lastModified();
				return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			}
		});
		// Callers pass only non-empty arrays; an empty one would throw here.
		return files[0];
	}

	/**
	 * Clean up the cached content which has expired.
	 * 
	 * @return
	 */
	public boolean deleteInvalidFiles(){
		//Delete the invalid ones.
		long currTime = System.currentTimeMillis();
		String strPath = getCacheRoot();
		File f = new File(strPath);
		File[] files =f.listFiles();
		for(File file:files){
			// a video file is no ad: it is deleted with its ad
			if(file.isFile() && !file.getName().endsWith(FILE_SEPARATOR + FILE_TYPE_VIDEO)){
				long lastM = file.lastModified();
				// Age in whole seconds, compared with the ad's cache expiry; a file modified
				// 90,500 ms ago gives 90, which exceeds an expiry of 60 and removes the ad.
				long dif = (currTime - lastM)/1000;

				// Loading decrypts the file; a failed load has already removed the files that
				// share its timestamp, and the delete below covers anything left.
				AppAd ad = loadAdFromCache(file);
				if(ad==null){
					file.delete();
				}
				else{
					if(dif > ad.getCacheExpiry()){
						// A name without three parts cannot locate its video, so only the ad file
						// itself is removed.
						if(!deleteFilesByAdFile(file)){
							file.delete();
						}
					}

				}
			}
		}
		return true;
	}

	
	/**
	 * Delete all the cached content.
	 * 
	 * @return
	 */
	public boolean deleteAllCacheFiles() {
		String strPath = getCacheRoot();
		File f = new File(strPath);
		File[] files =f.listFiles();
		// Removes only the direct children of the cache folder; the folder itself stays.
		for(File file:files){
			file.delete();
		}
		return true;
	}
	
	public boolean deleteFilesByAdFile(File fAd) {
		String name = fAd.getName();
		String[] components = name.split(FILE_SEPARATOR);
		
		if (components != null && components.length == 3) {
			String strPlacement = components[0];
			String strTimeStamp = components[1];
			// Rebuilds the placement_timestamp_ prefix so the matching video name can be formed
			// without listing the directory.
			String strRegName = new StringBuffer(strPlacement).append(FILE_SEPARATOR).append(strTimeStamp).append(FILE_SEPARATOR).toString();
			
			File fDir = fAd.getParentFile();
			
			File fVideo = new File(fDir, strRegName + FILE_TYPE_VIDEO);
			
			// Either file may already be gone; the method returns true whenever the name parses,
			// whatever was actually deleted.
			if (fAd.exists()) {
				fAd.delete();
			}
			if (fVideo.exists()) {
				fVideo.delete();
			}
			
			return true;
		}
		else {
			return false;
		}
		
	}
	
	
	/**
	 * Deletes every file in the same folder whose middle part equals this file's timestamp,
	 * whatever its placement or type, so ads stored under one timestamp for several placements are
	 * removed together.
	 */
	public boolean deleteFilesByTimeStampOfAdFile(File fAd) {
		File fFolder = new File(fAd.getParent());
		String name = fAd.getName();
		String[] components = name.split(FILE_SEPARATOR);
		
		if (components != null && components.length == 3) {
			final String strTimeStampTarget = components[1];
			File[] files = fFolder.listFiles(new FilenameFilter() {
				
				public boolean accept(File dir, String filename) {
					String[] splitted = filename.split(FILE_SEPARATOR);
					if (splitted == null || splitted.length != 3) {
						return false;
					}
					String strTimeStamp = splitted[1];
					if (!strTimeStamp.equals(strTimeStampTarget)) {
						return false;
					}
					return true;
				}
			});
			for (File file : files) {
				file.delete();
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Store the object without encrypting
	 * 
	 * @param ad
	 * @return
	 */
	boolean storeAdToCacheNoEnc(File fileName, AppAd ad) {
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = new FileOutputStream(fileName);
			// AppAd and everything it references must be serializable, otherwise writeObject
			// throws and false is returned.
			out = new ObjectOutputStream(fos);
			// Write the ad object to the file
			out.writeObject(ad);
			out.close();
		}
		catch (Exception ex) {
			try {
				if (fos != null) {
					fos.close();
				}
			}
			catch (IOException e) {
			}
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Store the object into an encrypted file
	 * 
	 * @param ad
	 * @return
	 */
	boolean storeAdToCache(File fileName, AppAd ad) {

		// object output stream
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ObjectOutputStream out;
		byte[] encrypted = null;
		try {
			// Serializing into memory first means a serialization or encryption failure returns
			// false before the target file is opened.
			out = new ObjectOutputStream(bOut);
			// Write the ad object to the byte stream
			out.writeObject(ad);
			out.close();
		}
		catch (Exception e) {
			AppLog.e("AlraNo", "storeAdToCache ObjectOutputStream exception=" + e);
			return false;
		}
		
		// encrypt
		try {
			// encryptDataWithKey reports failure by returning null rather than throwing, so the
			// null check below is the usual failure path.
			encrypted = encryptDataWithKey(bOut.toByteArray());
		}
		catch (Exception e) {
			AppLog.e("AlraNo", "storeAdToCache encrypt exception=" + e);
			return false;
		}
		
		if (encrypted == null) {

			AppLog.e("AlraNo", "storeAdToCache encrypt failed");
			return false;
		}
		
		// output to a file
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(encrypted);
			fos.close();
		}
		catch (Exception e) {

			AppLog.e("AlraNo", "storeAdToCache FileOutputStream exception=" + e);
			try {
				if (fos != null) {
					fos.close();
				}
			}
			catch (IOException e2) {
			}
			
			// A failed write can leave a partial ciphertext, so every file that shares its
			// timestamp, the video included, is removed.
			deleteFilesByTimeStampOfAdFile(fileName);
			
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Load an object from an encrypted file
	 * 
	 * @param file
	 * @return
	 */
	AppAd loadAdFromCache(File file) {

		// The whole file is read into memory, and its length is cast to int.
		int size = (int) file.length();
		byte[] fileData = new byte[size];
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(file));
		}
		catch (FileNotFoundException e) {

			AppLog.e("AlraNo", "loadAdFromCache FileNotFoundException exception=" + e);
			return null;
		}
		
		// load as a byte array
		try {
			dis.readFully(fileData);
			dis.close();
		}
		catch (IOException e) {

			AppLog.e("AlraNo", "loadAdFromCache readFully exception=" + e);
			try {
				dis.close();
			}
			catch (IOException e2) {
			}
			return null;
		}
		
		// decrypt
		byte[] clear = null;
		try {
			// A wrong key, a wrong length or bad padding all come back from decryptDataWithKey as
			// null, which is handled just below.
			clear = decryptDataWithKey(fileData);
		}
		catch (Exception e) {

			AppLog.e("AlraNo", "loadAdFromCache decrypt exception=" + e);
			
			// delete all the files which belong to this ad
			deleteFilesByTimeStampOfAdFile(file);
			
			return null;
		}
		
		if (clear == null) {

			AppLog.e("AlraNo", "loadAdFromCache decrypt failed");
			
			// delete all the files which belong to this ad
			deleteFilesByTimeStampOfAdFile(file);
			
			return null;
		}
		
		// object stream and restore
		AppAd ad = null;
		ObjectInputStream in = null;
		ByteArrayInputStream bin = new ByteArrayInputStream(clear);
		try {
			in = new ObjectInputStream(bin);
			// If the read fails, ad stays null, which deleteInvalidFiles treats as an unreadable
			// file.
			ad = (AppAd) in.readObject();
		}
		catch (ClassNotFoundException e) {

			AppLog.e("AlraNo", "loadAdFromCache ObjectInputStream exception=" + e);
			
			// delete all the files which belong to this ad
			deleteFilesByTimeStampOfAdFile(file);
		}
		catch (IOException e) {

			AppLog.e("AlraNo", "loadAdFromCache ObjectInputStream exception=" + e);
			
			// delete all the files which belong to this ad, prevent further unsuccessful trial
			deleteFilesByTimeStampOfAdFile(file);
		}
		finally {
			try {
				// Closing the object stream also closes the in-memory stream beneath it.
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e) {

				AppLog.e("AlraNo", "loadAdFromCache ObjectInputStream file close exception=" + e);
			}
		}

		return ad;
	}
	
	
	/**
	 * Load an object from an unencrypted file
	 * 
	 * @param file
	 * @return
	 */
	AppAd loadAdFromCacheNoEnc(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		}
		catch (FileNotFoundException e) {
			return null;
		}
		
		// object stream and restore
		AppAd ad = null;
		ObjectInputStream in = null;
		// Every read failure is swallowed and shows up only as a null result; unlike the encrypted
		// path, no files are deleted.
		try {
			in = new ObjectInputStream(fis);
			ad = (AppAd) in.readObject();
		}
		catch (StreamCorruptedException e) {
			// do nothing
		}
		catch (OptionalDataException e) {
			// do nothing
		}
		catch (ClassNotFoundException e) {
			// do nothing
		}
		catch (IOException e) {
			// do nothing
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				else {
					// When the object stream was never created, the file stream is closed directly
					// so it is not left open.
					fis.close();
				}
			}
			catch (IOException e) {
				// do nothing
			}
		}
		
		return ad;
	}
	
	
	// ----------------------------------------
	// Encryption & Decryption
	// ----------------------------------------
	
	
	/**
	 * Encrypt some data with a predefined key
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] encryptDataWithKey(byte[] data) {
		// Key and IV come from the class constants, so data written here can be read back only
		// with the same bytes through decryptDataWithKey or decryptData.
		return encryptData(data, FILE_AD_ENC_KEY.getBytes(), FILE_AD_ENC_IV.getBytes());
	}
	
	
	/**
	 * Encrypt some data with a selected key
	 * 
	 * @param data
	 * @param key
	 * @return
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] encryptData(byte[] data, byte[] key, byte[] ivs) {
		try {
			// PKCS5 padding always adds 1 to 16 bytes: 100 bytes of input give 112, and 96 bytes
			// also give 112 because a full padding block is added.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			byte[] finalIvs = new byte[16];
			// Fits the IV to the 16-byte AES block: a shorter input leaves the remaining bytes
			// zero, and a longer one is cut at 16.
			int len = ivs.length > 16 ? 16 : ivs.length;
			System.arraycopy(ivs, 0, finalIvs, 0, len);
			IvParameterSpec ivps = new IvParameterSpec(finalIvs);
			// A key that is not 16, 24 or 32 bytes long makes init throw, which ends in the null
			// return.
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivps);
			return cipher.doFinal(data);
		}
		catch (Exception e) {
			AppLog.e("AlraNo", "loadAdFromCache encryptData exception=" + e);
			return null;
		}
	}
	
	
	/**
	 * Decrypt some data with a predefined key
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] decryptDataWithKey(byte[] data) {
		return decryptData(data, FILE_AD_ENC_KEY.getBytes(), FILE_AD_ENC_IV.getBytes());
	}
	
	
	/**
	 * Decrypt some data with a selected key
	 * 
	 * @param data
	 * @param key
	 * @return
	 */
	public static byte[] decryptData(byte[] data, byte[] key, byte[] ivs) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			byte[] finalIvs = new byte[16];
			int len = ivs.length > 16 ? 16 : ivs.length;
			System.arraycopy(ivs, 0, finalIvs, 0, len);
			IvParameterSpec ivps = new IvParameterSpec(finalIvs);
			// Needs the same key and the same zero-filled 16-byte IV as encryptData; a mismatch
			// usually fails the padding check and returns null.
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivps);
			return cipher.doFinal(data);
		}
		catch (Exception e) {
			AppLog.e("AlraNo", "loadAdFromCache decryptData exception=" + e);
			return null;
		}
	}
	
	
}
