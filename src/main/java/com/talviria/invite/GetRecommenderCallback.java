/*
 * Both outcomes receive a result of the same type T.
 */
package com.talviria.invite;

public interface GetRecommenderCallback<T> {
    void onSuccess(T result);
    void onFailed(T result);
}
