/*
 * Shows a horizontal, non-cancelable ProgressDialog and updates it through a Handler: setProgress
 * posts bar values, and when anim is on a background thread repeatedly posts the message with zero
 * to three trailing dots. Context, message, max and anim must be set before start, which builds
 * and shows the dialog. cancel or any dismissal clears progressRun, which ends the animation loop,
 * and the Handler ignores messages once the dialog is gone or hidden.
 */
package com.selvero.base.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * 进度条的handler,目前只用于临时显示正在加载****的提示
 */
public class ProgressDialogHandler{
	
	private ProgressDialog dialog;
	private Context mContext;
	private String message;
	private boolean anim = true;
	/**
	 * Set by start, cleared by cancel or by any dismissal. The animation thread then stops after
	 * its current sleep.
	 */
	private boolean progressRun = true;
	/**
	 * Read only by start, so changing it later does not affect a dialog already shown.
	 */
	private int max = 100;
	
	public boolean isRuning() {
		return progressRun;
	}
	
	public void setMessage(String msg) {
		message = msg;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMax(int max) {
		this.max = max;
	}
	
	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}
	
	public void setAnim(boolean anim) {
		this.anim = anim;
	}
	
	public void start() {
		progressRun = true;
		dialog = new ProgressDialog(mContext);
		dialog.setCustomTitle(null);
		dialog.setMessage(message);
		// Back and outside taps can't close it; only cancel or other code can.
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(max);
		dialog.setProgress(0);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Covers dismissal from any source, not only cancel.
				progressRun = false;
			}
		});
		dialog.show();
		if (anim) {
			startAnim();
		}
	}
	
	public void setProgress(int progress) {
		// Posting through the handler lets setProgress be called from a worker thread.
		Message msg = handler.obtainMessage(0);
		msg.obj = progress;
		handler.sendMessage(msg);
	}
	
	public void cancel() {
		progressRun = false;
		dialog.cancel();
	}
	
	/**
	 * Code 0 carries an Integer progress, code 1 the message text; both are dropped when no dialog
	 * is showing.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {   
        	if (dialog != null && dialog.isShowing()) {
        		if (msg.what == 0) {
        			int progress = (int)msg.obj;
        			dialog.setProgress(progress);
        		} else if (msg.what == 1) {
                	dialog.setMessage(msg.obj.toString());
                }
        	}
        }
	};  
	
	public void startAnim() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				int count = 0;
				while (progressRun) {
					Message msg = handler.obtainMessage(1);
					// count 0,1,2,3,4 gives "", ".", "..", "...", "" again; the first three ticks
					// sleep 400 ms and "..." sleeps 600 ms, so one cycle takes 1800 ms.
					int dots = count % 4;
					String suffix = "";
					for (int i = 0; i < dots; i++) {
						suffix += ".";
					}
					// getMessage is read each tick, so a setMessage call shows on the next tick.
					msg.obj = getMessage() + suffix;
					handler.sendMessage(msg);
					if (dots < 3) {
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else {
						try {
							Thread.sleep(600);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					count++;
				}
			}
		}).start();
	}
}
