package eu.lanlevik.monolith

import java.io.IOException

/**
 * A non-2xx HTTP reply or an `{ok:false}` answer from the tour endpoint. [code] is the
 * HTTP status; [errorCode] is the robot's `code` (or else `error`) field when it
 * answered in JSON.
 */
class TourHttpException(
    val code: Int,
    val errorCode: String?,
    message: String,
) : IOException(message)
