/*
 * Lets an entity appear in JSON as a bare number. EntityDeserializerModifier wraps the bean
 * deserializer of SimpleJsonObject and AbstractIdentityModel types in this class. When the parser
 * meets a number, this class builds an instance through the no-argument constructor and sets only
 * its id.
 */
package com.welvavex.unity.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.util.LogUtils;

import java.io.IOException;

/**
 * EntityBeanDeserializer deserializes an entity either through the default bean
 * deserialization or from a non-negative JSON number, which is taken as the entity's ID
 * and set on a new instance of the bean class.
 */
public class EntityBeanDeserializer extends BeanDeserializer {

    public EntityBeanDeserializer(BeanDeserializer beanDeserializer) {
        super(beanDeserializer);
    }

    @Override
    public Object deserializeFromNumber(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Negative numbers fall back to Jackson's default number handling, so -1 is not taken as
        // an id, while 0 and 42 are.
        if (jp.getLongValue() < 0) {
            return super.deserializeFromNumber(jp, ctxt);
        }
        
        long id = jp.getLongValue();
        // SimpleJsonObject is checked first, so a class of both kinds gets its id through the
        // SimpleJsonObject setter.
        if (SimpleJsonObject.class.isAssignableFrom(getBeanClass())) {
            try {
                // Class.newInstance needs an accessible no-argument constructor, and a failure is
                // logged and rethrown unchecked, which ends the parse.
                SimpleJsonObject simpleJsonObject = (SimpleJsonObject)getBeanClass().newInstance();
                simpleJsonObject.setId(id);
                return simpleJsonObject;
            } catch (InstantiationException | IllegalAccessException e) {
                LogUtils.e("Error instantiating instance of class: " + getBeanClass().getName(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
        } else if (AbstractIdentityModel.class.isAssignableFrom(getBeanClass())) {
            try {
                AbstractIdentityModel abstractIdentityModel = (AbstractIdentityModel)getBeanClass().newInstance();
                abstractIdentityModel.setId(id);
                return abstractIdentityModel;
            } catch (InstantiationException | IllegalAccessException e) {
                LogUtils.e("Error instantiating instance of class: " + getBeanClass().getName(), e);
                throw new RuntimeException(e.getMessage(), e);
            }          
        } else {
            // Beans of other classes reach this only when this deserializer is built directly,
            // because EntityDeserializerModifier wraps only the two identity types.
            return super.deserializeFromNumber(jp, ctxt);
        }
    }

}
