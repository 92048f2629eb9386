package com.renreto.app.ui

import com.renreto.app.export.StatementGroup

// List item key: one entry per project and currency pair.
internal object ProjectCurrencyKey : (StatementGroup) -> String {
    /**
     * Concatenates the project name and currency, giving one key string per pair.
     */
    override fun invoke(g: StatementGroup) = g.projectName + g.currency
}
