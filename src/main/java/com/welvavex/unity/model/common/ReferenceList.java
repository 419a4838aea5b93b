package com.welvavex.unity.model.common;

import java.io.Serializable;
import java.util.List;

/**
 * The ids of the items a work order refers to in one service, such as the asset object ids of a
 * feature layer.
 */
public class ReferenceList implements Serializable {

    private static final long serialVersionUID = -1L;

    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
