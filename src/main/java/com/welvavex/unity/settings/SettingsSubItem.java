/*
 * A settings row description built through the nested Builder: the Builder's constructor fixes the
 * title and cell type, chained setters fill the optional fields, and build() hands the Builder to
 * the protected constructor, which copies every field. Unset optional fields stay null or false.
 * After building, summary is the only field that can change. refresh() and click() pass the item
 * to its listener only when the matching flag was set to true on the Builder.
 */
package com.welvavex.unity.settings;

import com.welvavex.unity.State;

public class SettingsSubItem {
	private final String title;
	/**
	 * Summary is the only non-final field, so it is the one value that can be updated on a built
	 * item through setSummary.
	 */
	private String summary;
	private final CellType type;
	private final String key;
	private final boolean persistent;
	private final Object defaultValue;
	private final boolean refreshable;
	private final OnSettingsChangeListener settingsChangeListener;
	private final OnItemRefreshListener refreshListener;
	private final boolean clickable;
	private final OnItemClickListener clickListener;
	private final State.Prefs enablingPref;
	private final boolean reloadParent;
	
	public interface OnItemRefreshListener {
		void refresh(SettingsSubItem item);
	}
	
	public interface OnItemClickListener {
		void click(SettingsSubItem item);
	}
	
	public enum CellType {
		SWITCH_CELL ("SwitchCell"),
		TEXT_CELL ("TextCell"),
		GPS_RECEIVER_CELL ("GPSReceiverCell");
		
		private final String stringValue;
		CellType(String stringValue) {
			this.stringValue = stringValue;
			
		}
		
		/**
		 * Returns the cell name, not the constant name: TEXT_CELL gives "TextCell".
		 */
		@Override
		public String toString() {
			return stringValue;
		}
	}
	
	/**
	 * Each field is copied once here, so later setter calls on the same Builder do not change this
	 * item.
	 */
	protected SettingsSubItem(Builder builder) {
		this.title = builder.title;
		this.summary = builder.summary;
		this.type = builder.type;
		this.key = builder.key;
		this.persistent = builder.persistent;
		this.defaultValue = builder.defaultValue;
		this.refreshable = builder.refreshable;
		this.refreshListener = builder.refreshListener;
		this.clickable = builder.clickable;
		this.clickListener = builder.clickListener;
		this.enablingPref = builder.enablingPref;
		this.reloadParent = builder.reloadParent;
		
		this.settingsChangeListener = builder.settingsChangeListener;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public CellType getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public boolean isRefreshable() {
		return refreshable;
	}
	
	public OnSettingsChangeListener getSettingsChangeListener() {
		return settingsChangeListener;
	}
	
	/**
	 * Does nothing while refreshable is false, even if a refresh listener was given.
	 */
	public void refresh() {
		if (this.refreshable) {
			refreshListener.refresh(this);
		}
	}
	
	public boolean isClickable() {
		return clickable;
	}
	
	/**
	 * Does nothing while clickable is false, even if a click listener was given.
	 */
	public void click() {
		if (this.clickable) {
			clickListener.click(this);
		}
	}
	
	public State.Prefs getEnablingPref() {
		return enablingPref;
	}
	
	public boolean isReloadParent() {
		return reloadParent;
	}
	
	/**
	 * Every setter returns this Builder so calls can be chained; fields left unset keep null or
	 * false.
	 */
	public static class Builder {
		// Init by constructor
		private final String title;
		private final CellType type;
		// Init explicitly
		private String summary;
		private String key;
		private boolean persistent;
		private Object defaultValue;
		// Init explicitly (or set to default)
		private boolean refreshable = false;
		private OnItemRefreshListener refreshListener = null;
		private boolean clickable = false;
		private OnItemClickListener clickListener = null;
		private State.Prefs enablingPref = null;
		private boolean reloadParent = false;
		
		private OnSettingsChangeListener settingsChangeListener;
		
		public Builder(String title, CellType type) {
			this.title = title;
			this.type = type;
		}
		
		public Builder summary(String summary) {
			this.summary = summary;
			return this;
		}
		
		public Builder key(String key) {
			this.key = key;
			return this;
		}
		
		public Builder persistent(boolean persistent) {
			this.persistent = persistent;
			return this;
		}

		public Builder defaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}
		
		public Builder refreshable(boolean refreshable) {
			this.refreshable = refreshable;
			return this;
		}
		
		public Builder refreshListener(OnItemRefreshListener refreshListener) {
			this.refreshListener = refreshListener;
			return this;
		}
		
		public Builder clickable(boolean clickable) {
			this.clickable = clickable;
			return this;
		}
		
		public Builder clickListener(OnItemClickListener clickListener) {
			this.clickListener = clickListener;
			return this;
		}
		
		public Builder settingsChangeListener(OnSettingsChangeListener settingsChangeListener) {
			this.settingsChangeListener = settingsChangeListener;
			return this;
		}
		
		public Builder enablingPref(State.Prefs enablingPref) {
			this.enablingPref = enablingPref;
			return this;
		}
		
		public Builder reloadParent(boolean reloadParent) {
			this.reloadParent = reloadParent;
			return this;
		}
		
		/**
		 * Each call builds a new item from the Builder's current values, so one Builder can
		 * produce several items.
		 */
		public SettingsSubItem build() {
			return new SettingsSubItem(this);
		}
	}
}
