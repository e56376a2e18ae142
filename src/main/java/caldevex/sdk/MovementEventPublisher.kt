package caldevex.sdk

import com.jakewharton.rx.ReplayingShare
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.ReplaySubject

/**
 * Movement event publishers.
 * Holds movement event and latest event details.
 *
 */
class MovementEventPublisher {

    /**
     * Observe last occurrence of movement event based on [BehaviorSubject] which returns Observable of [MovementEvent]
     */
    fun observeLastEvent(): Observable<MovementEvent> {
        // Feeds the subject from the defaulted stream, once, so it holds unknown until an event is
        // published.
        if (!lastEventSubject.hasValue()) observeEventsWithDefault().subscribe(lastEventSubject)

        return lastEventSubject
    }

    /**
     * Publish latest movement activities based on [ReplaySubject] and store in cache
     */
    fun publish(movementEvent: MovementEvent) {
        eventSubject.onNext(movementEvent)
    }

    /**
     * Observe last movement activities which is stored in cache
     */
    val events: Observable<MovementEvent>
        get() = eventSubject.compose(ReplayingShare.instance())

    /**
     * Get default latest movement activities.
     */
    fun observeEventsWithDefault() = events.startWith(MovementEvent(eventType =  EventType.unknown)).compose(ReplayingShare.instance())

    companion object {

        // Held in the companion, so every publisher instance shares one stream. Replay size 1
        // gives late subscribers only the most recent event.
        private val eventSubject = ReplaySubject.createWithSize<MovementEvent>(1)

        private val lastEventSubject = BehaviorSubject.create<MovementEvent>()

    }

}
