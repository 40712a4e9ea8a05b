package org.vk.homestar.libs.kotlinx.coroutines.flow

typealias Flow<T> = kotlinx.coroutines.flow.Flow<T>
