/*
 * Async callback: onSuccess gets an untyped result callers cast; onError carries nothing.
 */
package br.com.calmenia.calmenia.listeners;

public interface DaoListener {
    void onSuccess(Object object);
    void onError();
}
