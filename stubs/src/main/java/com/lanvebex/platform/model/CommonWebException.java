// Stand-in for the PLM platform: the web services' checked exception, with an error code and its arguments.
package com.lanvebex.platform.model;

public class CommonWebException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int insertDoCreateFailed_ErrorCode = 1001;
    public static final int notModifiableAttribute_ErrorCode = 1002;

    /** The code and its arguments follow the message. */
    public CommonWebException(int code, String[] args, String message) {
        super(message + " (" + code + ": " + String.join(", ", args) + ")");
    }
}
