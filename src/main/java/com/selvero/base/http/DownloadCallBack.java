/*
 * Turns an OkHttp response into a file download and reports back on the main thread. A failed call
 * or a non-2xx code goes straight to the main-thread handler. A successful body is copied to
 * fileDest on an AsyncTask worker that publishes progress. The task's result code is then mapped
 * to a handler message, and the handler calls onResult or onError and then onFinish. Subclasses
 * supply onError, onResult and onProgress.
 */
package com.selvero.base.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvero.base.exception.ExceptionResolver;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.internal.http.RequestException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DownloadCallBack implements Callback {

    /**
     * Result codes returned by the copy task, kept apart from the handler's message codes below.
     */
    private final int RESULT_OK = 0, RESULT_ERROR = -1, RESULT_CANCEL = 1;
    private static final int SUCCESS = 0;
    private static final int FAILURE = 1;
    private static final int CANCEL = 1;

    File fileDest;
    /**
     * Bound to the main looper, so every callback it makes runs on the UI thread whatever thread
     * posted the message; onFinish follows each handled message.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SUCCESS) {
                File file = (File) msg.obj;
                onResult(file);
            } else if (msg.what == FAILURE) {
                Object[] objs = (Object[]) msg.obj;
                onError((Request) objs[0], (String) objs[1]);
            } else if (msg.what == CANCEL) {
                onCancel((Request) msg.obj);
            }
            onFinish();
        }
    };

    /**
     * fileDest is opened for writing only after a successful response, and FileOutputStream
     * creates or truncates it at that point.
     */
    public DownloadCallBack(File fileDest) {
        this.fileDest = fileDest;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // The IOException is turned into display text here, since only the request and a string
        // reach onError.
        Message message = handler.obtainMessage(FAILURE);
        message.obj = new Object[]{request, ExceptionResolver.getExceptionComment(e)};
        message.sendToTarget();
    }

    @Override
    public void onResponse(final Response response) {
        // For a non-2xx response the error text comes from the HTTP code, and the body is closed
        // unread, not written to fileDest.
        if (!response.isSuccessful()) {
            Util.closeQuietly(response.body());
            Message message = handler.obtainMessage(FAILURE);
            message.obj = new Object[]{response.request(), ExceptionResolver.getHttpCodeComment(response.code())};
            message.sendToTarget();
            return;
        }

        // Copying runs in an AsyncTask so progress and the result reach the callbacks through
        // AsyncTask's main-thread hooks.
        new AsyncTask<Void, Long, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                int state = RESULT_ERROR;
                try {
                    inputStream = response.body().byteStream();
                    outputStream = new FileOutputStream(fileDest);
                    // Copies in chunks of up to 4096 bytes; e.g. a 10000-byte body with full reads
                    // publishes (0,10000), (4096,10000), (8192,10000), (10000,10000) and ends
                    // RESULT_OK.
                    byte[] bytes = new byte[4 * 1024];
                    int readed = 0;
                    long complete = 0;
                    // contentLength is -1 when the server gives no length, and that -1 is passed
                    // to onProgress as target.
                    long target = response.body().contentLength();
                    publishProgress(complete, target);
                    while ((readed = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, readed);
                        complete += readed;
                        publishProgress(complete, target);
                        // Cancellation is checked only after each chunk is written, so up to one
                        // more chunk can be written after a cancel.
                        if (isCancelled())
                            return RESULT_CANCEL;
                    }
                    outputStream.flush();
                    // A byte count equal to contentLength counts as success, as does a whole body of
                    // unknown length (-1).
                    state = target == -1 || complete == target ? RESULT_OK : RESULT_ERROR;
                    return state;
                } catch (IOException e) {
                    // 下载失败, state 保持 RESULT_ERROR
                } finally {
                    // Both streams are closed on every path; a failure while closing makes the
                    // task result RESULT_ERROR even after a complete copy.
                    try {
                        if (inputStream != null)
                            inputStream.close();
                        if (outputStream != null)
                            outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = RESULT_ERROR;
                        return state;
                    }
                }
                return state;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                onProgress(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(Integer o) {
                // RESULT_OK hands fileDest to onResult; a short copy or IO failure reaches onError
                // with text built from a generic wrapped IOException rather than the actual cause.
                if (o == RESULT_OK) {
                    Message message = handler.obtainMessage(SUCCESS);
                    message.obj = fileDest;
                    message.sendToTarget();
                } else if (o == RESULT_ERROR) {
                    Message message = handler.obtainMessage(FAILURE);
                    message.obj = new Object[]{response.request(), ExceptionResolver.getExceptionComment(new RequestException(new IOException()))};
                    message.sendToTarget();
                } else if(o == RESULT_CANCEL) {
                    Message message = handler.obtainMessage(FAILURE);
                    message.obj = new Object[]{response.request()};
                    message.sendToTarget();
                }
            }
        }.execute();
    }

    /**
     * 网络请求失败
     *
     * @param request 请求
     * @param error   错误
     */
    public abstract void onError(Request request, String error);

    /**
     * Called on the main thread with fileDest once every byte has been written.
     */
    public abstract void onResult(File file);

    /**
     * 网络请求进度
     *
     * @param done   已完成
     * @param target 总大小
     */
    public abstract void onProgress(long done, long target);

    /**
     * 网络请求已被取消
     *
     * @param request 请求
     */
    public void onCancel(Request request) {

    }

    /**
     * 网络请求结束 此方法在onError()和onResult()后回调
     */
    public void onFinish() {

    }

}
