package com.dalredor.Lestibismillahcinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir on the IntentService thread and registers
 * its map under that name. Answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFile(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent intentResult = new Intent("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME", filename);
        intentResult.putExtra("com.dalredor.Lestibismillahcinta.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
