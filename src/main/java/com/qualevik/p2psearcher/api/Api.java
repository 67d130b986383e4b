/*
 * Fetches text from HTTP endpoints with GET or form-encoded POST and returns either the body of a
 * 200 reply or a Gson-serialized ErrorMsg whose code and localized message describe the failure.
 * getString and postString each build a new client with short timeouts and attach the cookie store
 * that handleCookieStore shares across calls. Each then tries the request up to three times. A
 * body that arrives goes through handleEmptyError; when every try throws, the last exception goes
 * through getErrorJson. The static table of codes to string resources, filled at class load, is
 * what getErrorMsg reads to set the error text.
 */
package com.qualevik.p2psearcher.api;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.qualevik.p2psearcher.R;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.entity.ErrorMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class Api {
	/**
	 * Set up once by handleCookieStore from the first qualifying request's client; every later
	 * client gets this same store, so the identity cookies seeded into it go out with later
	 * requests too.
	 */
	private static CookieStore cookieStore;
	/**
	 * Socket read timeout in milliseconds (10 s); a longer stall while reading raises
	 * SocketTimeoutException, which getErrorJson reports as CODE_SO_TIMEOUT.
	 */
	private final static int sTransmissionTimeOut = 10*1000;
	/**
	 * Connection setup timeout in milliseconds (3 s); exceeding it raises ConnectTimeoutException,
	 * reported as CODE_CONNECTION_TIMEOUT.
	 */
	private final static int sConnectionTimeOut = 3*1000;
	
	/**
	 * Error codes carried in the ErrorMsg JSON; each needs an entry in mCodeMessage because
	 * getErrorMsg looks up its message text there.
	 */
	public static final int CODE_UNKNOWNHOST = 0;
	public static final int CODE_CONNECTION_TIMEOUT = 1;
	public static final int CODE_SO_TIMEOUT = 2;
	public static final int CODE_HOST_CONNECT_REFUSED = 3;
	public static final int CODE_UNKNOWN_NETEXCEPTION = 4;
	public static final int CODE_RECEIVE_EMPTY_DATA = 5;
	private static SparseIntArray mCodeMessage = new SparseIntArray();
	
	static {
		mCodeMessage.put(CODE_UNKNOWNHOST, R.string.confirm_network);
		mCodeMessage.put(CODE_CONNECTION_TIMEOUT, R.string.connect_timeout);
		mCodeMessage.put(CODE_HOST_CONNECT_REFUSED, R.string.connect_refused);
		mCodeMessage.put(CODE_SO_TIMEOUT, R.string.data_timeout);
		mCodeMessage.put(CODE_UNKNOWN_NETEXCEPTION, R.string.unknown_net_error);
		mCodeMessage.put(CODE_RECEIVE_EMPTY_DATA, R.string.receive_empty_data);
	}

	/** 
	* @Title: getString 
	* @Description: 使用GET获取数据，失败时最多重试3次。
	* @param @param context
	* @param @param url
	* @param @return    
	* @return String    返回类型     若服务器返回结果为空，返回的是空数据的错误json
	* @throws 
	*/ 
	public static String getString(Context context,String url) {
		// A new client for every call; its connection manager is shut down before returning, so
		// clients are never reused between calls.
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, sConnectionTimeOut); 
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, sTransmissionTimeOut); 			
		handleCookieStore(context,client,url);
		HttpGet get = new HttpGet(url);
		IOException ie = null;
		final int retryNum = 3;
		String re = null;
		// Three attempts in total (i = 0, 1, 2), and only attempts that throw IOException are
		// retried; a non-200 reply yields an empty body rather than an exception, so it ends the
		// loop at once as an empty-data error.
		for (int i = 0; i < retryNum; i++) {
			if (i > 0) Log.d("Api","network error retry="+i);
			try {
				String responseStr = getResponseString(client.execute(get));
				re = handleEmptyError(context,responseStr);
				break;
			} catch (IOException e) {
				e.printStackTrace();
				// Only the last failure is kept, and its type alone decides which error code is
				// reported.
				ie = e;
			} 
		}
		// Closes the connection, which an unread non-200 reply would otherwise keep open.
		client.getConnectionManager().shutdown();
		//如果请求多次均失败，返回ie的json。否则，返回正确的字符串
		if (null == re) 
			re = getErrorJson(context, ie);
		return re;
	}
	
	 /** 
	 * @Title: postString 
	 * @param @param context
	 * @param @param url
	 * @param @param params 参数为k-v键值对
	 * @param @return    
	 * @return String    返回类型 请求失败时，返回json，这是约定的错误返回
	 * @throws 
	 */ 
	public static String postString(Context context,String url, Map<String, String> params) {
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, sConnectionTimeOut); 
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, sTransmissionTimeOut); 	
		handleCookieStore(context,client,url);
		HttpPost post = new HttpPost(url);
		
		// With null params the POST is sent with no body.
		if(params != null){
			List<NameValuePair> param_pairs = new ArrayList<NameValuePair>();
			Set<Map.Entry<String, String>> entry_set = params.entrySet();
			Iterator<Map.Entry<String, String>> it = entry_set.iterator();
			while(it.hasNext()){
				Map.Entry<String, String> entry = it.next();
				param_pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			HttpEntity httpentity = null;
			try {
				// Encodes the pairs as URL-encoded form data in UTF-8, so for example q = "a b" is
				// sent as q=a+b.
				httpentity = new UrlEncodedFormEntity(param_pairs,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			post.setEntity(httpentity);
		}
		IOException ie = null;
		
		final int retryNum = 3;
		String re = null;
		// Same three-attempt policy as getString: empty or non-200 replies are not retried.
		for (int i = 0; i < retryNum; i++) {
			if (i > 0) Log.d("Api","network error retry="+i);
			try {
				String responseStr = getResponseString(client.execute(post));
				re = handleEmptyError(context,responseStr);
				break;
			} catch (IOException e) {
				e.printStackTrace();
				ie = e;
			} 
		}
		// Closes the connection, which an unread non-200 reply would otherwise keep open.
		client.getConnectionManager().shutdown();
		//如果请求多次均失败，返回ie的json。否则，返回正确的字符串
		if (null == re) 
			re = getErrorJson(context, ie);
		return re;
	}

	 /** 
	 * @Title: getResponseString 
	 * @param @param httpResponse
	 * @param @return    
	 * @return String    返回类型  响应内容，非200时返回空字符串
	 * @throws 
	 */
	private static String getResponseString(HttpResponse httpResponse) 
			throws IllegalStateException, IOException{
		// Callers turn the empty string returned here into the CODE_RECEIVE_EMPTY_DATA error.
		if (null == httpResponse) return "";
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			InputStream is = httpResponse.getEntity().getContent();
			// Decodes with the platform default charset, and readLine drops line terminators, so a
			// body "a\nb" comes back as "ab".
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String tmp;
			while ( (tmp = br.readLine()) != null){
				sb.append(tmp);
			}
			is.close();
			br.close();
			return sb.toString();
		}
		return "";
	}
	
	private static String getErrorJson(Context context,IOException ie){
		ErrorMsg emsg;
		Gson gson = new Gson();
		// Branches are tested in order, so an unknown host or a device that Utils.isConnectNetwork
		// reports as offline wins over any timeout type; an exception matching none of them
		// becomes CODE_UNKNOWN_NETEXCEPTION.
		if (ie instanceof UnknownHostException || !Utils.isConnectNetwork(context)) 
			emsg = getErrorMsg(context, CODE_UNKNOWNHOST);
		else if (ie instanceof ConnectTimeoutException)
			emsg = getErrorMsg(context, CODE_CONNECTION_TIMEOUT);
		else if (ie instanceof ConnectException)
			emsg = getErrorMsg(context, CODE_HOST_CONNECT_REFUSED);
		else if (ie instanceof SocketTimeoutException)
			emsg = getErrorMsg(context, CODE_SO_TIMEOUT);
		else 
			emsg = getErrorMsg(context, CODE_UNKNOWN_NETEXCEPTION);
		return gson.toJson(emsg);
	}
	

	private static void addCookie(CookieStore store, String url, String name, String value) {
		// The cookie is scoped to the domain derived from the given URL, with path "/", so it
		// matches every path on that domain.
		String domainName = Utils.getDomainName(url);
		BasicClientCookie cookie = new BasicClientCookie(name, value) ;
		cookie.setDomain(domainName);
		cookie.setPath("/");
		store.addCookie(cookie);
	}
	
	/**
	 * Synchronized because the shared store is created lazily; without it, two threads making
	 * first requests at once could each seed a store. URLs containing "server.dat" that are
	 * requested before the store exists get no cookies and do not create it; once it exists, every
	 * URL receives it.
	 */
	private static synchronized void handleCookieStore(Context context,DefaultHttpClient client, String url){
		if (cookieStore !=null ) 
			client.setCookieStore(cookieStore);
		else if (!url.contains("server.dat")){
			String channelName=Utils.getMetaData(context, "BaiduMobAd_CHANNEL");
			String device_id = Utils.getDeviceId(context);
			// The store is taken from this client, and its four cookies are scoped to the domain
			// of this first URL only.
			cookieStore = client.getCookieStore();
			addCookie(cookieStore, url, "version", String.valueOf(Utils.current_version_code));
			addCookie(cookieStore, url, "public_key", Utils.mPublicKey);
			addCookie(cookieStore, url, "channel", channelName);
			addCookie(cookieStore, url, "device_id", device_id);
		}
	}
	
	private static ErrorMsg getErrorMsg(Context context, int error_code){
		ErrorMsg emsg = new ErrorMsg();
		emsg.setErrorCode(error_code);
		int resId = mCodeMessage.get(error_code);
		emsg.setErrorMsg(context.getString(resId));
		return emsg;
	}
	
	private static String handleEmptyError(Context context, String re) {
		// Only plain spaces are stripped before the test, so a body of "   " is replaced by the
		// empty-data error JSON, while any other content is returned unchanged.
		if (("").equals(re.replace(" ", ""))){
			Gson gson = new Gson();
			ErrorMsg emsg = getErrorMsg(context, CODE_RECEIVE_EMPTY_DATA);
			re = gson.toJson(emsg);
		}
		return re;
	}

}
