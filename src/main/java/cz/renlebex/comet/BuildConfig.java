package cz.renlebex.comet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
