package me.garsavio.G7Annotation.OS;

/**
 * The framework's AsyncTask is Android's.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
