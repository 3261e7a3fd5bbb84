/*
 * Argument-less callback invoked when a save action is clicked.
 */
package br.com.calmenia.calmenia.listeners;

public interface EnderecoListener {
    void onSalvarClicked();
}
