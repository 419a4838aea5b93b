/*
 * Two list kinds: domain items and child domain items.
 */
package com.welvavex.unity.ui;

public enum DomainItemListType {
	DOMAIN_ITEM, CHILD_DOMAIN_ITEM
}
