// Stand-in for Cloud Storage's error type, with the library's error codes.
package com.google.firebase.storage;

public class StorageException extends Exception {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;

    StorageException(int errorCode, String message) {
        // The code only goes into the message; there is no getErrorCode here.
        super(message + " (" + errorCode + ")");
    }
}
