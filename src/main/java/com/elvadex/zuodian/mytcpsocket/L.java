/*
 * Static logging helpers that send each message to Android logcat when isDebug is set and append
 * it to a per-run text file when writeFile is set. The file is created once, when the class is
 * first loaded, so it exists even while writeFile stays false. Each level i, d, e and v has three
 * overloads: a fixed tag, a class whose name becomes the tag, and an explicit tag string; all
 * twelve methods share the same writer.
 */
package com.elvadex.zuodian.mytcpsocket;

import android.util.Log;

import com.elvadex.zuodian.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class L {
    private static final String TAG = "way";
    /**
     * Controls logcat output only; file output is decided separately by writeFile.
     */
    public static boolean isDebug = true;
    /**
     * Off by default, so nothing is written to the file until a caller sets this to true.
     */
    public static boolean writeFile = false;
    /**
     * Opened in the static initializer and shared by every method; each write is flushed at once
     * so the line is handed to the file instead of waiting in the buffer.
     */
    static BufferedWriter fs;

    static {
        // Names the file after the moment the class loads, in the pattern
        // year-month-day-hour-minute-second followed by _log.txt, so each run gets its own file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String filename = sdf.format(new Date()) + "_log.txt";
        // getExternalFilesDir is the app-specific directory on external storage, so no storage
        // permission is needed to write there.
        File file = new File(App.getContext().getExternalFilesDir("") + File.separator + filename);
        try {
            // FileWriter below also creates the file if it is missing, so a failure here is only
            // printed and the writer is still attempted.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // FileWriter without the append flag truncates any existing file of the same name.
            fs = new BufferedWriter(new FileWriter(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void i(String msg) {
        // File lines carry the level letter and the message separated by a tab and end with CRLF,
        // for example i, a tab, then the text.
        if (writeFile) {
            try {
                fs.write("i" + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The two outputs are independent, so a call can reach the file, logcat, both or neither.
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (writeFile) {
            try {
                fs.write("d" + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (writeFile) {
            try {
                fs.write("e" + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.e(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (writeFile) {
            try {
                fs.write("v" + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.v(TAG, msg);
        }
    }


    public static void i(Class<?> clazz, String msg) {
        if (writeFile) {
            try {
                // The level letter is joined directly to the simple class name with no separator,
                // e.g. an info message logged for AVFrame starts with iAVFrame, while logcat below
                // uses the fully qualified name as its tag.
                fs.write("i" + clazz.getSimpleName() + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.i(clazz.getName(), msg);
        }
    }

    public static void d(Class<?> clazz, String msg) {
        if (writeFile) {
            try {
                fs.write("d" + clazz.getSimpleName() + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.d(clazz.getName(), msg);
        }
    }

    public static void e(Class<?> clazz, String msg) {
        if (writeFile) {
            try {
                fs.write("e" + clazz.getSimpleName() + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.e(clazz.getName(), msg);
        }
    }

    public static void v(Class<?> clazz, String msg) {
        if (writeFile) {
            try {
                fs.write("v" + clazz.getSimpleName() + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.v(clazz.getName(), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (writeFile) {
            try {
                // Unlike the other overloads, the file line records only the tag and not the
                // level, so calls to i, d, e and v with the same tag look identical in the file.
                fs.write(tag + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (writeFile) {
            try {
                fs.write(tag + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (writeFile) {
            try {
                fs.write(tag + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (writeFile) {
            try {
                fs.write(tag + "\t" + msg + "\r\n");
                fs.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isDebug) {
            Log.v(tag, msg);
        }
    }


}
