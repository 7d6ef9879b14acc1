/*
 * Maps a grid index to an item key by calling key on items[index].
 */
package com.pellatec.schoolapp

class ItemsKeyAt(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return keyAt(index)
	}

	fun keyAt(index: Int): Any? {
		return key(items[index])
	}
}
