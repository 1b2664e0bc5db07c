/*
 * Keeps a process-wide registry of named handles. create stores a new handle under its name and
 * replaces any earlier one, getInstance looks a handle up or throws IllegalStateException, and
 * delete removes it.
 */
package apps

class AppHandle private constructor(val name: String) {
    fun delete() = synchronized(instances) {
        // remove(name, this) succeeds only while this exact handle is still stored. A second
        // delete throws IllegalStateException, and so does a delete on a handle that a later
        // create of the same name has replaced.
        check(instances.remove(name, this)) { "App $name is already deleted" }
    }

    companion object {
        private val instances = HashMap<String, AppHandle>()

        fun create(name: String) = synchronized(instances) {
            AppHandle(name).also { instances[name] = it }
        }

        fun getInstance(name: String) = synchronized(instances) { instances[name] } ?: throw IllegalStateException("No app named $name")
    }
}
