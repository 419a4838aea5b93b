/*
 * Declares an empty serializable class, which kotlinx.serialization encodes as an empty object.
 */
package com.welvavex.unity.json

import kotlinx.serialization.Serializable

@Serializable
class UnityLinkedData
