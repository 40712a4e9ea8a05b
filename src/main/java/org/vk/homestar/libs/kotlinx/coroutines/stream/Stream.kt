package org.vk.homestar.libs.kotlinx.coroutines.stream

import java.util.stream.Stream
import kotlinx.coroutines.stream.consumeAsFlow as consumeAsKotlinxFlow

import kotlinx.coroutines.flow.Flow

/**
 * Wraps this stream as a Flow; its elements must be non-null.
 */
public fun <T: Any> Stream<T>.consumeAsFlow(): Flow<T> = StreamFlow(this)

// kotlinx-coroutines' own stream flow: it emits the elements in order, closes the stream, and may be collected once.
private fun <T : Any> StreamFlow(stream: Stream<T>): Flow<T> = stream.consumeAsKotlinxFlow()
