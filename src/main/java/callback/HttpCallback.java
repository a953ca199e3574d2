package callback;

/**
 * Result of one HttpHelper request. HttpHelper calls onSuccess or onError, then onFinish; a
 * screen overrides what it needs. onError hands the failure on to onFailure, the form the
 * screens implement.
 */
public abstract class HttpCallback {

    public void onStart() {
    }

    public void onSuccess(String response) {
    }

    public void onError(String message) {
        onFailure(message);
    }

    public void onError() {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
