package com.vallalix.android.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.PGLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Syncs the files that the maker's games share: the app's own files/XGameSync folder and the
 * XGameSync folder on external storage end up each with the newest copy of every file. The
 * service stops once the sync is done.
 */
public class XGameSyncService extends IntentService {
    private static final String LOG_TAG = "XGameSyncService";
    private static final String SYNC_FOLDER = "XGameSync";

    public XGameSyncService() {
        super(LOG_TAG);
    }

    /**
     * Needs ContextHolder's context to be set; the work runs on the service's worker thread.
     */
    public static void triggerSelf() {
        Context context = ContextHolder.getContext();
        context.startService(new Intent(context, XGameSyncService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File appFolder = new File(getFilesDir(), SYNC_FOLDER);
        File sharedFolder = new File(Environment.getExternalStorageDirectory(), SYNC_FOLDER);
        try {
            // Outward first, then back. A file just copied out keeps its date, so the second pass
            // sees equal dates and skips it. Example: app copy dated 10, shared dated 5; the first
            // pass overwrites the shared copy, and the second leaves both alone.
            copyNewerFiles(appFolder, sharedFolder);
            copyNewerFiles(sharedFolder, appFolder);
        } catch (IOException e) {
            // A failure stops the rest of the sync, including the second direction; it is logged
            // and the service ends.
            PGLog.logx(LOG_TAG, "File sync failed", e);
        }
    }

    /**
     * Copies each file of the source folder that the target folder lacks or holds an older copy
     * of. The copy keeps the file's date, so it counts as the same age on the way back.
     */
    private static void copyNewerFiles(File source, File target) throws IOException {
        // Null when the folder is missing or cannot be read; then there is nothing to copy.
        File[] files = source.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            File targetFile = new File(target, file.getName());
            // Only plain files at the top level; subfolders are skipped. Equal dates count as up
            // to date, and a newer target copy is kept.
            if (file.isFile() && (!targetFile.exists() || targetFile.lastModified() < file.lastModified())) {
                FileUtils.copyFile(file, targetFile);
            }
        }
    }
}
