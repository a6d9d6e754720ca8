/*
 * Orders SupportItem values ascending by their sort field, and compareValues ranks null first.
 */
package com.fennolio.global_android.stable.support

import kotlin.comparisons.compareValues

class SupportItemComparator<T> : Comparator<SupportItem> {
    override fun compare(a: SupportItem, b: SupportItem): Int = compareValues(a.sort, b.sort)
}
