package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.aistudio.voxanon.qwrtyz";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 6;

  public static final String VERSION_NAME = "1.5.0";

  public static final String LIVEKIT_TOKEN_URL = "https://api.voice-service.example/token";

  public static final String LIVEKIT_URL = "wss://livekit.voice-service.example";
}
