/*
 * Wraps one shared OkHttp client and a Picasso instance that downloads through it, and turns
 * relative paths into full server URLs for both. initHttpUtils must run before anything else: it
 * reads the server root and app path from SharedPreferences, builds the client with a connect
 * timeout, a logging interceptor and a disk cache, then builds Picasso on that client. Every
 * request method resolves its URL with getUrl, starts from getRequestBuilder for the User-Agent
 * header and tag, and enqueues the call, so results arrive only through the given Callback.
 * getInstance hands out one lazily created instance, though the constructor is public too.
 */
package com.selvero.base.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.selvero.base.Config;
import com.selvero.base.utils.OtherUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

	/**
	 * Tag put on every request built here, so this client's calls can be matched by it.
	 */
	private final String TAG = "request_tag";
	/**
	 * 1024*1024*10 = 10,485,760 bytes, the size limit of the HTTP disk cache.
	 */
	private final int cacheSize = 1024*1024*10;
	/**
	 * In seconds; only the connect timeout is set, read and write timeouts are left unset here.
	 */
	private final int connectionTimeout = 20;
	
	/**
	 * These are SharedPreferences keys, not addresses; initHttpUtils reads the root and app path
	 * values under them.
	 */
	public static final String URL_ROOT = "URL_ROOT";			//服务器跟地址
	public static final String URL_ROOT_AVAILABLE = "URL_ROOT_AVAILABLE";	//服务器备用地址
	public static final String URL_APP_PATH = "URL_APP_PATH";	//服务器App地址
	
	private OkHttpClient okHttpClient;
	private Picasso picasso;
	private String userAgent;
	/**
	 * Stays null until initHttpUtils finds a stored value; getUrl then throws on any relative
	 * path.
	 */
	private String rootUrl;
	private String appPath;
	
	/**
	 * Application context, so the shared instance keeps no Activity alive.
	 */
	private Context mContext;
	
	private static HttpUtils mInstance;
	
	/**
	 * An instance made here has no client until its own initHttpUtils call.
	 */
	public HttpUtils() {}
	
	/**
	 * Calling this again replaces the client, cache and Picasso, so references taken earlier from
	 * the getters keep pointing at the old ones.
	 */
	public void initHttpUtils(Context context) {
		mContext = context.getApplicationContext();
		userAgent = OtherUtils.getUserAgent(mContext);
		SharedPreferences sp = mContext.getSharedPreferences(Config.AppConfigXMLName,Context.MODE_PRIVATE);
		// A missing key gives null rather than an empty string.
		rootUrl = sp.getString(URL_ROOT,null);
		appPath = sp.getString(URL_APP_PATH,null);
		okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(connectionTimeout, TimeUnit.SECONDS);
		okHttpClient.interceptors().add(new LoggingInterceptor());
		/**
		 * 设置缓存
		 */
		Cache cache = new Cache(context.getCacheDir(), cacheSize);
		okHttpClient.setCache(cache);
		
		Picasso.Builder builder = new Picasso.Builder(mContext);
		builder.loggingEnabled(false);
		builder.indicatorsEnabled(false);
		// Picasso image downloads go through the same client, so they share its cache, timeout and
		// interceptor.
		builder.downloader(new OkHttpDownloader(okHttpClient));
		// RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory at the cost of
		// alpha.
		builder.defaultBitmapConfig(Bitmap.Config.RGB_565);
		picasso = builder.build();
		
	}
	
	/**
	 * Read each time a request builder is made, so only requests built afterwards carry the new
	 * value.
	 */
	public void setUserAgent(String ua) {
		userAgent = ua;
	}
	
	/**
	 * 本地图片加载
	 */
	public RequestCreator loadLocal(String path) {
		// Returns null on null or empty, so callers must check before chaining into().
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		// Local files bypass getUrl and the server entirely.
		return picasso.load(new File(path));
	}
	
	/**
	 * 从远程加载原图
	 */
	public RequestCreator loadImage(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		// Backslashes become forward slashes, e.g. "a\b.jpg" -> "file.do?type=0&file=a/b.jpg", and
		// other characters that a query can't hold are URL-encoded.
		// getUrl then prefixes it with rootUrl + appPath.
		path = "file.do?type=0&file=" + Uri.encode(path.replace("\\", "/"), "/");
		return picasso.load(getUrl(path));
	}
	
	/**
	 * 从远程加载缩略图
	 */
	public RequestCreator loadImageSmall(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		// Differs from loadImage only in type=1; the path is encoded the same way.
		path = "file.do?type=1&file=" + Uri.encode(path.replace("\\", "/"), "/");
		return picasso.load(getUrl(path));
	}
	
	public Picasso getPicasso() {
		return picasso;
	}
	
	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}
	
	/**
	 * Only creates the object; initHttpUtils still has to be called once on it.
	 */
	public static synchronized HttpUtils getInstance() {
		if (mInstance == null) {
			mInstance = new HttpUtils();
		}
		return mInstance;
	}
	
	/**
	 * 为了方便,当传入的地址不以http开头时,则拼接上URL_ROOT(以/开头时)或URL_ROOT和URL_APP_PATH,并返回
	 */
	public  String getUrl(String url) {
		// Null or empty is returned unchanged, as is any URL starting with "http". Otherwise
		// "/a" -> rootUrl + "/a", and "a" -> rootUrl + appPath + "a".
		if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
			if (TextUtils.isEmpty(rootUrl)) {
				// Thrown synchronously from the request method, before anything is enqueued, so
				// the Callback never hears of it.
				throw new IllegalArgumentException("服务器地址不能为空");
			}
			if (url.startsWith("/")) {
				url = rootUrl + url;
			}else {
				if (TextUtils.isEmpty(appPath)) {
					throw new IllegalArgumentException("App相对地址不能为空");
				}
				// No separator is added: root "R" and app path "/app/" with "x.do" give
				// "R/app/x.do".
				url = rootUrl + appPath + url;
			}
		}
		return url;
	}
	
	/**
	 * 将map类转成 key=value&key=value方式的字符串
	 */
	public static String formatParams(Map<String, String> params) {
		// Pairs follow the map's iteration order, keys and values URL-encoded. An empty map gives "",
		// and {a=1, b=2} gives "a=1&b=2".
		String result = "";
		Set<String> set = params.keySet();
		for (String key : set) {
			// Uri.encode leaves letters, digits and _-!.~'()* as they are and turns a space into
			// %20.
			result +=  "&" + Uri.encode(key) + "=" + Uri.encode(params.get(key));
		}
		if (!TextUtils.isEmpty(result) && result.charAt(0) == '&') {
			// Drops the "&" in front of the first pair.
			result = result.replaceFirst("&", "");
		}
		return result;
	}
	
	
	
	private Request.Builder getRequestBuilder() {
		// A fresh builder per request, so headers never carry over between calls.
		Request.Builder builder = new Request.Builder()
		.addHeader("User-Agent", userAgent)
		.tag(TAG);
		return  builder;
	}
	
	/**
	 * 将get的参数附加上url
	 */
	public static String attachHttpGetParams(String url, Map<String, String> params) {  
		// Joins with "&" when the URL already has a query, else with "?".
		return url + (url.contains("?") ? "&" : "?") + formatParams(params);  
	}
	
	/**
	 * 获取网络资源,异步
	 */
	public  void get(String url,Callback requestCallBack) {
		Request request = getRequestBuilder()
		.get()
		.url(getUrl(url))
		.build();
		okHttpClient.newCall(request).enqueue(requestCallBack);
	}
	
	public void get(String url, Map<String,String> requestParams, Callback requestCallBack) {
		// Parameters are attached before getUrl, which only looks at the start of the string, so a
		// relative path still gets its prefix.
		url = attachHttpGetParams(url, requestParams);
		Request request = getRequestBuilder()
		.get()
		.url(getUrl(url))
		.build();
		okHttpClient.newCall(request).enqueue(requestCallBack);
	}
	
	/**
	 * 上传字符参数
	 */
	public  void post(String url, Map<String,String> requestParams, Callback requestCallBack) {
		// Builds an application/x-www-form-urlencoded body, fields in the map's iteration order.
		FormEncodingBuilder builder = new FormEncodingBuilder();
		Set<String> params = requestParams.keySet();
		for (String key : params) {
			builder.add(key, requestParams.get(key));
		}

		Request request = getRequestBuilder()
		.url(getUrl(url))
		.post(builder.build())
		.build();
		okHttpClient.newCall(request).enqueue(requestCallBack);
	}
	
	/**
	 * 上传字符和文件
	 */
	public void postMultipart(String url, Map<String,String> requestParams,List<Multipart> multiparts, Callback requestCallBack) {
		// FORM makes the body multipart/form-data.
		MultipartBuilder mpBuilder = new MultipartBuilder()
		.type(MultipartBuilder.FORM);
		Set<String> params = requestParams.keySet();
		for (String key : params) {
			String value = requestParams.get(key);
			mpBuilder.addPart(
					Headers.of("Content-Disposition", "form-data; name=\"" + key +"\""),
					RequestBody.create(null, String.valueOf(value)));
		}
		
		// File parts follow all text parts, in list order.
		for (Multipart multipart : multiparts) {
			multipart.addToBuilder(mpBuilder);
		}
		
		Request request = getRequestBuilder()
		.url(getUrl(url))
		.post(mpBuilder.build())
		.build();
		okHttpClient.newCall(request).enqueue(requestCallBack);
	}
	
	/**
	 * put 字符
	 */
	public  void put(String url, Map<String,String> requestParams, Callback requestCallBack) {
		FormEncodingBuilder builder = new FormEncodingBuilder();
		Set<String> params = requestParams.keySet();
		for (String key : params) {
			builder.add(key, requestParams.get(key));
		}

		Request request = getRequestBuilder()
		.url(getUrl(url))
		.put(builder.build())
		.build();
		okHttpClient.newCall(request).enqueue(requestCallBack);
	}
	
	/**
	 * delete
	 */
	public void delete(String url, Callback requestCallBack) {
		Request request = getRequestBuilder()
		.delete()
		.url(getUrl(url))
		.build();
		okHttpClient.newCall(request).enqueue(requestCallBack);
	}
	
	public void delete(String url, Map<String,String> requestParams, Callback requestCallBack) {
		// Parameters go into the query string, since this DELETE carries no body.
		url = attachHttpGetParams(url, requestParams);

		Request request = getRequestBuilder()
		.delete()
		.url(getUrl(url))
		.build();
		okHttpClient.newCall(request).enqueue(requestCallBack);
	}
}
