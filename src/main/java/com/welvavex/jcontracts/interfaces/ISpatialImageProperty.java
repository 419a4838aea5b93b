package com.welvavex.jcontracts.interfaces;

/**
 * Common base of the spatial image properties; it declares no members of its own.
 */
public interface ISpatialImageProperty
{
}
