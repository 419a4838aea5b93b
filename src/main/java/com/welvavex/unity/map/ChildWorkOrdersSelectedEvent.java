/*
 * Event that carries a choice about child work orders: whether a new work order is created, its
 * type id, an item count and optional form extras. Each constructor fills the fields it is not
 * given with fixed defaults.
 */
package com.welvavex.unity.map;

import com.welvavex.unity.forms.FormExtras;
import com.welvavex.util.AbstractEvent;

public class ChildWorkOrdersSelectedEvent extends AbstractEvent {
	private final boolean createNewWorkOrder;
	private final long workOrderTypeId;
	private final long numberOfItems;
	private final FormExtras formExtras;
	
	public FormExtras getFormExtras() {
		return formExtras;
	}

	/**
	 * Delegates with -1 as the work order type id.
	 */
	public ChildWorkOrdersSelectedEvent(long numberOfItems, boolean createNewWorkOrder) {
		this(createNewWorkOrder, -1l, numberOfItems);
	}
	
	/**
	 * The item count is fixed at 0 when form extras are supplied.
	 */
	public ChildWorkOrdersSelectedEvent(boolean createNewWorkOrder, long workOrderTypeId, FormExtras formExtras) {
	    this.createNewWorkOrder = createNewWorkOrder;
		this.workOrderTypeId = workOrderTypeId;
		this.numberOfItems = 0;
		this.formExtras = formExtras;
	}

	/**
	 * Form extras stay null here, so getFormExtras returns null for events built from an item
	 * count.
	 */
	public ChildWorkOrdersSelectedEvent(boolean createNewWorkOrder, long workOrderTypeId, long numberOfItems) {
		this.createNewWorkOrder = createNewWorkOrder;
		this.workOrderTypeId = workOrderTypeId;
		this.numberOfItems = numberOfItems;
		this.formExtras = null;
	}
	
	public boolean isCreateNewWorkOrder() {
		return createNewWorkOrder;
	}

	public long getWorkOrderTypeId() {
		return workOrderTypeId;
	}

	public long getNumberOfItems() {
		return numberOfItems;
	}
}
