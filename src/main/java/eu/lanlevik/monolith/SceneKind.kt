/*
 * Names four scene kinds, each with its lowercase wire string.
 */
package eu.lanlevik.monolith

/**
 * Kind of scene, with the name it has on the wire.
 */
enum class SceneKind(val wire: String) {
    STOP("stop"),
    IDLE("idle"),
    DRIVING("driving"),
    NONE("none"),
}
