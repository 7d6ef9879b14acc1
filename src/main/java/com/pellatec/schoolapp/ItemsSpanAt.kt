/*
 * Adapts a per-item span function to the index-based span signature: spanAt fetches items[index]
 * and passes it, with the scope, to span.
 */
package com.pellatec.schoolapp

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsSpanAt(
	private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
	private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
		return spanAt(scope, index)
	}

	/**
	 * index must lie within items, or the lookup throws.
	 */
	fun spanAt(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
		return span(scope, items[index])
	}
}
