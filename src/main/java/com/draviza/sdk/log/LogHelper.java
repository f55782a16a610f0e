package com.draviza.sdk.log;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.AppContext;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LogHelper {
    /**
     * Gates every method here, including logWithCaller; setEnabled(false) silences all output
     * under this tag.
     */
    static boolean enabled = true;
    static String tag = "BBGSDK";
    static final String LINE_FORMAT = "%s.%s()  Line:%d";

    public static void logWithCaller(Object message) {
        if (enabled) {
            // Index 3 skips the VM and getStackTrace frames plus this method, landing on the
            // direct caller. Wrapping this call in another helper would report the wrapper
            // instead.
            StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
            String info = String.format(Locale.getDefault(), LINE_FORMAT, ste.getClassName(),
                    ste.getMethodName(), ste.getLineNumber());
            debug("\n=====================LogHelper Start======================");
            debug(info);
            debug(String.valueOf(message));
            debug("=====================LogHelper End  ======================\n");
        }
    }

    public static void verbose(String message) {
        if (enabled) android.util.Log.v(tag, message);
    }

    public static void debug(String message) {
        if (enabled) android.util.Log.d(tag, message);
    }

    public static void info(String message) {
        if (enabled) android.util.Log.i(tag, message);
    }

    public static void warn(String message) {
        if (enabled) android.util.Log.w(tag, message);
    }

    public static void error(String message) {
        if (enabled) android.util.Log.e(tag, message);
    }

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * A null or empty sender id yields false without opening the APK.
     */
    public static boolean hasSenderMetaEntry() {
        return hasMetaInfEntry(DraviZaSdk.defaultSdk().getSenderId());
    }

    /**
     * 检查meta-inf下是否具有特定名称的文件
     *
     * @return true | false
     */
    public static boolean hasMetaInfEntry(String fileName) {
        // Returns false for a null or empty name, a missing entry, or an unreadable APK.
        // IOException is printed, not thrown.
        boolean hasEntry = false;
        if (fileName != null && !"".equals(fileName)) {
            ZipFile zipFile = null;
            try {
                // Opens the installed APK as a zip; the finally block closes it on every path.
                zipFile = new ZipFile(AppContext.getContext().getApplicationInfo().sourceDir);
                final ZipEntry entry = zipFile.getEntry("META-INF/" + fileName);
                if (entry != null) {
                    hasEntry = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return hasEntry;
    }
}
