package solbeto.com.utils.engine.util;

/**
 * Answer of a request made with HttpUtils, called on the main thread. Callers subclass it with the
 * model the JSON answer is read into as T.
 */
public abstract class HttpCallBack<T> {

    /**
     * Never called with null; a null answer goes to onError.
     */
    public abstract void onSuccess(T t);

    public abstract void onError();
}
