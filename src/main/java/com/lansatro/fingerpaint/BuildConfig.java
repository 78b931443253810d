package com.lansatro.fingerpaint;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
