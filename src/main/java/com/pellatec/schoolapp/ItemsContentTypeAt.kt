package com.pellatec.schoolapp

class ItemsContentTypeAt(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>
) : Function1<Int, Any?> {

  /**
   * Maps a grid index to the content type of that item.
   */
  override operator fun invoke(index: Int): Any? = contentTypeAt(index)

  fun contentTypeAt(index: Int): Any? = contentType(items[index])
}
