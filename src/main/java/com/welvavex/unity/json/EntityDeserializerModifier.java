/*
 * Hooks into Jackson's deserializer construction and swaps in EntityBeanDeserializer for bean
 * types that extend SimpleJsonObject or AbstractIdentityModel, so those types accept a bare
 * numeric id. It takes effect only once registered, as EntityResolverModule does.
 */
package com.welvavex.unity.json;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.welvavex.common.model.common.AbstractIdentityModel;

public class EntityDeserializerModifier extends BeanDeserializerModifier {
    @Override
    public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
        JsonDeserializer<?> deserializer) {

        // Only BeanDeserializer instances are wrapped, and other deserializers, including custom
        // ones for the same types, are returned unchanged.
        if (deserializer instanceof BeanDeserializer) {
            BeanDeserializer bd = (BeanDeserializer) deserializer;
            if (SimpleJsonObject.class.isAssignableFrom(bd.getBeanClass()) ||
                AbstractIdentityModel.class.isAssignableFrom(bd.getBeanClass())) {

                return new EntityBeanDeserializer(bd);
            }
        }
        return deserializer;
    }
}
