// Stand-in for IronSource's IronSourceError: the code and message of a failed load or show.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    private final int m_ErrorCode;
    private final String m_ErrorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        m_ErrorCode = errorCode;
        m_ErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return m_ErrorCode;
    }

    public String getErrorMessage() {
        return m_ErrorMessage;
    }
}
