package kr.gartelin.kepi.util

/** One workspace as PrefManager keeps it in the recent list ("id|name"). */
data class WorkspaceEntry(val id: String, val name: String)
