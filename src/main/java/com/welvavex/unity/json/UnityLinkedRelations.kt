/*
 * Holds nullable relation keys, relation lists by key and models of type M; each setter assigns
 * its property and returns the receiver for chaining.
 */
package com.welvavex.unity.json

class UnityLinkedRelations<M> {
    var relationKeys: List<String>? = null

    /**
     * The star-projected return type drops M from any chained calls.
     */
    fun setRelationKeys_2(relationKeys: List<String>?): UnityLinkedRelations<*>? {
        this.relationKeys = relationKeys
        return this
    }
    var relations: Map<String, List<String>>? = null

    fun setRelations_2(relations: Map<String, List<String>>?): UnityLinkedRelations<*>? {
        this.relations = relations
        return this
    }
    var models: Map<String, M>? = null

    fun setModels_2(models: Map<String, M>?): UnityLinkedRelations<*>? {
        this.models = models
        return this
    }
}
