package dev.hext.aural;

public final class BuildConfig {
}
