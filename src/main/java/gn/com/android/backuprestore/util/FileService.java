/*
 * Saves UTF-8 text under the app's private files folder and then widens its permissions. The
 * Context passed in is kept for getFilesDir.
 */
package gn.com.android.backuprestore.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes small text files into the app's own files folder.
 */
public class FileService {
    private Context context;

    public FileService(Context context) {
        this.context = context;
    }

    /**
     * Creates or overwrites getFilesDir()/fileName and lets other apps read and write it.
     */
    public void saveRW(String fileName, String content) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // A null content throws NullPointerException here; the finally block still closes the
            // stream.
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // The second argument false means not owner-only, so the permission applies to every user;
        // it is set only after the file is closed.
        file.setReadable(true, false);
        file.setWritable(true, false);
    }
}
