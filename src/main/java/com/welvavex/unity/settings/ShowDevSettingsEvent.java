/*
 * Carries no fields, so only its type identifies the event.
 */
package com.welvavex.unity.settings;

public class ShowDevSettingsEvent
{

}
