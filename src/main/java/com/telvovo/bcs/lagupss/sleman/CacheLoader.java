package com.telvovo.bcs.lagupss.sleman;

/** Held by the screens while bound to the cache; nothing is done with it. */
final class CacheLoader {
}
