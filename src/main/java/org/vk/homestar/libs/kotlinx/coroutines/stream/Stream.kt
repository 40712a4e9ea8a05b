package org.vk.homestar.libs.kotlinx.coroutines.stream

import java.util.stream.Stream

import org.vk.homestar.libs.kotlinx.coroutines.flow.Flow

/**
 * Wraps this stream as a Flow; its elements must be non-null.
 */
public fun <T: Any> Stream<T>.consumeAsFlow(): Flow<T> = StreamFlow(this)
