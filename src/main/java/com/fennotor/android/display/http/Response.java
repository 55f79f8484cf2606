/*
 * Holds one named server call's parsed content and its HTTP status. The status stays 0 until set,
 * so a response whose status was never set reports failure.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.BaseResponse;

public class Response<T> extends BaseResponse {
    private T content;
    private int statusCode;
    private String name;

    public Response(String name) {
        this.name = name;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int status) {
        this.statusCode = status;
    }

    @Override
    public boolean isSuccess() {
        // Any 2xx status counts as success: 204 gives true, while 301 or 404 give false.
        return (statusCode >= 200 && statusCode < 300);
    }

    public void setContent(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public String getName() {
        return name;
    }


}
