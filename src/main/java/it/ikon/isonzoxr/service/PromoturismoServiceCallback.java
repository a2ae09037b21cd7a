/*
 * Receives either the loaded result or the error from an asynchronous load.
 */
package it.ikon.isonzoxr.service;

public interface PromoturismoServiceCallback<T>{
    public void onSuccess(T result);
    public void onFailure(Throwable t);
}
