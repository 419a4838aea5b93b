/*
 * Jackson module that, once registered on a mapper, adds EntityDeserializerModifier so that
 * identity entities can be read from numeric ids.
 */
package com.welvavex.unity.json;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class EntityResolverModule extends SimpleModule {

    protected BeanDeserializerModifier modifier;

    public EntityResolverModule(String name, Version version) {
        super(name, version);
        this.modifier = new EntityDeserializerModifier();
    }

    @Override
    public void setupModule(Module.SetupContext context) {
        super.setupModule(context);
        // The modifier is a protected field, so a subclass may replace it or set it to null, in
        // which case no modifier is registered.
        if (this.modifier != null) {
            context.addBeanDeserializerModifier(this.modifier);
        }
    }
}
