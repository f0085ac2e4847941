package app.sytania.mobile

import org.json.JSONObject

/** A backend error: its message, the HTTP status when there was one, and whether a retry may help. */
class ApiException(
    message: String,
    val statusCode: Int? = null,
    val retryable: Boolean = false,
) : Exception(message)

/** The number at key, or null when it is missing, JSON null or not a number. */
fun JSONObject.optNullableDouble(key: String): Double? =
    if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }
