package net.mivorio.dev260045.app795559;

/** The interstitial layouts an {@link InterstitialHelperBase} can use. */
final class InterstitialLayouts {
    /** The ad SDK's own full-screen layout. */
    static final int FACEBOOK = 1;

    private InterstitialLayouts() {
    }
}
