package com.obvedor.mobile.tracb.android.support;

/**
 * The Callback for result to any asynchronous invocation.
 */
public interface ResultCallback {
	/**
	 * Runs on the thread that created the ResultHandler.
	 */
	void onResult(OperationResult res);
    
}
