/*
 * Pairs chnlId with measId; as a data class, it is compared by value.
 */
package com.welvavex.unity.ws.telog

data class Assignment(val chnlId: Int, val measId: Int)
