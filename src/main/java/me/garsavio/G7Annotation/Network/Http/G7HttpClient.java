/*
 * Runs G7HttpRequest objects on AsyncTasks spread over an array of thread pools, one per priority
 * level, and relays start, progress, result and cancellation to callbacks through a main-looper
 * Handler. sendRequest wraps the request in a task, dispatchRequest records it under a new id in
 * mTasks and picks a pool, and cancelTask finds it later by that id. getInstance creates the
 * single instance, whose constructor also installs a process-wide cookie handler; the static
 * setters and the SSL and user-agent methods change process-wide defaults.
 */
package me.garsavio.G7Annotation.Network.Http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import me.garsavio.G7Annotation.Network.Http.HttpRequest.G7CookieStore;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.G7CookieStore22;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.G7HttpRequest;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.G7HttpRequestCallback;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.G7HttpResponse;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.OS.CookieManager;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.OS.CookiePolicy;
import me.garsavio.G7Annotation.OS.AsyncTask;

public class G7HttpClient {
	/**
	 * Number of executors, one per priority level; index 0 is the highest priority.
	 */
	private static final int DEF_PRIORITY_LEVEL = 3;
	private static final int DEF_CORE_POOL_SIZE = 2;
	private static final int DEF_MAX_POOL_SIZE = 2;

	private static G7HttpClient sHttpClient = null;
	private Context mContext;
	private static Handler sHandler = null;
	private static int sPriorityLevel = DEF_PRIORITY_LEVEL;
	private static int sCorePoolSize = DEF_CORE_POOL_SIZE;
	private static int sMaxPoolSize = DEF_MAX_POOL_SIZE;

	// task id starts from 1
	private static int TASK_ID = 0;

	/**
	 * Pairs each task id with a weak reference to its task; entries leave the list when a task
	 * returns uncanceled, when it is cancelled, or through cancelTask.
	 */
	protected List<Pair<Integer, WeakReference<AsyncTask>>> mTasks;

	private ThreadPoolExecutor[] mExecutors = null;

	public static final int MAX_PRIORITY = 0;
	public static final int MIN_PRIORITY = -1;

	private G7HttpClient(Context context) {
		mContext = context;

		mTasks = new ArrayList<Pair<Integer, WeakReference<AsyncTask>>>();
		// sPriorityLevel and sCorePoolSize are read here, when the singleton is first built, so
		// their setters belong before the first getInstance.
		mExecutors = new ThreadPoolExecutor[sPriorityLevel];
		for (int i = 0; i < mExecutors.length; ++i) {
			mExecutors[i] = new ThreadPoolExecutor(sCorePoolSize, sMaxPoolSize, 60L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// Installs a process-wide default cookie handler that accepts all cookies, backed by a
			// store built from this context.
			CookieHandler.setDefault(new CookieManager(new G7CookieStore22(context), CookiePolicy.ACCEPT_ALL));
		} else {
			CookieHandler.setDefault(new java.net.CookieManager(new G7CookieStore(context), java.net.CookiePolicy.ACCEPT_ALL));
		}
	}

	public static G7HttpClient getInstance(Context context) {
		if (sHttpClient == null) {
			sHttpClient = new G7HttpClient(context);
			// Callbacks are posted to this Handler, so they run on the main looper's thread.
			sHandler = new Handler(context.getMainLooper());
		}

		return sHttpClient;
	}

	public static void setPriorityLevel(int level) {
		// Values of zero or below are ignored, keeping at least one pool.
		if (level > MAX_PRIORITY)
			sPriorityLevel = level;
	}

	public static void setCorePoolSize(int corePoolSize) {
		sCorePoolSize = corePoolSize;
	}

	public static void setMaxPoolSize(int maxPoolSize) {
		sMaxPoolSize = maxPoolSize;
	}

	public int sendRequest(G7HttpRequest request, G7HttpRequestCallback... callbacks) {
		return sendRequest(MAX_PRIORITY, request, callbacks);
	}

	public int sendRequest(int priority, G7HttpRequest request, G7HttpRequestCallback... callbacks) {
		AsyncTask<Void, Integer, G7HttpResponse> reqTask = obtainTask(request, callbacks);
		request.setTask(reqTask);
		return dispatchRequest(reqTask, priority);
	}

	private AsyncTask obtainTask(final G7HttpRequest request, final G7HttpRequestCallback... callbacks) {
		AsyncTask<Object, Integer, G7HttpResponse> reqTask = new AsyncTask<Object, Integer, G7HttpResponse>() {
			protected void removeFromList() {
				for (Pair<Integer, WeakReference<AsyncTask>> pair : mTasks) {
					if (pair.second.get() == this) {
						mTasks.remove(pair);
						break;
					}
				}
			}

			@Override
			protected void onPreExecute() {
				for (final G7HttpRequestCallback callback : callbacks) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onRequestStart();
						}
					});
				}
			}

			@Override
			protected G7HttpResponse doInBackground(Object... params) {
				return request.execute();
			}

			@Override
			protected void onProgressUpdate(final Integer... values) {
				for (final G7HttpRequestCallback callback : callbacks) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onRequestProgress(values);
						}
					});
				}
			}

			@Override
			protected void onPostExecute(final G7HttpResponse result) {
				super.onPostExecute(result);

				// When the request is canceled, no onRequestReturn is posted and the entry is not
				// removed here.
				if (!request.isCanceled()) {
					removeFromList();

					for (final G7HttpRequestCallback callback : callbacks) {
						sHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onRequestReturn(result);
							}
						});
					}
				}
			}

			@Override
			protected void onCancelled(final G7HttpResponse result) {
				super.onPostExecute(result);

				// Cancels the request itself before the entry is dropped and listeners are told.
				request.cancel();

				removeFromList();

				for (final G7HttpRequestCallback callback : callbacks) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onRequestCancelled(result);
						}
					});
				}
			}
		};

		return reqTask;
	}

	private int dispatchRequest(AsyncTask asyncTask, final int taskPriority) {
		Pair<Integer, WeakReference<AsyncTask>> pair = new Pair<Integer, WeakReference<AsyncTask>>(
				++TASK_ID, new WeakReference<AsyncTask>(asyncTask));
		mTasks.add(pair);

		int priority = taskPriority;
		// MIN_PRIORITY (-1) maps to the last, lowest-priority pool.
		if (MIN_PRIORITY == priority)
			priority = sPriorityLevel - 1;

		int minQLen = -1, minIndex = 0;
		// Scans from the requested pool toward lower priorities, never higher. The first pool with
		// fewer active threads than sMaxPoolSize takes the task; if none qualifies, the scanned
		// pool with the shortest queue does. Example: 3 levels, max 2, priority 1, pool 1 busy
		// with queue 4, pool 2 busy with queue 1: the task goes to pool 2.
		for (int i = priority; i < sPriorityLevel; ++i) {
			int busyThreadsNum = mExecutors[i].getActiveCount();
			if (busyThreadsNum < sMaxPoolSize) {
				asyncTask.executeOnExecutor(mExecutors[i]);
				return TASK_ID;
			}

			int qLen = mExecutors[i].getQueue().size();
			if (minQLen < 0 || qLen < minQLen) {
				minQLen = qLen;
				minIndex = i;
			}
		}

		asyncTask.executeOnExecutor(mExecutors[minIndex]);
		return TASK_ID;
	}

	public void cancelTask(int taskId) {
		for (Pair<Integer, WeakReference<AsyncTask>> pair : mTasks) {
			// An unknown id does nothing; a task already garbage-collected still has its entry
			// removed.
			if (pair.first == taskId) {
				AsyncTask task = pair.second.get();
				if (task != null)
					task.cancel(true);

				mTasks.remove(pair);
				break;
			}
		}
	}

	public void setUserAgent(String ua) {
		// Sets the JVM-wide http.agent system property rather than a per-request header.
		System.setProperty("http.agent", ua);
	}

	public void setSSLKeyStore(KeyStore trustStore) {
		try {
			SSLSocketFactoryEx sf = new SSLSocketFactoryEx(trustStore);
			// Replaces the default SSL socket factory for HttpsURLConnection process-wide; any
			// exception is swallowed and the previous factory stays.
			HttpsURLConnection.setDefaultSSLSocketFactory(sf.getSSLSocketFactory());
		} catch (Exception e) {
		}
	}

	public void setSSLVerifier(HostnameVerifier verifier) {
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);
	}
}
