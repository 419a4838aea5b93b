/*
 * A DSL marker. Inside marked builders, it blocks implicit calls on outer receivers.
 */
package com.welvavex.experimental.framework.widgets

@Retention(AnnotationRetention.RUNTIME)
@DslMarker
annotation class JavaFxDsl
