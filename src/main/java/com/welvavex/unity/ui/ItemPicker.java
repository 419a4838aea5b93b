/*
 * Holds one globally registered picker, null until setInstance is called, through which callers
 * show a titled list of Items for a given setting along with its current selection.
 */
package com.welvavex.unity.ui;

import com.welvavex.unity.util.Item;

import java.util.List;

public abstract class ItemPicker
{
	public enum SettingListItem { POSITIONING_CONFIG, TELOG_TEMPERATURE_UNIT, TELOG_FLOW_METER_UNIT, TELOG_READINGS_FORMAT }
	private static ItemPicker instance;

	public static ItemPicker getInstance()
	{
		return instance;
	}

	public static void setInstance(ItemPicker picker)
	{
		instance = picker;
	}

	public abstract void show(SettingListItem type,
							  String title,
							  List<Item> values,
							  Item currentSelection);
}
