/*
 * Captures screen pixels by running a bundled native program through a shell and reading its raw
 * output. init copies the executables from assets into the app's files directory, then probes
 * candidates without and then with su, keeping the chosen path and root flag in static fields.
 * getScreenData returns null until init has run; after that it clamps and rotates the rectangle,
 * passes bounds, rotation and a channel-order string to the program, and reads back exactly
 * (width+1)*(height+1)*4 bytes. getScreenBitmap wraps that buffer in an ARGB_8888 bitmap, and
 * writeImage compresses a bitmap to a file.
 */
package com.belbevik.screenshothelper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class ScreenshotHelper {
	private static final String ASSET_BIN_PATH = "bin";

	private static final String EXE_FB = "mfb";
	private static final String EXE_SF_GE_17 = "msf_ge_17";
	private static final String EXE_SF_16 = "msf_16";
	private static final String EXE_SF_11_15 = "msf_11_15";
	private static final String EXE_SF_9_10 = "msf_9_10";

	private static boolean initialized = false;
	/**
	 * An empty path means no candidate passed testExe, which makes init probe again.
	 */
	private static String exePath = "";
	private static boolean needRoot = false;

	private ScreenshotHelper() {
	}

	public static void init(Context context) throws IOException {
		// Runs until a working capture program is found; a failure throws before the flag is set,
		// so a later call retries.
		if (!initialized || exePath.length() == 0) {
			initExeFiles(context);
			selectMethod(context.getFilesDir().getAbsolutePath());
			initialized = true;
		}
	}

	// Copies the bundled capture executables from the assets into the app's files directory.
	private static void initExeFiles(Context context) throws IOException {
		AssetManager am = context.getResources().getAssets();
		String[] exeList = am.list(ASSET_BIN_PATH);
		String writePath = context.getFilesDir().getAbsolutePath();
		byte[] buf = new byte[1024];
		for (int i = 0; i < exeList.length; ++i) {
			File file = new File(writePath, exeList[i]);
			InputStream in = am.open(ASSET_BIN_PATH + '/' + exeList[i]);
			FileOutputStream out = new FileOutputStream(file);
			while (true) {
				int count = in.read(buf, 0, 1024);
				if (count == -1) {
					break;
				}
				out.write(buf, 0, count);
			}
			in.close();
			out.close();
			// Passing false for ownerOnly grants execute and read to every user, not only the app.
			file.setExecutable(true, false);
			file.setReadable(true, false);
		}
	}

	// Picks the first working executable, trying all candidates without root before trying them with root.
	private static void selectMethod(String dir) {
		ArrayList<String> exeList = new ArrayList<String>(5);
		int apiLevel = android.os.Build.VERSION.SDK_INT;
		// Only one surface-capture candidate is tried, chosen by API level. For example, level 18
		// picks msf_ge_17, as do levels below 9. mfb is always the second candidate.
		if (apiLevel >= 17) {
			exeList.add(dir + '/' + EXE_SF_GE_17);
		} else if (apiLevel == 16) {
			exeList.add(dir + '/' + EXE_SF_16);
		} else if (apiLevel >= 11 && apiLevel <= 15) {
			exeList.add(dir + '/' + EXE_SF_11_15);
		} else if (apiLevel >= 9 && apiLevel <= 10) {
			exeList.add(dir + '/' + EXE_SF_9_10);
		} else {
			exeList.add(dir + '/' + EXE_SF_GE_17);
		}
		exeList.add(dir + '/' + EXE_FB);
		for (String exe : exeList) {
			if (testExe(exe, false)) {
				exePath = exe;
				needRoot = false;
				return;
			}
		}
		for (String exe : exeList) {
			if (testExe(exe, true)) {
				exePath = exe;
				needRoot = true;
				return;
			}
		}
	}

	/**
	 * Runs the program with no arguments and waits with no timeout. Only an exit code of 0 counts
	 * as success, and an IOException or interrupt leaves -1, so it reports false.
	 */
	private static boolean testExe(String exe, boolean withRoot) {
		int exitValue = -1;
		Process process = null;
		String cmd;
		if (withRoot) {
			cmd = "su -c " + exe;
		} else {
			cmd = exe;
		}
		try {
			process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
			exitValue = process.exitValue();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return exitValue == 0;
	}

	public static Bitmap getScreenBitmap(Rect rect, Display dp) throws IOException {
		ByteBuffer data = getScreenData(rect, dp);
		// getScreenData has already clamped this same Rect in place. right and bottom are
		// inclusive, so +1 restores the size: a 720x1280 screen clamps to 0,0,719,1279, and 719+1
		// gives 720.
		Bitmap image = Bitmap.createBitmap(rect.width() + 1, rect.height() + 1,
				Bitmap.Config.ARGB_8888);
		// The bytes must already be in the Bitmap's in-memory channel order, which is why
		// getScreenData passes that order to the program.
		image.copyPixelsFromBuffer(data);
		return image;
	}

	public static ByteBuffer getScreenData(Rect rect, Display dp) throws IOException {
		if (!initialized) {
			return null;
		}
		rect = transRect(rect, dp);
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;
		int rotation;
		switch (dp.getRotation()) {
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		case Surface.ROTATION_0:
		default:
			rotation = 0;
			break;
		}
		String shift = getARGBShift();
		// The command line has the form "<exe> 0 0 719 1279 90 <order>". The newline makes the
		// shell run it as soon as it is read.
		String cmd = String.format(Locale.US, "%s %d %d %d %d %d %s\n", exePath, left, top, right,
				bottom, rotation, shift);
		Process process;
		if (needRoot) {
			// su or sh reads the command from stdin. Error output is merged into stdout, so any
			// message text is counted as pixel bytes.
			process = new ProcessBuilder("su").redirectErrorStream(true).start();
		} else {
			process = new ProcessBuilder("/system/bin/sh").redirectErrorStream(true).start();
		}
		OutputStreamWriter out = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		BufferedInputStream in = new BufferedInputStream(process.getInputStream());
		out.write(cmd);
		// Closing stdin lets the shell exit after the command, so a short capture ends the stream.
		out.close();
		// A 720x1280 area needs 720*1280*4 = 3,686,400 bytes.
		ByteBuffer raw = ByteBuffer.allocate((rect.width() + 1) * (rect.height() + 1) * 4);
		int count = 0;
		do {
			// Short reads add up until the buffer is full or the stream ends. Bytes past the limit
			// are never read.
			int c = in.read(raw.array(), count, raw.limit() - count);
			if (c < 0) {
				break;
			}
			count += c;
		} while (count < raw.limit());
		in.close();
		process.destroy();
		if (count != raw.limit()) {
			throw new IOException("Size Error");
		}

		return raw;
	}

	// Determines the in-memory byte order of ARGB_8888 pixels from a single test pixel.
	private static String getARGBShift() {
		Bitmap test = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
		// Each channel gets a distinct byte (A FF, R 02, G 03, B 04), so every byte read back
		// identifies one channel.
		test.setPixel(0, 0, 0xFF020304);
		ByteBuffer testBuffer = ByteBuffer.allocate(4);
		test.copyPixelsToBuffer(testBuffer);
		StringBuilder shift = new StringBuilder(4);
		// copyPixelsToBuffer advances the position, and rewinding lets the bytes be read from the
		// start.
		testBuffer.rewind();
		for (int i = 0; i < 4; ++i) {
			switch (testBuffer.get()) {
			case (byte) 0xFF:
				shift.append('a');
				break;
			case 0x02:
				shift.append('r');
				break;
			case 0x03:
				shift.append('g');
				break;
			case 0x04:
				shift.append('b');
				break;
			}
		}
		return shift.toString();
	}

	public static void writeImage(Bitmap image, File path, CompressFormat format, int quality)
			throws IOException {
		FileOutputStream file = new FileOutputStream(path);
		// The boolean returned by compress is discarded. The stream is closed after the call.
		image.compress(format, quality, file);
		file.close();
	}

	// Clamps the rectangle to the screen and maps it into the unrotated display coordinates.
	private static Rect transRect(Rect r, Display dp) {
		DisplayMetrics metrics = new DisplayMetrics();
		dp.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		if (r.left < 0) {
			r.left = 0;
		}
		if (r.top < 0) {
			r.top = 0;
		}
		// Clamping to width-1 and height-1 makes right and bottom inclusive pixel indices.
		if (r.right > width - 1) {
			r.right = width - 1;
		}
		if (r.bottom > height - 1) {
			r.bottom = height - 1;
		}
		if (dp.getRotation() == Surface.ROTATION_90) {
			// The metrics describe the rotated display. On a 1280x720 landscape screen, rect
			// 0,0,99,49 becomes 670,0,719,99, which swaps its width and height.
			r = new Rect(height - r.bottom - 1, r.left, height - r.top - 1, r.right);
		} else if (dp.getRotation() == Surface.ROTATION_180) {
			r = new Rect(width - r.right - 1, height - r.bottom - 1, width - r.left - 1, height
					- r.top - 1);
		} else if (dp.getRotation() == Surface.ROTATION_270) {
			r = new Rect(r.top, width - r.right - 1, r.bottom, width - r.left - 1);
		}
		return r;
	}

}
