/*
 * Stores work order and module ids; loadForms only writes a log line.
 */
package com.welvavex.unity.forms;

import com.welvavex.common.util.LogUtils;

public class FormListManager {
    private long workOrderId;
    private long moduleId;

    protected void loadForms() {
        LogUtils.i("loadChildWorkOrders");
    }
}
