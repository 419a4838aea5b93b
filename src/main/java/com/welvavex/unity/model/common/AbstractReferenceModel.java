package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonView;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.model.BaseView;
import com.welvavex.common.model.common.AbstractModel;

/**
 * Base class to apply attributes for lookup tables
 */
public class AbstractReferenceModel extends AbstractModel {

	/**
	 * Lookup code stored as a column and included in JSON written with the BaseView view.
	 */
	@Column()
	@JsonView(BaseView.class)
	private String shortCode;

}
