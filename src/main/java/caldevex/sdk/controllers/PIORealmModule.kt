package caldevex.sdk.controllers

import io.realm.annotations.RealmModule
import caldevex.sdk.DetectedActivityRecord
import caldevex.sdk.LocationSample
import caldevex.sdk.StoredMovementEvent
import caldevex.sdk.StoredWaypoint
import caldevex.sdk.Visit

/**
 * Realm library module holding the types [LocationSample], [StoredWaypoint], [StoredMovementEvent], [Visit], and [DetectedActivityRecord]
 *
 */
@RealmModule(library = true, classes = [(LocationSample::class), (StoredWaypoint::class), (StoredMovementEvent::class), (Visit::class), (DetectedActivityRecord::class), (VisitDetail::class)])
class PIORealmModule
