package br.com.calmenia.calmenia.utils;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.VariacaoItem;
import br.com.calmenia.calmenia.beans.VariacaoProduto;

import java.text.Normalizer;
import java.util.List;

/**
 * Small static helpers shared by the screens and DAOs.
 */
public class Utils {

    /**
     * Tints the view with colorPrimary: the image of an ImageView, the background of any other
     * view.
     */
    public static void aplicarFiltroPrimary(View v) {
        int cor = ContextCompat.getColor(v.getContext(), R.color.colorPrimary);
        if (v instanceof ImageView) {
            ((ImageView) v).setColorFilter(cor, PorterDuff.Mode.SRC_IN);
        } else {
            ViewCompat.setBackgroundTintList(v, ColorStateList.valueOf(cor));
        }
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Waiting time as text, e.g. 45 gives "45 minutos" and 70 gives "1 hora e 10 minutos".
     */
    public static String getTempoEspera(int minutos) {
        int horas = minutos / 60;
        int resto = minutos % 60;
        String textoMinutos = resto + (resto == 1 ? " minuto" : " minutos");
        if (horas == 0) {
            return textoMinutos;
        }
        String textoHoras = horas + (horas == 1 ? " hora" : " horas");
        return resto == 0 ? textoHoras : textoHoras + " e " + textoMinutos;
    }

    public static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Price of the flavour's own copy of the chosen variation item (items are equal by
     * Variacao); 0 when the flavour does not offer it. Callers check getVariacoesProdutos first.
     */
    public static double precoPorVariacao(Produto sabor, VariacaoItem variacao) {
        double valor = 0;
        for (VariacaoProduto variacaoProduto : sabor.getVariacoesProdutos()) {
            List<VariacaoItem> itens = variacaoProduto.getVariacoesItens();
            if (itens != null && itens.contains(variacao)) {
                valor = itens.get(itens.indexOf(variacao)).getValor();
            }
        }
        return valor;
    }

    /**
     * "São João" gives "Sao Joao".
     */
    public static String removeAccents(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
