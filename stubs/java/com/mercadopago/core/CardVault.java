// Plain stand-in for the Mercado Pago SDK: the small card vault kept in SharedPreferences.
package com.mercadopago.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mercadopago.model.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards tokenised on this device, stored as a JSON list under one preferences key.
 */
final class CardVault {
    private static final String PREFS = "mercadopago_card_vault";
    private static final String KEY_CARDS = "cards";

    private CardVault() {
    }

    static synchronized List<Card> getCards(Context context) {
        String json = prefs(context).getString(KEY_CARDS, null);
        List<Card> cards = json == null ? null
                : new Gson().<List<Card>>fromJson(json, new TypeToken<List<Card>>() { }.getType());
        return cards != null ? cards : new ArrayList<Card>();
    }

    static synchronized void addCard(Context context, Card card) {
        List<Card> cards = getCards(context);
        cards.add(card);
        prefs(context).edit().putString(KEY_CARDS, new Gson().toJson(cards)).commit();
    }

    static Card findCard(Context context, String cardId) {
        for (Card card : getCards(context)) {
            if (card.getId().equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
