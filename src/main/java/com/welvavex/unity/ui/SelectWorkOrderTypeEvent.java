package com.welvavex.unity.ui;

import com.welvavex.util.AbstractEvent;

/**
 * Event for selecting a work order type.
 */
public class SelectWorkOrderTypeEvent extends AbstractEvent {  }
