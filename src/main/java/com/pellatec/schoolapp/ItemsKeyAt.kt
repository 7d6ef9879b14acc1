package com.pellatec.schoolapp

class ItemsKeyAt(
	private val key: Function1<Any?, Any?>,
	private val items: List<Any?>
) : Function1<Int, Any?> {
	/**
	 * Maps a grid index to the key of the item at that index.
	 */
	override operator fun invoke(index: Int): Any? {
		return keyAt(index)
	}

	fun keyAt(index: Int): Any? {
		// An index outside the items list throws IndexOutOfBoundsException.
		return key(items[index])
	}
}
