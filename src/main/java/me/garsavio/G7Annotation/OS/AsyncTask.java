/*
 * Adds publish, a public way to call Android's protected publishProgress. Android still delivers
 * the values to onProgressUpdate on the main thread.
 */
package me.garsavio.G7Annotation.OS;

/**
 * The framework's AsyncTask is Android's, with a public way to publish progress.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
	/**
	 * Lets the work this task runs, such as a request, publish progress through it: Android's
	 * publishProgress is protected.
	 */
	public final void publish(Progress... values) {
		publishProgress(values);
	}
}
