// Stand-in for Firebase Storage's StorageReference: an object path in the stand-in's folder
// (java.io.tmpdir/storage-standin/<path>); uploads copy the file's bytes there and the download URL is a
// file:// Uri of the copy.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        if (TextUtils.isEmpty(pathString)) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Copies the content at uri (a file path, file:// or content:// Uri) into the bucket folder. */
    public UploadTask putFile(Uri uri) {
        // The copy finishes before this returns, so the task is already complete, whereas Firebase
        // uploads in the background.
        File file = file();
        file.getParentFile().mkdirs();
        try (InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.exists()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        return new File(new File(System.getProperty("java.io.tmpdir"), "storage-standin"), path);
    }
}
