package com.obvedor.mobile.tracb.android.support;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the stored result to the callback on the handler's thread.
 */
public class ResultHandler extends Handler
{
	private ResultCallback callback;

	private OperationResult result;

	public ResultHandler(ResultCallback callback)
	{
		this.callback = callback;
	}

	public void setResult(OperationResult result)
	{
		this.result = result;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Delivers whatever result was last set, whatever the message. A later setResult before
		// handling replaces it.
		callback.onResult(result);

	}
}
