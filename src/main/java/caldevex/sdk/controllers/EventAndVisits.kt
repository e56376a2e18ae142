package caldevex.sdk.controllers

import caldevex.sdk.MovementEvent
import caldevex.sdk.StoredVisit

/**
 * Tuple class *EventAndVisits* CONTAINS:
 *
 * @param visits the visits
 * @param event the movement event
 */
data internal class EventAndVisits(
        val visits: Array<StoredVisit>,
        val event: MovementEvent)
