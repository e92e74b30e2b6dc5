package eu.lanlevik.monolith

/**
 * Ошибка разбора манифеста.
 */
class ManifestException(message: String) : Exception(message)
