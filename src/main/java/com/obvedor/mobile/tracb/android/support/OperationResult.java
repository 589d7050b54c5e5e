/*
 * Value object carrying an asynchronous request's outcome: the payload, two integer codes, a
 * success flag, an optional exception and message, and a tag set after construction.
 * HttpRequestTask passes its request type as code and its response type, or 0 on failure, as
 * index.
 */
package com.obvedor.mobile.tracb.android.support;

/**
 * Stores the result of an asynchronous task so the reply can be
 * processed in a callback fashion.
 */
public class OperationResult
{
    private Object value;
    private int code;
    private int index;
    private boolean success;
    private Exception error;
    private String message;
    private String tag;

    public OperationResult(Object value, int code, int index, boolean success)
    {
        this.value = value;
        this.code = code;
        this.index = index;
        this.success = success;
    }
    
    /**
     * Adds the error details to the four-argument form; error may be null when only a message is
     * available.
     */
    public OperationResult(Object value, int code, int index, boolean success,
    		     Exception error, String message)
    {
    	this(value, code, index, success);
    	this.error = error;
    	this.message = message;
    }
    
    public Object getValue()
    {
    	return value;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public boolean getSuccess()
    {
        return success;
    }
    
    public int getCode()
    {
    	return code;
    }
    
}
