/*
 * Sends one HTTP request on a background thread and passes the status code and body text to a
 * callback on the main thread. The method code picks the HttpUtils call. The string arguments
 * given to execute go to post, put and delete, and setFileMap must be called before execute to
 * attach files.
 */
package cn.com.ralveren.child;

import android.os.AsyncTask;

import cn.com.ralveren.child.util.HttpUtils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Runs one request of HttpUtils off the main thread with the session's id, and hands the answer
 * to the callback on the main thread. Method 1 is GET, 2 POST, 3 PUT, 4 DELETE.
 */
public class HttpAsyncTask extends AsyncTask<String, Integer, HttpAsyncTask.Response> {

	public interface Callback {
		void execute(Response response);
	}

	public static class Response {
		public int code;
		public String content;
	}

	private int method;
	private String url;
	private Callback callback;
	private Map<String, List<File>> fileMap;

	public HttpAsyncTask(String url, Callback callback) {
		// Defaults to method 1, which the switch sends as GET.
		this(1, url, callback);
	}

	public HttpAsyncTask(int method, String url, Callback callback) {
		this.method = method;
		this.url = url;
		this.callback = callback;
	}

	public HttpAsyncTask setFileMap(Map<String, List<File>> fileMap) {
		this.fileMap = fileMap;
		return this;
	}

	@Override
	protected Response doInBackground(String... params) {
		// The id is read when the request runs, so a session id set after construction is still
		// used.
		String sessionid = Session.getInstance().getId();
		HttpResponse httpResponse;
		switch (method) {
		case 2:
			httpResponse = HttpUtils.post(url, sessionid, fileMap, params);
			break;
		case 3:
			httpResponse = HttpUtils.put(url, sessionid, fileMap, params);
			break;
		case 4:
			httpResponse = HttpUtils.delete(url, sessionid, params);
			break;
		// Any code other than 2, 3 or 4 falls through to GET, and then neither the string
		// arguments nor the file map are sent.
		default:
			httpResponse = HttpUtils.get(url, sessionid);
			break;
		}
		Response response = new Response();
		// With no response, code stays 0 and content stays null, so a check for status 200 rejects
		// it.
		if (httpResponse != null) {
			response.code = httpResponse.getStatusLine().getStatusCode();
			try {
				// Content stays null when the body is absent or cannot be read as UTF-8 text; the
				// status code is kept either way.
				if (httpResponse.getEntity() != null) {
					response.content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	@Override
	protected void onPostExecute(Response response) {
		if (callback != null) {
			callback.execute(response);
		}
	}
}
