/*
 * Animates the pager one page ahead, clamped to the last page (0 when empty).
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToNextPage() {
    val nextPage = (currentPage + 1).coerceAtMost((pageCount - 1).coerceAtLeast(0))
    animateScrollToPage(nextPage)
}
