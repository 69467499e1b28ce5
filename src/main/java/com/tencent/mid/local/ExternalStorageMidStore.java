/*
 * Provides a mid store backed by a file in the external storage directory. a() reports the store
 * usable only when write permission is granted and the storage is mounted. b() scans the file's
 * lines for the one keyed by e() and returns its value.
 */
package com.tencent.mid.local;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.List;

class ExternalStorageMidStore extends g {

    ExternalStorageMidStore(Context context) {
        super(context);
    }

    // availability check: write permission granted and external storage mounted
    @Override
    protected boolean a() {
        return i.a(a_3, "android.permission.WRITE_EXTERNAL_STORAGE") &&
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // reads the mid stored as "key,mid" lines in the external storage file
    @Override
    protected String b() {
        // Reads are serialized on this instance.
        synchronized (this) {
            i.a("read mid from InternalStorage");
            File mid = new File(Environment.getExternalStorageDirectory(), c());
            try {
                List<String> mids = a.a(mid);
                for (String line : mids) {
                    // A line such as "k,v" splits into two items; lines with no comma or extra
                    // commas fail the length check and are skipped, and the first matching key
                    // wins.
                    String[] items = line.split(",");
                    if (items.length == 2 && items[0].equals(e())) {
                        i.a("read mid from InternalStorage:" + items[1]);
                        return items[1];
                    }
                }
            } catch (IOException e) {
                i.a(e);
            }
            // Null means either no line matched or reading the file threw.
            return null;
        }
    }
}
