/*
 * Keeps a money field in currency form. afterTextChanged rebuilds the text from its digits after
 * every change, and removeMask turns whatever the field shows back into a number from those same
 * digits.
 */
package br.com.calmenia.calmenia.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats the typed digits as reais, counting the last two as cents: typing 5, 0, 0, 0 shows
 * "R$ 50,00". A zero value clears the field.
 */
public class MoneyTextWatcher implements TextWatcher {

    private final EditText editText;
    private boolean atualizando;

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Guards against the call that s.replace makes back into this watcher.
        if (atualizando) return;
        String digitos = s.toString().replaceAll("[^0-9]", "");
        String formatado = "";
        // A BigDecimal keeps any number of digits exact; all zeros, e.g. 000, count as no value
        // and leave the field empty.
        if (!digitos.isEmpty() && new BigDecimal(digitos).signum() != 0) {
            BigDecimal valor = new BigDecimal(digitos).movePointLeft(2);
            // The digits 123456 become 1234.56, shown with a dot for thousands and a comma for
            // cents.
            formatado = NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(valor);
        }
        if (!formatado.equals(s.toString())) {
            atualizando = true;
            s.replace(0, s.length(), formatado);
            atualizando = false;
            // The cursor goes to the end because the symbol and separators shift the typed
            // positions.
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * The value in the field: "R$ 50,00" gives 50.0 and an empty field 0.0.
     */
    public static double removeMask(EditText editText) {
        String digitos = editText.getText().toString().replaceAll("[^0-9]", "");
        // Separators are stripped along with the symbol, so R$ 1.234,56 gives 1234.56; cents stay
        // exact until doubleValue.
        return digitos.isEmpty() ? 0 : new BigDecimal(digitos).movePointLeft(2).doubleValue();
    }
}
