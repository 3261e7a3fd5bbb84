/*
 * Holds one permission name string, C2D_MESSAGE, as a constant.
 */
package br.com.calmenia.calmenia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="br.com.calmenia.hambugreria.permission.C2D_MESSAGE";
    }
}
