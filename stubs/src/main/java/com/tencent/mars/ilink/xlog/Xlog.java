// Stand-in for the native SDK's xlog appender (mars ilink xlog Xlog): plain text lines in a file under the log directory.
package com.tencent.mars.ilink.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
    private static final String[] LEVELS = {"V", "D", "I", "W", "E", "F"};
    private static Writer writer;
    private static int level;
    private static boolean console;

    /** Opens namePrefix_yyyyMMdd.xlog under logDir; lines below level are dropped. */
    public static synchronized void open(boolean isLoadLib, int level, int mode, String cacheDir, String logDir, String namePrefix, String pubKey) {
        // The isLoadLib, mode, cacheDir and pubKey arguments are ignored; Mars uses them to load
        // its native library, pick sync or async writing, cache logs and encrypt the file.
        closeWriter();
        Xlog.level = level;
        File dir = new File(logDir);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            writer = new FileWriter(new File(dir, namePrefix + "_" + day + ".xlog"), true);
        } catch (IOException e) {
            android.util.Log.e("Xlog", "open failed: " + e);
        }
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        console = isOpen;
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    @Override
    public void log(int lv, String tag, String msg) {
        if (lv < level) {
            return;
        }
        if (console) {
            android.util.Log.println(android.util.Log.VERBOSE + lv, tag, msg);
        }
        synchronized (Xlog.class) {
            if (writer != null) {
                try {
                    writer.write(String.format(Locale.US, "[%s][%tF %<tT.%<tL][%s] %s%n", LEVELS[lv], new Date(), tag, msg));
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void appenderFlush(boolean isSync) {
        synchronized (Xlog.class) {
            if (writer != null) {
                try {
                    writer.flush();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void appenderClose() {
        synchronized (Xlog.class) {
            closeWriter();
        }
    }
}
