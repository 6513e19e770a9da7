package ir.pelvidor.android;

public final class BuildConfig {
  
  public static final String APPLICATION_ID = "ir.pelvidor.android";
  
  public static final String BUILD_TYPE = "release";
  
  public static final String FLAVOR = "direct";
  
  public static final int VERSION_CODE = 10709;
  
  public static final String VERSION_NAME = "1.7.9";
  
  public static final boolean DEBUG = false;
  
  public static final String STORE_ID = "direct";
  
  public static final String API_URL = "https://api.pricewatch.example";
  
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  
  public static final String UPDATE_URL = "https://dl.pricewatch.example/android/latest.json";
  
  public static final String WEB_URL = "https://app.pricewatch.example";
  
  public static final String WS_URL = "https://api.pricewatch.example";

}
