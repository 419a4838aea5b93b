/*
 * Adds a replaceable payload to the inherited success flag and error code.
 */
package com.welvavex.tmmv2

class DataResult<T : Any>(data: T) : BaseResult() {
    var data = data
}
