/*
 * Forwards each settled page index from a collected flow to the view model's onPageSettled.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.VoiceFeedViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class PageSettledCollector(
    private val viewModel: VoiceFeedViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(settledPage: Int) {
        viewModel.onPageSettled(settledPage)
    }
}
