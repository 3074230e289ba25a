/*
 * Wraps HttpConnect for screen use: it can show a loading dialog while a request runs, cancels the
 * connection when that dialog is cancelled, hands each result to a registered listener, then
 * dismisses the dialog and shows a short toast for failures. Each instance keeps one live
 * connection, and a new request detaches and cancels the previous one. The dialog, dismiss and
 * toast settings are read when a request starts or a result arrives, so the setters take effect
 * for the next request or result.
 */
package com.cyrorel.net.http;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.cyrorel.utils.DialogUtil;
import com.cyrorel.utils.ResUtil;

public class HttpApp implements OnHttpResultListener {
	
	private Context context;
	private OnHttpResultListener onHttpResultListener;
	private Dialog dialog;
	private HttpConnect httpConnect;
	private boolean isDialogUseful = true;
	private boolean isAutoDismiss = true;
	private boolean isShowErrorToast = true;
	
	
	public HttpApp(Context context) {
		this.context = context;
	}
	
	
	public void setOnHttpResultListener(OnHttpResultListener onHttpResultListener) {
		this.onHttpResultListener = onHttpResultListener;
	}
	
	
	public void setDialogUseful(boolean isDialogUseful) {
		this.isDialogUseful = isDialogUseful;
	}
	
	
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	
	public void setDialogAutoDismiss(boolean isAutoDismiss) {
		this.isAutoDismiss = isAutoDismiss;
	}
	
	
	public void dialogDismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	
	public void setShowErrorToast(boolean isShowErrorToast) {
		this.isShowErrorToast = isShowErrorToast;
	}

	
	public void request(HttpSession httpSession) {
		// Turning the dialog off also drops any dialog passed to setDialog, so it has to be set
		// again after re-enabling.
		if (isDialogUseful) {
			if (dialog == null) {
				dialog = DialogUtil.createLoadDialog(context);
			}
		} else {
			dialog = null;
		}
		
		if (dialog != null) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// This only raises the connection's cancel flag; the worker reports CANCEL at
					// its next check, and that result goes through onHttpResult like any other.
					httpConnect.cancel();
				}
			});
			dialog.show();
		}
		
		// Cancelling only sets a flag on the old connection. Its listener is dropped first, so a late
		// result from its thread never reaches onHttpResult.
		if (httpConnect != null) {
			httpConnect.setOnHttpResultListener(null);
			httpConnect.cancel();
		}
		
		// A fresh connection is made for every request with no timeout set, so its 15 second
		// default applies.
		httpConnect = new HttpConnect();
		httpConnect.setOnHttpResultListener(this);
		httpConnect.request(httpSession);
	}
	

	@Override
	public void onHttpResult(HttpResult httpResult) {
		if (onHttpResultListener != null) {
			onHttpResultListener.onHttpResult(httpResult);
		}
		
		if (isAutoDismiss) {
			dialogDismiss();
		}
		
		// Failures always close the dialog, even with auto-dismiss off. CANCEL falls to the
		// default case of getErrorMsg, which returns null, so no toast appears.
		if (!httpResult.isSuccess()) {
			dialogDismiss();
			
			if (isShowErrorToast) {
				String errorMsg = getErrorMsg(httpResult);
				if (errorMsg != null) {
					Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	

	/**
	 * Maps an error kind to display text, using the built-in literal when the resource lookup
	 * throws. For RESPONSE_ERROR the status code is appended, e.g. extra[0] = 404 gives the
	 * resource text followed by "404".
	 */
	public static String getErrorMsg(HttpResult httpResult) {
		String text = null;
		if (httpResult.getHttpError() == null) return null;
		switch (httpResult.getHttpError()) {
		case CONNECT_FAILED:
			try {
				text = ResUtil.getString(HttpConstString.HTTP_CONNECT_ERROR);
			} catch (Exception e) {
				text = "无法连接服务器";
			}
			break;
		case CONNECT_TIME_OUT:
			try {
				text = ResUtil.getString(HttpConstString.HTTP_CONNECT_TIME_OUT_ERROR);
			} catch (Exception e) {
				text = "连接服务器超时";
			}
			break;
		case RESPONSE_ERROR:
			try {
				text = ResUtil.getString(HttpConstString.HTTP_RESPONSE_ERROR) + String.valueOf(httpResult.getExtra()[0]);
			} catch (Exception e) {
				text = "服务器返回：" + String.valueOf(httpResult.getExtra()[0]);
			}
			break;
		case ERROR:
			try {
				text = ResUtil.getString(HttpConstString.HTTP_ERROR);
			} catch (Exception e) {
				text = "错误";
			}
			break;
		case OUT_OF_MEMORY:
			try {
				text = ResUtil.getString(HttpConstString.HTTP_OUT_OF_MEMORY);
			} catch (Exception e) {
				text = "内存不足";
			}
			break;
		default:
			break;
		}
		return text;
	}

}
