package testsupport;

import com.facebook.react.bridge.Promise;

/** Keeps how a module answered: resolved with a value, or rejected with a code and message. */
public class TestPromise implements Promise {
    public boolean resolved;
    public Object value;
    public String code;
    public String message;
    /**
     * Counts every resolve and reject, so a test can check that the module answered exactly once.
     */
    public int answers;

    @Override
    public void resolve(Object value) {
        answers++;
        resolved = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        answers++;
        this.code = code;
        this.message = message;
    }

    @Override
    public void reject(String code, Throwable throwable) {
        // The throwable must not be null; only its message is kept.
        reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message);
    }

    /** The resolved value, failing with the rejection when there was one. */
    public Object value() {
        // A promise never answered also fails here, with code and message null.
        if (!resolved) {
            throw new AssertionError("rejected " + code + ": " + message);
        }
        return value;
    }
}
