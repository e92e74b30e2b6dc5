/*
 * Mode carried by HeadModel, one of three fixed states.
 */
package eu.lanlevik.monolith

enum class HeadMode { IDLE, DRIVING, AT_STOP }
