package eu.evmenia.videophoneV4;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
