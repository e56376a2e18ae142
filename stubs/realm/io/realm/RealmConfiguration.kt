// In-memory stand-in of the Realm library's members the SDK calls, because no served Realm build
// runs on a JVM. A configuration names the store and the model classes it may hold.
package io.realm

import io.realm.annotations.RealmModule

class RealmConfiguration private constructor(
    val realmFileName: String,
    val compactOnLaunchCallback: CompactOnLaunchCallback?,
    val shouldDeleteRealmIfMigrationNeeded: Boolean,
    /** null when the modules allow every model class. */
    private val modelClasses: Set<Class<*>>?
) {
    internal fun checkInSchema(type: Class<*>) {
        require(modelClasses == null || type in modelClasses) {
            "${type.simpleName} is not part of the schema for this Realm"
        }
    }

    class Builder {
        private var name = "default.realm"
        private var compactCallback: CompactOnLaunchCallback? = null
        private var deleteIfMigrationNeeded = false
        private val modules = mutableListOf<Any>()

        init {
            check(Realm.initialized) { "Call `Realm.init(Context)` before creating a RealmConfiguration" }
        }

        /**
         * Every configuration in this stub reads and writes the one process-wide store, whatever
         * name it is given, unlike Realm, where each file name opens a database of its own.
         */
        fun name(filename: String): Builder = apply {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            name = filename
        }

        fun compactOnLaunch(compactOnLaunch: CompactOnLaunchCallback): Builder = apply { compactCallback = compactOnLaunch }

        fun deleteRealmIfMigrationNeeded(): Builder = apply { deleteIfMigrationNeeded = true }

        fun modules(baseModule: Any, vararg additionalModules: Any): Builder = apply {
            modules.clear()
            for (module in listOf(baseModule) + additionalModules) {
                requireNotNull(module.javaClass.getAnnotation(RealmModule::class.java)) {
                    "${module.javaClass.canonicalName} is not a RealmModule. Add @RealmModule to the class definition."
                }
                modules.add(module)
            }
        }

        fun build(): RealmConfiguration {
            val annotations = modules.map { it.javaClass.getAnnotation(RealmModule::class.java) }
            val classes = if (annotations.isEmpty() || annotations.any { it.allClasses || it.classes.isEmpty() }) {
                null
            } else {
                annotations.flatMap { module -> module.classes.map { it.java } }.toSet()
            }
            return RealmConfiguration(name, compactCallback, deleteIfMigrationNeeded, classes)
        }
    }
}
