package caldevex.sdk

import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Parse the date string stored under a key with SimpleDateFormat.
 *
 * @param key the key of the date value
 *
 * @return the date parsed in the *yyyy-MM-dd'T'HH:mm:ss.SSSZ* format, or null if the value is empty.
 */
@Throws(ParseException::class, JSONException::class)
fun JSONObject.parseIsoDate(key: String): Date? {
    // The key must exist because getString throws JSONException when it is absent. Only an empty
    // value yields null.
    val dateString = getString(key)
    return if (!has(key) || TextUtils.isEmpty(dateString)) {
        null // no date
    } else SimpleDateFormat(AppConstants.DATE_FORMAT_PATTERN).parse(dateString)
}
