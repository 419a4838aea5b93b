package com.welvavex.unity.ui.appscreen

/**
 * Event signalling that the menu drawer should be hidden.
 */
class HideMenuDrawerEvent {}
