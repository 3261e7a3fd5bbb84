/*
 * Callback for a tap on a row, receiving its adapter position.
 */
package br.com.calmenia.calmenia.listeners;

public interface ButtonItemClickListener {
    void onClick(int position);
}
