/*
 * Callbacks for one request. The progress values are what G7HttpRequest.execute publishes: the
 * bytes read so far, then the body's length.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest;

/**
 * Callbacks of one request, all run on the main looper.
 */
public interface G7HttpRequestCallback {
	void onRequestStart();

	void onRequestProgress(Integer... values);

	void onRequestReturn(G7HttpResponse response);

	void onRequestCancelled(G7HttpResponse response);
}
