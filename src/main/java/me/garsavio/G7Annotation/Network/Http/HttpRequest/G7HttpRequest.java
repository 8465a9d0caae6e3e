/*
 * Builds and runs one blocking HttpURLConnection request. A task or another thread can follow its
 * progress or cancel it. execute encodes the key and value pairs, adds them to the url or writes
 * them as the body, then reads the response into memory. It publishes progress through the
 * AsyncTask set with setTask. cancel may run on another thread at any time, so the connection and
 * the flag are volatile. Every failure comes back as a G7HttpResponse holding the exception rather
 * than being thrown.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import me.garsavio.G7Annotation.Network.Http.G7HttpMethod;
import me.garsavio.G7Annotation.OS.AsyncTask;

/**
 * A request for a url with its method and parameters, given as alternating keys and values. GET
 * and DELETE send them in the query, POST and PUT as a form body.
 */
public class G7HttpRequest {
	private String mUrl;
	private G7HttpMethod mMethod;
	private String[] mParams;
	private AsyncTask mTask;
	private volatile boolean mCanceled = false;
	private volatile HttpURLConnection mConnection;

	public G7HttpRequest(String url, G7HttpMethod method, String... params) {
		mUrl = url;
		mMethod = method;
		mParams = params;
	}

	public void setTask(AsyncTask task) {
		mTask = task;
	}

	/**
	 * Disconnecting the live connection breaks off a blocked connect or read in execute, which
	 * then returns a response holding the exception. A cancel before execute only sets the flag.
	 */
	public void cancel() {
		mCanceled = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	private String encodeParams() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Takes the values in pairs, so a trailing key without a value is dropped: {"a", "1", "b"}
		// gives "a=1". A null key or value makes URLEncoder throw, and execute returns that
		// exception.
		for (int i = 0; i + 1 < mParams.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(mParams[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(mParams[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Performs the request on the calling thread, publishing through its task the bytes of the body
	 * read so far and the body's length (-1 when unknown). A failure comes back as a response
	 * holding the exception.
	 */
	public G7HttpResponse execute() {
		try {
			String query = encodeParams();
			boolean inBody = mMethod == G7HttpMethod.POST || mMethod == G7HttpMethod.PUT;
			String url = mUrl;
			if (!inBody && query.length() > 0) {
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Stored before the connection is opened, so that cancel can reach it during the
			// connect.
			mConnection = connection;
			connection.setRequestMethod(mMethod.name());
			String agent = System.getProperty("http.agent");
			if (agent != null) {
				connection.setRequestProperty("User-Agent", agent);
			}
			if (inBody) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// For 400 and above, the body is on the error stream, which may be null, and then the
			// body stays empty.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int len;
				// -1 when the server sends no Content-Length, so progress has no total.
				int length = connection.getContentLength();
				// read returns -1 at the end of the stream, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					body.write(buf, 0, len);
					if (mTask != null) {
						// Handed on whole: the task's onProgressUpdate takes an Integer[].
						mTask.publish((Object[]) new Integer[] { body.size(), length });
					}
				}
				in.close();
			}
			connection.disconnect();
			// The body is always decoded as UTF-8, whatever charset the server names.
			return new G7HttpResponse(status, body.toString("UTF-8"));
		} catch (Exception e) {
			return new G7HttpResponse(e);
		}
	}
}
