/*
 * Lists the places the app can navigate to; edit screens carry the id of the project or entry.
 */
package com.renreto.app

sealed interface Screen {
    data object Timer : Screen
    data object Projects : Screen
    data object Statement : Screen
    data class ProjectEdit(val id: Long) : Screen
    data object ProjectNew : Screen
    data class EntryEdit(val id: Long) : Screen
    data object ManualEntry : Screen
    data object SettingsScr : Screen
}
