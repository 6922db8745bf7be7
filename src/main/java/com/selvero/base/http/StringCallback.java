/*
 * Adapts OkHttp's background-thread Callback into main-thread callbacks carrying the body as a
 * String. A network failure or a non-2xx status becomes onError with a message from
 * ExceptionResolver; a successful response is read to a string on an AsyncTask worker and
 * delivered to onResult. Both outcomes go through a Handler bound to the main Looper, which calls
 * onFinish after either, so subclasses implement onResult and onError and may override onFinish.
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

import java.io.IOException;

/**
 * 
 * 重写该类,可快速获取String返回 和 Request 相关信息
 */
public abstract class StringCallback implements Callback {

	/**
	 * Message codes; msg.obj is a two-element Object[]: Response and body text for SUCCESS,
	 * Request and message text for ERROR.
	 */
	private static final int SUCCESS = 0;
	private static final int ERROR = 1;
	/**
	 * Bound to the main Looper, so subclass callbacks run on the UI thread whichever thread posts.
	 */
	Handler handler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			if (msg.what == SUCCESS) {
				Object[] objs = (Object[])msg.obj;
				onResult((Response)objs[0],(String)objs[1]);
			}else if (msg.what == ERROR) {
				Object[] objs = (Object[])msg.obj;
				onError((Request)objs[0], (String)objs[1]);
			}
			// Runs after both success and error.
			onFinish();
		}
	};
	
	public abstract void onResult(Response response, String result);
	
	public abstract void onError(Request request, String errorMessage);
	
	public void onFinish() {
		
	}
	
	public StringCallback() {
		
	}
	
	@Override
	public void onFailure(Request request, IOException e) {
		// Called by OkHttp off the main thread, so the error is packed and posted.
		Message message = handler.obtainMessage(ERROR);
		message.obj = new Object[]{request,ExceptionResolver.getExceptionComment(e)};
		message.sendToTarget();
	}

	@Override
	public void onResponse(final Response response) {
		// Non-2xx codes go to onError with the request and a message for the code. The body is
		// closed unread.
		if (!response.isSuccessful()) {
			// Closing the body releases the connection for reuse.
			Util.closeQuietly(response.body());
			Message message = handler.obtainMessage(ERROR);
			message.obj = new Object[]{response.request(),ExceptionResolver.getHttpCodeComment(response.code())};
			message.sendToTarget();
		}else {
			//http请求成功
			new AsyncTask<Response, Void, Object[]>() {

				@Override
				protected Object[] doInBackground(Response... params) {
					String result = null;
					try {
						// string() reads the whole body into memory and closes it.
						result = params[0].body().string();
					} catch (IOException e) {
						// The first element flags success; a read error is wrapped in
						// RequestException before being turned into a message.
						return new Object[]{false,params[0],ExceptionResolver.getExceptionComment(new RequestException(e))};
					}
					
					return new Object[]{true,params[0],result};
				}
				
				protected void onPostExecute(Object[] objs) {
					if ((boolean)objs[0]) {
						Message message = handler.obtainMessage(SUCCESS);
						message.obj = new Object[]{objs[1],objs[2]};
						message.sendToTarget();
					}else {
						Message message = handler.obtainMessage(ERROR);
						message.obj = new Object[]{((Response)objs[1]).request(),objs[2]};
						message.sendToTarget();
					}
				};
				
			}.execute(response);
		}
	}

}
