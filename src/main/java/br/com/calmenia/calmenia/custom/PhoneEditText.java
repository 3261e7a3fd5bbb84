/*
 * Keeps a phone field in mask form as the user types. The watcher added in the constructor strips
 * the field to digits, rebuilds it with formatar and writes it back, and getCleanText reads the
 * same digits out again for saving.
 */
package br.com.calmenia.calmenia.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Phone field that formats the digits while typing: (##) #####-#### for 11 digits and
 * (##) ####-#### for up to 10.
 */
public class PhoneEditText extends AppCompatEditText {

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            // Set while the watcher rewrites the text itself, because s.replace calls
            // afterTextChanged again and would otherwise re-enter.
            private boolean atualizando;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (atualizando) return;
                String formatado = formatar(s.toString().replaceAll("[^0-9]", ""));
                // Only a differing text is replaced, so an already formatted value leaves the
                // cursor where the user put it.
                if (!formatado.equals(s.toString())) {
                    atualizando = true;
                    s.replace(0, s.length(), formatado);
                    atualizando = false;
                    // The cursor goes to the end after a rewrite, since the inserted separators
                    // shift the typed positions.
                    setSelection(getText().length());
                }
            }
        });
    }

    /**
     * The digits only, e.g. "(11) 98765-4321" gives "11987654321".
     */
    public String getCleanText() {
        return getText().toString().replaceAll("[^0-9]", "");
    }

    /**
     * Separators are written only when a digit follows them, so deleting at the end always
     * removes a digit.
     */
    private static String formatar(String d) {
        // Digits past the eleventh are dropped, so pasting a longer number keeps its first 11.
        if (d.length() > 11) d = d.substring(0, 11);
        // With 11 digits, 11987654321 gives (11) 98765-4321; with 10, 1134567890 gives (11)
        // 3456-7890; with 3, 123 gives (12) 3.
        int hifen = d.length() > 10 ? 7 : 6;
        StringBuilder b = new StringBuilder();
        if (d.length() > 0) b.append('(').append(d.substring(0, Math.min(2, d.length())));
        if (d.length() > 2) b.append(") ").append(d.substring(2, Math.min(hifen, d.length())));
        if (d.length() > hifen) b.append('-').append(d.substring(hifen));
        return b.toString();
    }
}
