/*
 * Callback for the result of a form save (error flag, item id and status) or for its cancellation.
 */
package com.welvavex.unity.forms;

import com.welvavex.unity.db.work.BaseDomainItem;

public interface FormActionManagerDelegate {
	void onSaved(boolean hasError, long itemId, BaseDomainItem.Status status);
	void onCancelled();
}
