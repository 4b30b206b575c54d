/*
 * Downloads a remote resource over HTTP and, once it passes a per-type check, writes it atomically
 * into app-private storage, started either by a scheduled job or by a started service. Both entry
 * points hand their extras as a Bundle to an UpdateTask running on the shared thread pool. The
 * task reads URL, PATH and OTA_PACKAGE_TYPE, fetches the URL through the shared HTTP_CLIENT, and
 * turns the response into a result code. A 200 body is verified for its package type and saved
 * through AtomicFileManager; failures drop the stored ETag for the request URL and log an error.
 * On completion the task passes the result to the asset manager when a REQUEST_CODE was given,
 * then ends its job or its service start.
 */
package com.lanravo.storage;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.AtomicFile;
import android.util.Log;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AdHocHttpClient;
import com.lanravo.util.SecurityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class FileUpdate {
    @VisibleForTesting
    static AdHocHttpClient HTTP_CLIENT = new AdHocHttpClient(LanravoApplicationDelegate.getOkHttpClient());

    // Only error level messages are written to the log
    private static void log(String tag, String level, String message) {
        // Any level other than "e" is discarded, so every "d" call in this file produces no
        // output.
        if (level.equals("e")) {
            Log.e(tag, message);
        }
    }

    /**
     * Job-scheduler entry point, limited to API 21 and above; each started job runs one
     * UpdateTask.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static class UpdateJobService extends JobService {
        private static final String TAG = "FILE_UPDATE.JOB";

        @VisibleForTesting
        UpdateTask mUpdateTask;

        @SuppressLint("StaticFieldLeak")
        @Override
        public boolean onStartJob(final JobParameters params) {
            log(TAG, "d", "UpdateJobService: lazyUpdate received");
            // Job extras arrive as a PersistableBundle; copying them into a Bundle gives
            // UpdateTask the same Bundle type that the service path passes.
            Bundle bundle = new Bundle(params.getExtras());
            mUpdateTask = new UpdateTask(bundle, getBaseContext()) {
                @Override
                protected void onPostExecute(final Integer result) {
                    super.onPostExecute(result);
                    // Passing false tells the scheduler not to reschedule, whatever result code
                    // the task produced.
                    jobFinished(params, false);
                }
            };
            // The shared thread pool is used instead of the default serial executor, so updates
            // from several jobs or services are not queued behind one another.
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // True tells the scheduler that work continues on another thread, so the job stays
            // active until jobFinished is called.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters jobParameters) {
            if (mUpdateTask != null) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stopped
                // job skips both jobFinished and the asset-manager callback.
                mUpdateTask.cancel(true);
            }
            // Returning true asks the scheduler to reschedule the interrupted job.
            return true;
        }

        @Override
        public void onDestroy() {
            if (mUpdateTask != null) {
                mUpdateTask.cancel(true);
            }
            super.onDestroy();
        }
    }

    /**
     * Started-service entry point with no API-level restriction; each start command runs its own
     * UpdateTask.
     */
    public static class UpdateService extends Service {
        private static final String TAG = "FILE_UPDATE.SERVICE";

        @VisibleForTesting
        UpdateTask mUpdateTask;

        @SuppressLint("StaticFieldLeak")
        @Override
        public int onStartCommand(final Intent intent, int flags, final int startId) {
            // TYPE only shapes this log message, which log drops anyway; the task itself never
            // reads TYPE.
            log(TAG, "d", "UpdateService: " + (intent.getExtras() != null && "LAZY".equals(intent.getExtras().get("TYPE")) ? "lazyUpdate received" : "forceUpdate received"));
            // Only the latest task is kept in mUpdateTask, so an earlier task that is still
            // running cannot be reached from onDestroy.
            mUpdateTask = new UpdateTask(intent.getExtras(), getBaseContext()) {
                @Override
                protected void onPostExecute(final Integer result) {
                    super.onPostExecute(result);
                    // stopSelf with this start's id stops the service only if no newer start has
                    // arrived, so overlapping updates are not cut short.
                    stopSelf(startId);
                }
            };
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Not sticky: if the process is killed, the start is not redelivered and that update
            // does not run again.
            return Service.START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            mUpdateTask.cancel(true);
            super.onDestroy();
        }

        @Nullable
        @Override
        public IBinder onBind(final Intent intent) {
            return null;
        }
    }

    /**
     * Ties one AtomicFile to a single file name in app storage; updateFile replaces the contents
     * as a whole, and close releases the last stream it opened.
     */
    @VisibleForTesting
    static class AtomicFileManager implements AutoCloseable {
        @VisibleForTesting
        AtomicFile mAtomicFile;
        private FileOutputStream mOutputStream;
        private Context mContext;

        AtomicFileManager(final String fileName, final boolean backup, Context context) {
            mContext = context;
            // fileName is resolved against the chosen directory, so a PATH that contains
            // separators points below that directory.
            File file = new File(getParentFile(backup), fileName);
            mAtomicFile = new AtomicFile(file);
        }

        private File getParentFile(final boolean backup) {
            final boolean api21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            // Files excluded from backup go to the no-backup directory, which exists only from API
            // 21 on. Example: backup false on API 19 still gives getFilesDir.
            return (api21 && !backup) ? mContext.getNoBackupFilesDir() : mContext.getFilesDir();
        }

        @VisibleForTesting
        void updateFile(final byte[] data) throws IOException {
            // AtomicFile writes to a fresh stream and finishWrite commits it over the old file, so
            // a reader sees either the previous contents or the complete new ones.
            mOutputStream = mAtomicFile.startWrite();
            mOutputStream.write(data);
            mAtomicFile.finishWrite(mOutputStream);
        }

        @Override
        public void close() throws IOException {
            // Still null if updateFile was never called, for example when verification fails
            // before any write.
            if(mOutputStream != null){
                mOutputStream.close();
            }
        }
    }

    /**
     * The result is -1 for a bad bundle or a failed save, and otherwise the HTTP status code.
     */
    @VisibleForTesting
    static class UpdateTask extends AsyncTask<Void, Void, Integer> {

        private static final String RESOURCE_NOT_FOUND = "Resource not found";
        private static final String TAG = "FILE_UPDATE.UPDATE_TASK";

        @VisibleForTesting
        Bundle mBundle;

        Context mContext;

        /**
         * context must not be null; it supplies the storage directory when a download is saved.
         */
        UpdateTask(final Bundle bundle, @NonNull Context context) {
            mBundle = bundle;
            mContext = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (!isBundleValid()) {
                // A missing key or a non-String value ends the task before any request, with -1 as
                // the result.
                return -1;
            }

            String url = mBundle.getString("URL");
            String path = mBundle.getString("PATH");
            // The stored string must match a constant name exactly (JsBundle or Theme);
            // Enum.valueOf throws IllegalArgumentException for anything else.
            OtaPackageType type = OtaPackageType.valueOf(mBundle.getString("OTA_PACKAGE_TYPE"));

            log(TAG,"d", String.format(Locale.getDefault(), "doInBackground: url: %s, path: %s, type: %s", url, path, type));
            return update(url, path, type);
        }

        private boolean isBundleValid() {
            // Because instanceof is false for null, a key that is present but mapped to null also
            // fails this check.
            return mBundle != null && mBundle.containsKey("URL") && mBundle.containsKey("PATH") && mBundle.containsKey("OTA_PACKAGE_TYPE") &&
                    (mBundle.get("URL") instanceof String) && (mBundle.get("PATH") instanceof String) && (mBundle.get("OTA_PACKAGE_TYPE") instanceof String);
        }

        private int update(final String url, final String path, final OtaPackageType type) {
            Response response;
            if (url != null) {
                response = HTTP_CLIENT.get(url);
            } else {
                response = HTTP_CLIENT.defaultResponse(RESOURCE_NOT_FOUND);
            }
            int retVal = handleResponse(response, path, type);
            // Closed after handling on every path that returns normally, which releases the
            // connection and the body.
            response.close();
            return retVal;
        }

        private int handleResponse(Response response, final String path, final OtaPackageType type) {
            // Example: 200 with an accepted body returns 200, 200 with a rejected body returns -1,
            // 304 returns 304 with nothing written, and 404 drops the ETag, logs, and returns 404.
            switch (response.code()) {
                case HttpURLConnection.HTTP_OK: {
                    log(TAG, "d", "update: RemoteUrl Request SUCCESS: Handling Resource Update, Request: " + response.request().url() + " (" + response.code() + ")");
                    return handleResourceUpdate(response, path, type) ? response.code() : -1;
                }
                case HttpURLConnection.HTTP_NOT_MODIFIED: {
                    log(TAG, "d", "update: RemoteUrl Resource Not-Modified");
                    break;
                }
                default: {
                    handleError("Unhandled Response: " + response.code(), response);
                    break;
                }
            }
            return response.code();
        }

        private boolean handleResourceUpdate(Response response, final String path, final OtaPackageType type) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                handleError("handleResourceUpdate Error: Null Response Body for " + type.name(), response);
                return false;
            }

            // The BACKUP extra picks the directory; try-with-resources closes the manager's stream
            // on every exit, including the early return below.
            try (AtomicFileManager atomicFileManager = new AtomicFileManager(path, doBackup(), mContext)) {
                // string() reads the whole body into memory and consumes it, so the body can be
                // read only once.
                String responseBodyAsString = response.body().string();
                boolean validBundle;
                switch (type) {
                    case JsBundle:
                        // Only JS bundles need a valid signature; a Theme body is saved without
                        // any check.
                        validBundle = SecurityUtil.verifyJsBundleSignature(responseBodyAsString);
                        break;

                    case Theme:
                        validBundle = true;
                        break;

                    default:
                        validBundle = false;
                        break;
                }

                if (validBundle) {
                    atomicFileManager.updateFile(responseBodyAsString.getBytes());
                } else {
                    handleError("handleResourceUpdate Error: invalid bundle " + type.name(), response);
                    return false;
                }

                return true;
            } catch (IOException e) {
                // Covers both reading the body and writing the file; the error is logged and the
                // method falls through to return false.
                handleError(e.getMessage(), response);
                e.printStackTrace();
            }

            return false;
        }

        private void handleError(final String message, @Nullable final Response response) {
            // Get URL
            Request request = response != null ? response.request() : null;
            // response may be null; the URL then falls back to the literal string "null", which is
            // also the key passed to removeETag.
            String requestUrl = (request != null && request.url() != null) ? request.url().toString() : "null";

            // Remove ETag
            PreferencesManager.LanravoManager lanravoPreferencesManager = LanravoApplicationDelegate.getLanravoPreferencesManager();
            if (lanravoPreferencesManager != null) {
                // Removes any ETag stored under the full request URL string.
                lanravoPreferencesManager.removeETag(requestUrl);
            }

            // Log
            int code = response != null ? response.code() : -1;
            log(TAG, "e", String.format(Locale.getDefault(), "Update Failed with Error: %s, Request: %s (%d)", message, requestUrl, code));
        }

        private boolean doBackup() {
            // BACKUP defaults to true when absent; otherwise only a Boolean true or the exact
            // string "true" enables it. Example: "TRUE" or 1 turns backup off.
            return !mBundle.containsKey("BACKUP") ||
                    ((mBundle.get("BACKUP") instanceof Boolean) && (Boolean) mBundle.get("BACKUP")) ||
                    ((mBundle.get("BACKUP") instanceof String) && "true".equals(mBundle.get("BACKUP")));
        }

        @Override
        protected void onPostExecute(final Integer result) {
            log(TAG,"d", "doInBackground: update COMPLETE: " + result);
            // The callback fires only when REQUEST_CODE was supplied; getInt returns 0 if the
            // value was stored with a type other than int.
            if (mBundle.containsKey("REQUEST_CODE")) {
                LanravoAssetManager assetManager = LanravoApplicationDelegate.getAssetManager();
                if (assetManager != null) {
                    assetManager.onFileUpdateResult(mBundle.getInt("REQUEST_CODE"), result);
                }
            }
        }
    }
}
