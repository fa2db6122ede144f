package com.beldaria.hm;

import android.os.AsyncTask;

/**
 * The type of Audio539492's loadTask field, which nothing assigns but null: the cache map is
 * loaded by AudioCacheLoader.
 */
abstract class CacheLoadTask extends AsyncTask<String, Void, AudioCacheMap> {
}
