// In-memory stand-in of the Realm library's members the SDK calls, because no served Realm build
// runs on a JVM. These are the model annotations; they are kept at run time so the stand-in's
// store can read them by reflection.
package io.realm.annotations

import kotlin.reflect.KClass

/** The field whose value identifies a row: copyToRealmOrUpdate replaces the row with that value. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** Marks a field as indexed; the in-memory store keeps no index, so it changes nothing. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Index

/** A field that is not stored. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore

/** Back-links from the objects whose field [value] points at this one; not stored. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmClass

/** Names the model classes a configuration may hold; no classes (or allClasses) means all of them. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmModule(
    val library: Boolean = false,
    val allClasses: Boolean = false,
    val classes: Array<KClass<*>> = []
)
