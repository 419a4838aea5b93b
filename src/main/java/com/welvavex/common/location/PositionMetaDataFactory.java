/*
 * Process-wide registry for one factory that creates position metadata objects and also reads them
 * from JSON. setInstance must run before fromJson, because it builds one sample object to learn
 * the concrete class that JSON is later read into.
 */
package com.welvavex.common.location;

import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;

public abstract class PositionMetaDataFactory {

    private static PositionMetaDataFactory instance;
    /**
     * Concrete metadata class captured by setInstance; it stays null until then.
     */
    private static Class<? extends BasePositionMetaData> clazz;

    public PositionMetaDataFactory() {
    }

    public static void setInstance(PositionMetaDataFactory instance) {
        PositionMetaDataFactory.instance = instance;
        // Remember the concrete type so fromJson can deserialize into it
        clazz = instance.createPositionMetaData().getClass();
    }

    public static PositionMetaDataFactory getInstance() {
        return instance;
    }

    public abstract BasePositionMetaData createPositionMetaData();

    /**
     * Uses the shared mapper and the class captured at registration, so the result has the
     * registered factory's concrete type.
     */
    public BasePositionMetaData fromJson(String json) throws IOException {
        return JsonUtils.getSharedObjectMapper().readValue(json, clazz);
    }
}
