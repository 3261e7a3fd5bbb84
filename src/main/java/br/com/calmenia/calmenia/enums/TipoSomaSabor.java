/*
 * Gives both constants a fixed string id, read through getId.
 */
package br.com.calmenia.calmenia.enums;

public enum TipoSomaSabor {
    MAISCARO("VnbNRPMLxN"), MEDIA("B0soeJMELL");

    private String id;

    TipoSomaSabor(String objectId) {
        this.id = objectId;
    }

    public String getId() {
        return id;
    }
}
