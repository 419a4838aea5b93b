/*
 * Immutable pair of ids, fixed by the constructor and only read afterwards; both are boxed and
 * unchecked, so either may be null.
 */
package com.welvavex.unity.db.config;

import java.io.Serializable;

/**
 * POJO class embodying one user's access to one module (app).
 */
public class UserModuleData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long userId;
    private final Long moduleId;

    public UserModuleData(Long userId, Long moduleId) {
        this.userId = userId;
        this.moduleId = moduleId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getModuleId() {
        return moduleId;
    }
}
