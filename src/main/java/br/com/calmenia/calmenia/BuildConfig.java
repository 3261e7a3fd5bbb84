package br.com.calmenia.calmenia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.calmenia.hambugreria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hambugreria";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "2.1.6";
}
