// Stand-in for the Facebook SDK: GameRequestContent, the message and data of a game request.
package com.facebook.share.model;

/**
 * Keeps only message and data; the SDK's class also has recipients, title and filters.
 */
public final class GameRequestContent {
    private final String m_Message;
    private final String m_Data;

    private GameRequestContent(Builder builder) {
        m_Message = builder.m_Message;
        m_Data = builder.m_Data;
    }

    public String getMessage() {
        return m_Message;
    }

    public String getData() {
        return m_Data;
    }

    public static class Builder {
        private String m_Message;
        private String m_Data;

        public Builder setMessage(String message) {
            m_Message = message;
            return this;
        }

        public Builder setData(String data) {
            m_Data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
