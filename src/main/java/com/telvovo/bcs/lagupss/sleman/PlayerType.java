package com.telvovo.bcs.lagupss.sleman;

/** How the listener wants remote tracks played. */
enum PlayerType {
    STREAM
}
