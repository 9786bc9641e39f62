// Stand-in for React Native's Promise (the host that loads this library can't run here).
package com.facebook.react.bridge;

/** The answer a module gives to one JavaScript call. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String code, String message, Throwable throwable);
}
