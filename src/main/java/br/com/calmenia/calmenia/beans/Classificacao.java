package br.com.calmenia.calmenia.beans;

/**
 * The user's own rating of a product (Parse class "ProductRating", key "rating").
 */
public class Classificacao {

    private String id;
    private int rating;

    public Classificacao() {

    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
