/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.pellatec.schoolapp

object ItemsDefaultContentType : (Any?) -> Any? {
	override fun invoke(item: Any?): Any? {
		return null
	}
}
