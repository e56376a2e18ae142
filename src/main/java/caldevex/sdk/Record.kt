/*
 * One labelled reading; id defaults to a random UUID and timestamp to now.
 */
package caldevex.sdk

import java.util.Date
import java.util.UUID

class Record(

        var id: String = UUID.randomUUID().toString(),
        var label: String,
        var timestamp: Date = Date(),
        var date: Pair<String, String>
)
{

}
