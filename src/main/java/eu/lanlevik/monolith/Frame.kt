/*
 * Immutable value pairing a scene kind and token with optional stop and item.
 */
package eu.lanlevik.monolith

data class Frame(
    val stop: Stop?,
    val kind: SceneKind,
    val item: PlayItem?,
    val token: Long,
)
