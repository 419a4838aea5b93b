package com.welvavex.tmmv2

/**
 * Being const, this value is inlined wherever it is read, so changing it means recompiling those
 * callers.
 */
const val TMM_APPLICATION_ID = "YOUR_TMM_APPLICATION_ID"
