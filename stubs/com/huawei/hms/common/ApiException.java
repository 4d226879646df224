// Stand-in for com.huawei.hms:base (not served): the error of a failed HMS call.
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
