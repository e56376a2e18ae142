package caldevex.sdk.controllers

import io.realm.annotations.RealmModule
import caldevex.sdk.DetectedActivityRecord
import caldevex.sdk.LocationSample
import caldevex.sdk.StoredMovementEvent
import caldevex.sdk.StoredWaypoint
import caldevex.sdk.Visit
import caldevex.sdk.VisitDetail

/**
 * Realm library module holding the types [LocationSample], [StoredWaypoint], [StoredMovementEvent], [Visit], [DetectedActivityRecord] and [VisitDetail]
 *
 */
@RealmModule(library = true, classes = [(LocationSample::class), (StoredWaypoint::class), (StoredMovementEvent::class), (Visit::class), (DetectedActivityRecord::class), (VisitDetail::class)])
class PIORealmModule
