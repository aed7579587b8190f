/*
 * Sends GET, POST, PUT and DELETE requests through Apache HttpClient, with a fresh
 * DefaultHttpClient for each call, so no connection or cookie state carries between calls. A
 * non-null session id becomes a Cookie header named rsessionid. POST and PUT build their body
 * through entity, while DELETE moves its pairs into the query string. If sending fails, the stack
 * trace is printed and null is returned, so callers must check the response for null.
 */
package cn.com.ralveren.child.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtils {

	/**
	 * Returns the response, or null when execute throws; its entity is neither consumed nor closed
	 * here.
	 */
	public static HttpResponse get(String url, String sessionid) {
		System.out.println("url=" + url);
		HttpGet get = new HttpGet(url);
		if (sessionid != null) {
			get.addHeader("Cookie", "rsessionid=" + sessionid);
		}
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = client.execute(get);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * params alternate names and values; in the form path an odd count makes entity throw, and the
	 * catch below returns null.
	 */
	public static HttpResponse post(String url, String sessionid, Map<String, List<File>> fileMap, String... params) {
		System.out.println("url=" + url);
		HttpPost post = new HttpPost(url);
		if (sessionid != null) {
			post.addHeader("Cookie", "rsessionid=" + sessionid);
		}
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			post.setEntity(entity(fileMap, params));
			response = client.execute(post);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Works like post, except that the URL is not printed.
	 */
	public static HttpResponse put(String url, String sessionid, Map<String, List<File>> fileMap, String... params) {
		HttpPut put = new HttpPut(url);
		if (sessionid != null) {
			put.addHeader("Cookie", "rsessionid=" + sessionid);
		}
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			put.setEntity(entity(fileMap, params));
			response = client.execute(put);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static HttpResponse delete(String url, String sessionid, String... params) {
		HttpDelete delete = new HttpDelete(url);
		if (sessionid != null) {
			delete.addHeader("Cookie", "rsessionid=" + sessionid);
		}
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		if (params != null) {
			// Steps by two, reading params[i] as a name and params[i + 1] as its value, so an odd
			// count throws ArrayIndexOutOfBoundsException here, outside the try.
			for (int i = 0; i < params.length; i = i + 2) {
				paramList.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
		}
		if (!paramList.isEmpty()) {
			// a DELETE has no body, so the pairs travel in the query
			delete.setURI(URI.create(url + (url.indexOf('?') == -1 ? "?" : "&") + URLEncodedUtils.format(paramList, "UTF-8")));
		}
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = client.execute(delete);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * With a null fileMap the body is a UTF-8 URL-encoded form; otherwise it is a multipart body
	 * of UTF-8 string parts followed by file parts.
	 */
	private static HttpEntity entity(Map<String, List<File>> fileMap, String... params) {
		HttpEntity entity = null;
		if (fileMap == null) {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			if (params != null) {
				for (int i = 0; i < params.length; i = i + 2) {
					paramList.add(new BasicNameValuePair(params[i], params[i + 1]));
				}
			}
			try {
				// If UTF-8 were unsupported the entity would stay null, and the request would be
				// sent without a body.
				entity = new UrlEncodedFormEntity(paramList, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			Charset charset = Charset.forName("utf-8");
			MultipartEntity mpe = new MultipartEntity();
			entity = mpe;
			if (params != null) {
				try {
					for (int i = 0; i < params.length; i = i + 2) {
						// The multipart path skips pairs whose value is null; an odd count throws,
						// is caught below, and keeps the parts already added.
						if (params[i + 1] != null) {
							StringBody sb = new StringBody(params[i + 1], charset);
							mpe.addPart(params[i], sb);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fileMap != null) {
				// A key with several files adds several parts under the same name, and a null list
				// adds none.
				for (Map.Entry<String, List<File>> entry : fileMap.entrySet()) {
					String fileName = entry.getKey();
					List<File> fileList = entry.getValue();
					if (fileList != null) {
						for (File file : fileList) {
							mpe.addPart(fileName, new FileBody(file));
						}
					}
				}
			}
		}
		return entity;
	}

}
