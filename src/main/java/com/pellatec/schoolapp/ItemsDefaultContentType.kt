package com.pellatec.schoolapp

/**
 * Returns null for every item, so all items share one content type.
 */
object ItemsDefaultContentType : Function1<Any?, Any?> {
	override operator fun invoke(it: Any?): Any? {
		return null
	}
}
