/*
 * Maps a grid index to a content type by calling contentType on items[index].
 */
package com.pellatec.schoolapp

class ItemsContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {

  override fun invoke(index: Int): Any? = contentTypeAt(index)

  fun contentTypeAt(index: Int): Any? = contentType(items[index])
}
