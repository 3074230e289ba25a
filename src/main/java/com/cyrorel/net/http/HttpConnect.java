/*
 * Runs one HTTP request on a new background thread with HttpURLConnection and reports its outcome
 * as an HttpResult. request stores the session and starts the thread. The thread builds the query
 * or body from the session, opens the connection, sets timeouts and headers, writes any POST body,
 * then reads the status and the body or error body through the session's response handler. It
 * writes the code, headers and data back onto the same session. Cancellation is a volatile flag
 * checked between these stages, and results are posted to the main looper through onResult.
 */
package com.cyrorel.net.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyrorel.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpConnect {

	private final static String TAG = "@CyroRel.Http";
	protected OnHttpResultListener onHttpResultListener;
	private HttpSession httpSession;
	/**
	 * Volatile because cancel is called from the main thread while the worker thread reads it.
	 */
	private volatile boolean isCancel;
	/**
	 * Null means the 15 second default, used for both connect and read timeouts.
	 */
	private Integer timeoutMillis;


	public void setOnHttpResultListener(OnHttpResultListener onHttpResultListener) {
		this.onHttpResultListener = onHttpResultListener;
	}
	
	
	public void setTimeout(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
	
	
	public void cancel() {
		isCancel = true;
	}
	
	
	public boolean isCancelled() {
		return isCancel;
	}
	
	
	public void request(HttpSession httpSession) {
		// A null session is ignored: no thread starts and no result is ever delivered.
		if (httpSession == null) return;
		this.httpSession = httpSession;
		requestThread();
	}
	
	
	private void requestThread() {
		new Thread() {
			@Override
			public void run() {
				try {
					String address = httpSession.getAddress();
					SSLSocketFactory mySSLSocketFactory = httpSession.getMySSLSocketFactory();
					// Holds the raw JSON string for JSON sessions, otherwise name=value pairs
					// joined by "&" with only values URL-encoded as UTF-8, e.g. (q, "a b") and (p,
					// "1") give "q=a+b&p=1".
					StringBuilder requestParams = new StringBuilder();
					
					if (httpSession.getContentType() == HttpSession.ContentType.JSON) {// 处理JSON参数
						if (httpSession.getJsonRequestParams() != null && httpSession.getJsonRequestParams().length() > 0) {
							requestParams.append(httpSession.getJsonRequestParams());
						}
					} else {// 处理获取参数
						if (httpSession.getRequestParams() != null) {
							for (HttpPair httpPair : httpSession.getRequestParams()) {
								if (requestParams.length() > 0) {
									requestParams.append("&");
								}
								requestParams.append(httpPair.getName()).append("=").append(URLEncoder.encode(httpPair.getValue(), "utf-8"));
							}
						}
					}
					
					HttpURLConnection httpURLConnection = null;
					HttpsURLConnection httpsURLConnection = null;

					// With no method set, a session with form params becomes POST and any other
					// becomes GET. A JSON-only session therefore has its JSON appended to the URL
					// unless POST is set explicitly.
					httpSession.defaultHttpMethod();
					if (httpSession.getHttpMethod() == HttpSession.HttpMethod.GET) {
						if (!TextUtils.isEmpty(requestParams)) {
							address = address + "?" + requestParams.toString();
						}
						LogUtil.d(TAG, "request:" + address);
						URL url = new URL(address);
						// A custom factory takes priority and casts to HttpsURLConnection, so an
						// http address with a factory fails the cast and ends as ERROR. The
						// "https" prefix test is case-sensitive.
						if (mySSLSocketFactory != null) {
							httpsURLConnection = (HttpsURLConnection) url.openConnection();
							httpsURLConnection.setSSLSocketFactory(httpSession.getMySSLSocketFactory());
							httpURLConnection = httpsURLConnection;
						} else if (address.startsWith("https")) {
							httpsURLConnection = (HttpsURLConnection) url.openConnection();
							httpURLConnection = httpsURLConnection;
						} else {
							httpURLConnection = (HttpURLConnection) url.openConnection();
						}
						httpURLConnection.setRequestMethod("GET");
						httpURLConnection.setDoOutput(false);
						httpURLConnection.setDoInput(true);

					} else if (httpSession.getHttpMethod() == HttpSession.HttpMethod.POST) {
						LogUtil.d(TAG, "request:" + address);
						if (httpSession.getContentType() == HttpSession.ContentType.JSON) {
							LogUtil.d(TAG, "requestParams:" + httpSession.getJsonRequestParams());
						} else if (httpSession.getRequestParams() != null) {
							for (HttpPair httpPair : httpSession.getRequestParams()) {
								LogUtil.d(TAG, "requestParams:" + httpPair.getName() + "=" + httpPair.getValue());
							}
						}
						URL url = new URL(address);
						if (mySSLSocketFactory != null) {
							httpsURLConnection = (HttpsURLConnection) url.openConnection();
							httpsURLConnection.setSSLSocketFactory(httpSession.getMySSLSocketFactory());
							httpURLConnection = httpsURLConnection;
						} else if (address.startsWith("https")) {
							httpsURLConnection = (HttpsURLConnection) url.openConnection();
							httpURLConnection = httpsURLConnection;
						} else {
							httpURLConnection = (HttpURLConnection) url.openConnection();
						}
						httpURLConnection.setRequestMethod("POST");
						httpURLConnection.setDoOutput(true);
						httpURLConnection.setDoInput(true);
					} else if (httpSession.getHttpMethod() == HttpSession.HttpMethod.DELETE) {
						if (!TextUtils.isEmpty(requestParams)) {
							address = address + "?" + requestParams.toString();
						}
						LogUtil.d(TAG, "request:" + address);
						
						URL url = new URL(address);
						if (mySSLSocketFactory != null) {
							httpsURLConnection = (HttpsURLConnection) url.openConnection();
							httpsURLConnection.setSSLSocketFactory(httpSession.getMySSLSocketFactory());
							httpURLConnection = httpsURLConnection;
						} else if (address.startsWith("https")) {
							httpsURLConnection = (HttpsURLConnection) url.openConnection();
							httpURLConnection = httpsURLConnection;
						} else {
							httpURLConnection = (HttpURLConnection) url.openConnection();
						}
						httpURLConnection.setRequestMethod("DELETE");
					}
					
					// 设置连接主机超时，默认15秒
					httpURLConnection.setConnectTimeout(timeoutMillis != null ? timeoutMillis : 15 * 1000);
					// 设置从主机读取数据超时，默认15秒
					httpURLConnection.setReadTimeout(timeoutMillis != null ? timeoutMillis : 15 * 1000);
					
					// Caller headers are applied before keep-alive, so a caller's own "Connection"
					// header is replaced by the line below.
					if (httpSession.getRequestHeaders() != null) {
						for (HttpPair httpPair : httpSession.getRequestHeaders()) {
							httpURLConnection.setRequestProperty(httpPair.getName(), httpPair.getValue());
						}
					}
					
					// 设置为长链接
					httpURLConnection.setRequestProperty("Connection", "keep-alive");

					if (httpSession.getHttpMethod() == HttpSession.HttpMethod.POST) {
						// The length is the byte count of the params in the platform default
						// charset.
						httpURLConnection.setRequestProperty("Content-Length", String.valueOf(requestParams.toString().getBytes().length));
						OutputStream outputStream = httpURLConnection.getOutputStream();
						// A failed write is logged and swallowed, and the stream is still closed.
						// The request goes on to read the response.
						try {
							
							if (httpSession.getContentType() == HttpSession.ContentType.JSON) {
								outputStream.write(requestParams.toString().getBytes("UTF-8"));
							} else {
								outputStream.write(requestParams.toString().getBytes());
							}
							
							outputStream.flush();
						} catch (Exception e) {
							LogUtil.e(TAG, "", e);
						} finally {
							outputStream.close();
						}
					}

					// Checked before getResponseCode, which blocks waiting for the server. A
					// cancel arriving during a blocked call takes effect only at the next check.
					if (isCancelled()) {
						LogUtil.d(TAG, "responseError:" + HttpResult.HttpError.CANCEL.toString());
						onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.CANCEL));
						return;
					}

					int responseCode = httpURLConnection.getResponseCode();
					LogUtil.d(TAG, "responseCode:" + String.valueOf(responseCode));
					httpSession.setResponseCode(responseCode);

					// Only 200 and 201 count as success; any other code, including other 2xx
					// codes, takes the error branch.
					if (responseCode == 200 || responseCode == 201) {// HTTP响应成功
						Map<String, List<String>> headers = httpURLConnection.getHeaderFields();
						for (String key : headers.keySet()) {
							// A value list prints as "[a, b]", so trimming the brackets stores "a,
							// b". The status-line entry has a null key and is dropped by
							// addResponseHeaders.
							String value = headers.get(key).toString();
							value = value.substring(1, value.length() - 1);
							httpSession.addResponseHeaders(key, value);
						}

						if (isCancelled()) {
							httpURLConnection.disconnect();
							LogUtil.d(TAG, "responseError:" + HttpResult.HttpError.CANCEL.toString());
							onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.CANCEL));
							return;
						}

						// The whole body is buffered in memory in 1024-byte reads. A body too
						// large for memory ends as OUT_OF_MEMORY.
						InputStream inputStream = httpURLConnection.getInputStream();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						try {
							byte[] buf = new byte[1024];
							int len = 0;
							while ((len = inputStream.read(buf)) != -1) {
								bos.write(buf, 0, len);
							}
							byte[] data = bos.toByteArray();

							// With no handler set, a string handler is created and stored on the
							// session, so later reads of the session see it.
							if (httpSession.getResponseHandler() == null) {
								httpSession.setResponseHandler(new HttpResponseHandlerString());
							}

							Object responseData = httpSession.getResponseHandler().handleResponse(data);
							httpSession.setResponseData(responseData);

							if (responseData instanceof String) {
								LogUtil.d(TAG, "response:" + responseData);
							}
						} catch (Exception e) {
							LogUtil.e(TAG, "", e);
							// Rethrown so the outer catches classify it, e.g. a read timeout
							// becomes CONNECT_TIME_OUT.
							throw e;
						} finally {
							inputStream.close();
							bos.close();
						}

						if (isCancelled()) {
							LogUtil.d(TAG, "responseError:" + HttpResult.HttpError.CANCEL.toString());
							onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.CANCEL));
							return;
						}
						
						onResult(new HttpResult(httpSession));

					} else {// HTTP响应失败
						
						// Error body parsing failures are only logged, not rethrown, so the
						// RESPONSE_ERROR result below is still sent.
						if (httpURLConnection.getErrorStream() != null) {
							httpSession.setErrorInputStream(httpURLConnection.getErrorStream());
							
							InputStream inputStream = httpURLConnection.getErrorStream();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							try {
								byte[] buf = new byte[1024];
								int len = 0;
								while ((len = inputStream.read(buf)) != -1) {
									bos.write(buf, 0, len);
								}
								byte[] data = bos.toByteArray();

								if (httpSession.getResponseHandler() == null) {
									httpSession.setResponseHandler(new HttpResponseHandlerString());
								}

								Object responseData = httpSession.getResponseHandler().handleResponse(data);
								httpSession.setResponseData(responseData);

								if (responseData instanceof String) {
									LogUtil.d(TAG, "response:" + responseData);
								}
							} catch (Exception e) {
								LogUtil.e(TAG, "", e);
							} finally {
								inputStream.close();
								bos.close();
							}
							
						}
						
						// The status code goes into extra[0] even when an error body was parsed
						// into the session's response data.
						onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.RESPONSE_ERROR).setExtra(responseCode));
					}

				} catch (UnknownHostException e) {
					LogUtil.d(TAG, "responseError:" + HttpResult.HttpError.CONNECT_FAILED.toString());
					onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.CONNECT_FAILED));
				} catch (SocketException e) {
					LogUtil.d(TAG, "responseError:" + HttpResult.HttpError.CONNECT_FAILED.toString());
					onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.CONNECT_FAILED));
				} catch (SocketTimeoutException e) {
					LogUtil.d(TAG, "responseError:" + HttpResult.HttpError.CONNECT_TIME_OUT.toString());
					onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.CONNECT_TIME_OUT));
				} catch (Exception e) {
					LogUtil.d(TAG, "responseError:" + HttpResult.HttpError.ERROR.toString());
					LogUtil.w(TAG, e);
					onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.ERROR));
				} catch (OutOfMemoryError e) {
					LogUtil.d(TAG, "responseError:" + HttpResult.HttpError.OUT_OF_MEMORY.toString());
					onResult(new HttpResult(httpSession).setHttpError(HttpResult.HttpError.OUT_OF_MEMORY));
				}
			}
		}.start();
	}


	/**
	 * Delivers on the main thread. The listener is checked when posting and again when the
	 * runnable runs, so clearing it in between, as HttpApp does before a new request, drops the
	 * result. With no listener the result is discarded.
	 */
	private void onResult(final HttpResult httpResult) {
		
		
		if (onHttpResultListener != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (onHttpResultListener != null) {
						onHttpResultListener.onHttpResult(httpResult);
					}
				}
			});
		}
	}

}
