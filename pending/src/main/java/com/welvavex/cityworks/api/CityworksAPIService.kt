package com.welvavex.cityworks.api

// Kotlin Helpers
fun <T> List<T>.json( quotes:Boolean = false ) : String {
    // With quotes, listOf(1, 2) gives ["1","2"]; without quotes it gives [1,2].
    if ( quotes )
        return this.joinToString(",", prefix = "[", postfix = "]", transform = {"\"$it\""})
    return this.joinToString(",", prefix = "[", postfix = "]")
}
