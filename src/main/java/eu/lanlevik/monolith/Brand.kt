package eu.lanlevik.monolith

/**
 * Branding: a name with an optional logo and color.
 */
data class Brand(val name: String, val logo: String?, val color: String?)
