package caldevex.sdk

import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Details of a visit; it has no fields yet, and nothing reads it.
 */
@RealmClass
open class VisitDetail : RealmObject()
