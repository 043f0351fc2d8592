package com.telvovo.bcs.lagupss.sleman;

/**
 * When InterstitialHelperBase runs its pending action, relative to the interstitial ad.
 */
enum AdDisplayTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
