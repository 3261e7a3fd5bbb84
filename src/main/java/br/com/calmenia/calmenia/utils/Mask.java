package br.com.calmenia.calmenia.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks in which '#' stands for one typed character, e.g. "#####-###" for a CEP.
 */
public class Mask {

    /**
     * Removes the mask characters . - / ( ) and spaces.
     */
    public static String unmask(String s) {
        return s.replaceAll("[.\\-/()\\s]", "");
    }

    /**
     * Re-formats the field on every change. A literal is written only when a typed character
     * follows it, so deleting at the end always removes a typed character.
     */
    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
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
                String str = unmask(s.toString());
                StringBuilder mascara = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i >= str.length()) break;
                    if (m == '#') {
                        mascara.append(str.charAt(i));
                        i++;
                    } else {
                        mascara.append(m);
                    }
                }
                if (!mascara.toString().equals(s.toString())) {
                    atualizando = true;
                    s.replace(0, s.length(), mascara);
                    atualizando = false;
                    editText.setSelection(editText.getText().length());
                }
            }
        };
    }
}
