@file:JvmName("AgentRuntimeKt")

package ir.pelvidor.android.agent

/**
 * Log tag shared by the runtime and the service.
 */
internal const val TAG = "ppf.agent"
