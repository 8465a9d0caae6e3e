/*
 * Holds either a status code and body, or an exception. The exception constructor leaves the
 * status at 0 and the content null, so callers check getException first.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest;

/**
 * The status code and body text of a response, or the exception where the request failed.
 */
public class G7HttpResponse {
	private int mStatusCode;
	private String mContent;
	private Exception mException;

	public G7HttpResponse(int statusCode, String content) {
		mStatusCode = statusCode;
		mContent = content;
	}

	public G7HttpResponse(Exception exception) {
		mException = exception;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getContent() {
		return mContent;
	}

	public Exception getException() {
		return mException;
	}
}
