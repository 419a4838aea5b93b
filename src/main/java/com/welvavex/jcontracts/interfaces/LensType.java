package com.welvavex.jcontracts.interfaces;

/**
 * Same constants, in the same order, as LensTypeProxy.
 */
public enum LensType
{
    RectilinearLens,
    FThetaLens
}
