/*
 * Pairs a text string, reached through a setter and getter, with a public action record, and can
 * be serialized as one object.
 */
package com.welvavex.unity.forms;

import com.welvavex.unity.db.config.ActionData;

import java.io.Serializable;

public class BaseOverFlowTextItem implements Serializable
{
	/**
	 * Fixed serialization version, so serialized items stay readable only while this value is
	 * unchanged.
	 */
	private static final long serialVersionUID = 5734909090641587729L;

	private String text;
	public ActionData action;

	public void setText(final String txt)
	{
		this.text = txt;
	}

	/**
	 * @return the text
	 */
	public String getText()
	{
		return this.text;
	}


}
