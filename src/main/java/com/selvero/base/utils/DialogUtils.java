/*
 * Shows alert, choice and progress dialogs. The four showDialog overloads each attach an
 * AlertDialogFragment whose Body builds the AlertDialog from the captured arguments when the
 * fragment creates its dialog, and commit with commitAllowingStateLoss so showing still works
 * after the host has saved its state; they return null when the FragmentManager is destroyed. The
 * progress helpers create and show a ProgressDialog directly, while creatProgressDialogHandler
 * only configures a ProgressDialogHandler and leaves start to the caller.
 */
package com.selvero.base.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;

/**
 * 显示对话框的工具类
 */
public class DialogUtils {

	/**
	 * Support 28 refuses to add an anonymous fragment ("must be a public static class"), so each
	 * dialog is this fragment with its own body.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		/**
		 * Builds the dialog for a given context; each showDialog overload supplies its own.
		 */
		interface Body {
			AlertDialog onCreateDialog(Context context);
		}

		/**
		 * A plain field, not a saved argument; showDialog sets it right after construction, before
		 * the fragment creates its dialog.
		 */
		Body body;

		@NonNull @Override
		public AlertDialog onCreateDialog(Bundle savedInstanceState) {
			// The hosting Activity serves as the dialog's context.
			return body.onCreateDialog(getActivity());
		}
	}

	/**
	 * 弹窗
	 * 
	 */
	public static DialogFragment showDialog(FragmentManager fm, String msg) {
		// A null title shows the dialog without one.
		return showDialog(fm, null, msg);
	}

	/**
	 * 弹窗
	 */
	@SuppressLint("ValidFragment")
	public static DialogFragment showDialog(FragmentManager fm, final String title,
			final String contentHtml) {
		
		// Callers get null instead of a fragment once the manager is destroyed, and must check for
		// it.
		if (fm.isDestroyed()) {
			return null;
		}
		
		// The fragment's body captures title and content from the enclosing call rather than
		// from arguments, which is why the ValidFragment lint check is suppressed.
		AlertDialogFragment newFragment = new AlertDialogFragment();
		newFragment.body = new AlertDialogFragment.Body() {
			@NonNull @Override
			public AlertDialog onCreateDialog(Context context) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				if (TextUtils.isEmpty(title)) {
					// A null or empty title leaves no title area.
					builder.setCustomTitle(null);
				} else {
					builder.setTitle(title);
				}
				// Content is parsed as HTML, so "<b>x</b>" shows bold and a bare "<" may be taken
				// as markup.
				builder.setMessage(Html.fromHtml(contentHtml));
				return builder.create();
			}
		};

		newFragment.setCancelable(true);
		FragmentTransaction ft = fm.beginTransaction();
		// Added with no container and no tag, so it shows only as a dialog and can't be found by
		// tag; callers dismiss it through the returned reference.
		ft.add(newFragment, null);
		// Allowed after onSaveInstanceState, but the add may then be lost if the Activity's state
		// is restored.
		ft.commitAllowingStateLoss();
		return newFragment;
	}
	
	

	/**
	 * 弹窗 需要监听点击事件
	 */
	@SuppressLint("ValidFragment")
	public static DialogFragment showDialog(FragmentManager fm, final String title,
			final String contentHtml, final OnClickListener okClickListener) {

		if (fm.isDestroyed()) {
			return null;
		}

		AlertDialogFragment newFragment = new AlertDialogFragment();
		newFragment.body = new AlertDialogFragment.Body() {
			@NonNull @Override
			public AlertDialog onCreateDialog(Context context) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				if (TextUtils.isEmpty(title)) {
					builder.setCustomTitle(null);
				} else {
					builder.setTitle(title);
				}
				builder.setMessage(Html.fromHtml(contentHtml));
				// The confirm button calls okClickListener with which set to
				// DialogInterface.BUTTON_NEGATIVE.
				builder.setNegativeButton("确定", okClickListener);
				builder.setNeutralButton("取消",new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (okClickListener != null) {
							dialog.dismiss();
						}
					}
				});
				return builder.create();
			}
		};

		newFragment.setCancelable(true);
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(newFragment, null);
		ft.commitAllowingStateLoss();
		return newFragment;
	}

	/**
	 * Receives the whole checked array on confirm, not a single toggle.
	 */
	public interface OnMultiChoiceClickListener {

		void onChoose(boolean[] item);
	}
	
	/**
	 * 弹窗 多选
	 */
	@SuppressLint("ValidFragment")
	public static DialogFragment showDialog(FragmentManager fm, final String title,
			final String[] chooseItem, final boolean[] checkedItem, final OnMultiChoiceClickListener okClickListener) {

		if (fm.isDestroyed()) {
			return null;
		}

		AlertDialogFragment newFragment = new AlertDialogFragment();
		newFragment.body = new AlertDialogFragment.Body() {
			@NonNull @Override
			public AlertDialog onCreateDialog(Context context) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				if (TextUtils.isEmpty(title)) {
					builder.setCustomTitle(null);
				} else {
					builder.setTitle(title);
				}
				// Toggles write into the caller's array in place, so it must be as long as
				// chooseItem. Items {A,B,C} with {false,false,false}: ticking B makes
				// {false,true,false}, and that array stays changed even if the user cancels.
				builder.setMultiChoiceItems(chooseItem, checkedItem, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedItem[which] = isChecked;
					}
				});
				builder.setNegativeButton("确定", new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (okClickListener != null) {
							// Passes the same array the toggles wrote to.
							okClickListener.onChoose(checkedItem);
						}
					}
				});
				builder.setNeutralButton("取消",new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				return builder.create();
			}
		};

		newFragment.setCancelable(true);
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(newFragment, null);
		ft.commitAllowingStateLoss();
		return newFragment;
	}
	
	/**
	 * 弹窗 单选
	 */
	@SuppressLint("ValidFragment")
	public static DialogFragment showDialog(FragmentManager fm, final String title,
			final String[] chooseItem, final OnClickListener okClickListener) {

		if (fm.isDestroyed()) {
			return null;
		}

		AlertDialogFragment newFragment = new AlertDialogFragment();
		newFragment.body = new AlertDialogFragment.Body() {
			@NonNull
			@Override
			public AlertDialog onCreateDialog(Context context) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				if (TextUtils.isEmpty(title)) {
					builder.setCustomTitle(null);
				} else {
					builder.setTitle(title);
				}
				// Tapping an item dismisses the dialog and calls okClickListener with which set to
				// the item's index.
				builder.setItems(chooseItem, okClickListener);
				return builder.create();
			}
		};

		newFragment.setCancelable(true);
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(newFragment, null);
		ft.commitAllowingStateLoss();
		return newFragment;
	}

	/**
	 * 显示一个可消除的进度条对话框
	 */
	public static ProgressDialog showProgressDialog(Context mContext) {
		// Cancelable by default.
		return showProgressDialog(mContext, true);
	}

	/**
	 * 显示一个进度条
	 */
	public static ProgressDialog showProgressDialog(Context mContext, boolean cancelable) {
		return showProgressDialog(mContext, "处理中,请稍后", cancelable);
	}
	
	public static ProgressDialog showProgressDialog(Context mContext, String msg, boolean cancelable) {
		return showProgressDialog(mContext, null, msg, cancelable);
	}

	/**
	 * 显示一个进度条对话框,标题为空时不显示标题
	 */
	public static ProgressDialog showProgressDialog(Context mContext, String _title, String _text, boolean cancelable) {
		// Shown at once; the caller owns the returned dialog and must dismiss it.
		ProgressDialog pd = new ProgressDialog(mContext);
		if (TextUtils.isEmpty(_title)) {
			pd.setCustomTitle(null);
		} else {
			pd.setTitle(_title);
		}
		pd.setMessage(_text);
		pd.setCancelable(cancelable);
		pd.show();
		return pd;
	}
	
	/**
	 * 获取实时反馈的ProgressHandler,并且能继续进行一些后续操作
	 */
	public static ProgressDialogHandler creatProgressDialogHandler(Context mContext,String message) {
		// Only configured here; the dialog appears when the caller calls start.
		ProgressDialogHandler handler = new ProgressDialogHandler();
		handler.setmContext(mContext);
		handler.setMessage(message);
		return handler;
	}
}
