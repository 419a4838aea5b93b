package com.welvavex.unity.forms.events;

import com.welvavex.util.AbstractEvent;

/**
 * An event that gets thrown when an attachment download is done.
 */
public class AttachmentDownloadCompleteEvent extends AbstractEvent {
}
