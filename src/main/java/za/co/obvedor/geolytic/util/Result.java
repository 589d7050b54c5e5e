/*
 * Carries the outcome of an operation: payload, code, index and success flag, with an optional
 * exception and error text from the second constructor and a message set afterward.
 */
package za.co.obvedor.geolytic.util;

public class Result {

    private boolean success;
    private Exception exception;
    private String message;
    private String errorMessage;
    private Object data;
    private int code;
    private int index;

    public Result(Object data, int code, int index, boolean success) {
        this.data = data;
        this.code = code;
        this.index = index;
        this.success = success;
    }

    public Result(Object data, int code, int index, boolean success, Exception exception, String errorMessage) {
        this(data, code, index, success);
        this.exception = exception;
        this.errorMessage = errorMessage;
    }

    public Object getData() {
        return data;
    }

    /**
     * Neither constructor sets the message, so it stays null until this is called.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
