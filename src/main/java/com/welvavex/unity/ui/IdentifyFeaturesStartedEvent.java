package com.welvavex.unity.ui;

/**
 *  Event fired when identifying features has started.
 */

public class IdentifyFeaturesStartedEvent
{
}
