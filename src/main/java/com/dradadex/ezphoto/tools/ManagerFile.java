package com.dradadex.ezphoto.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Helpers for the app's private files and a raw bitmap byte format. Failures come back as null,
 * false or a fallback value instead of being thrown.
 */
public final class ManagerFile {
	public static long getAvailableKiloBytesInAppDir(Context context) {
		try {
			// Get the internal file path
			String internalFiles = context.getFilesDir().getAbsolutePath();
			StatFs internalStats = new StatFs(internalFiles);
			// The cast to long comes before the multiply, so blocks times block size cannot
			// overflow int. For example, 1000 blocks of 4096 bytes gives 4000 KiB.
			return (long) internalStats.getAvailableBlocks()*internalStats.getBlockSize()/1024L;
		} catch (Exception e) {
			// Any failure reports unlimited space, so a free-space check never blocks the caller.
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Rotates a bitmap by the given angle.
	 * @param sourceBitmap The bitmap to rotate.
	 * @param angle The rotation angle, in degrees. Positive values rotate clockwise; negative ones counter-clockwise.
	 * @return The rotated bitmap, or null if the source is null or the rotation fails.
	 */
	public static Bitmap rotateBitmap(Bitmap sourceBitmap, int angle) {
		try {
			if (null != sourceBitmap) {
				Matrix matrix = new Matrix();
				matrix.setRotate(angle);
				return Bitmap.createBitmap( sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
			} else return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Method to decode a Bitmap from a byte array we know through our protocol it is formatted as follows:
	 * 32 bits or 4 bytes for the width of the bitmap.
	 * 32 bits or 4 bytes for the height of the bitmap.
	 * 32 bits or 4 bytes for each pixel of the bitmap.
	 * Meaning the size of the byte array must be: 4*(width*height+2).
	 * @param inputArrayOfBytes The byte array to be decoded.
	 * @return The decoded Bitmap or null.
	 */
	public static Bitmap decodeBitmapFromBytes(byte[] inputArrayOfBytes) {
		// Fewer than 8 bytes cannot hold the width and height header.
		if (null == inputArrayOfBytes || inputArrayOfBytes.length < 8) return null;
		// Width is read big-endian from bytes 0 to 3. Masking each shifted byte undoes sign
		// extension, so 0x00,0x00,0x01,0x40 gives 320.
		int w = ((0xff000000 & (inputArrayOfBytes[0] << 24)) | (0x00ff0000 & (inputArrayOfBytes[1] << 16)) |
				(0x0000ff00 & (inputArrayOfBytes[2] << 8)) | (0x000000ff & inputArrayOfBytes[3]));
		int h = ((0xff000000 & (inputArrayOfBytes[4] << 24)) | (0x00ff0000 & (inputArrayOfBytes[5] << 16)) |
				(0x0000ff00 & (inputArrayOfBytes[6] << 8)) | (0x000000ff & inputArrayOfBytes[7]));
		final int arraySize = (w*h+2)*4;
		// The length must match the header exactly. A 2x3 bitmap needs (6+2)*4 = 32 bytes.
		if (inputArrayOfBytes.length != arraySize) return null;
		else {
			final int[] bitmapAsArray = new int[w*h];
			for (int i = 0; i<bitmapAsArray.length; i++) {
				// Each pixel is one big-endian ARGB int starting at byte 8, the layout
				// bitmapToBytes writes.
				bitmapAsArray[i] = ((0xff000000 & (inputArrayOfBytes[8+(i*4)] << 24)) |
						(0x00ff0000 & (inputArrayOfBytes[9+(i*4)] << 16)) |
						(0x0000ff00 & (inputArrayOfBytes[10+(i*4)] << 8)) |
						(0x000000ff & inputArrayOfBytes[11+(i*4)]));
			}
			final Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// The stride equals the width because the pixel array has no row padding.
			result.setPixels(bitmapAsArray, 0, w, 0, 0, w, h);
			return result;
		}
	}

	/**
	 * The millisecond timestamp keeps names distinct unless two are made in the same millisecond.
	 */
	static final String generateUndoRedoFileName() {
		return "UndoRedo-"+System.currentTimeMillis()+".bitmapbytes";
	}

	public static String copyUriToFile(Context context, Uri source, String target) {
		try (InputStream is = context.getContentResolver().openInputStream(source);
			// MODE_PRIVATE replaces any existing file of that name.
			FileOutputStream os = context.openFileOutput(target, Context.MODE_PRIVATE)) {
			byte[] byteBuffer = new byte[4096];
			int n;
			while (-1 != (n=is.read(byteBuffer))) os.write(byteBuffer, 0, n);
			is.close();
			os.flush();
			os.close();
			return context.getFileStreamPath(target).getAbsolutePath();
		} catch (Exception e) {return null;}
	}

	public static boolean writeBytesToFile(Context context, String filename, byte[] bytes) {
		if (null == context || null == filename || null == bytes) return false;
		else {
			try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				fos.write(bytes);
				fos.flush();
				fos.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Takes a full path, unlike the other methods, which take names inside the app's files
	 * directory.
	 */
	public static boolean fileExists(String fileName) {
		if (null != fileName) {
			try {
				return new File(fileName).exists();
			} catch (Exception e) {return false;}
		} else return false;
	}

	public static byte[] readBytesFromFile(Context context, String filename) {
		if (null == context || null == filename) return null;
		else {
			try (FileInputStream fis = context.openFileInput(filename)) {
				byte[] result = new byte[fis.available()];
				fis.read(result);
				fis.close();
				return result;
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Writes a 4-byte big-endian width, a 4-byte height, then one ARGB int per pixel in row order.
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		if (null == bitmap) return null;
		else {
			final int w = bitmap.getWidth(), h = bitmap.getHeight();
			final int[] intArray = new int[w*h];
			final byte[] res = new byte[(w*h+2)*4];
			bitmap.getPixels(intArray, 0, w, 0, 0, w, h);
			res[0] = (byte) ((w >> 24) & 0xff);
			res[1] = (byte) ((w >> 16) & 0xff);
			res[2] = (byte) ((w >> 8) & 0xff);
			res[3] = (byte) (w & 0xff);
			res[4] = (byte) ((h >> 24) & 0xff);
			res[5] = (byte) ((h >> 16) & 0xff);
			res[6] = (byte) ((h >> 8) & 0xff);
			res[7] = (byte) (h & 0xff);
			for (int i = 0; i<intArray.length; i++) {
				res[8+(i*4)] = (byte) ((intArray[i] >> 24) & 0xff);
				res[9+(i*4)] = (byte) ((intArray[i] >> 16) & 0xff);
				res[10+(i*4)] = (byte) ((intArray[i] >> 8) & 0xff);
				res[11+(i*4)] = (byte) (intArray[i] & 0xff);
			}
			return res;
		}
	}

	public static boolean deleteFile(Context context, String filename) {
		if (null != context && null != filename) {
			try {
				return context.deleteFile(filename);
			} catch (Exception e) {return false;}
		} else return false;
	}
}
