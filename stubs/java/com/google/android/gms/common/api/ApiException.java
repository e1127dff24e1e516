// Stand-in for Google Play services: ApiException, a failed API call with its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int m_StatusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        m_StatusCode = statusCode;
    }

    public int getStatusCode() {
        return m_StatusCode;
    }
}
