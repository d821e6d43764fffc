/*
 * Keeps, for each command class key, a list of creator functions in registration order, so one key
 * can have several constructors that accept different argument lists.
 */
package app.actor.action

import kotlin.reflect.KClass

class CommandFactory {
    private val creators = mutableMapOf<KClass<*>, MutableList<(Array<out Any>) -> Any>>()

    fun register(id: KClass<*>, creatorFunc: (Array<out Any>) -> Any) {
        val constructors = creators.getOrPut(id) { mutableListOf() }
        constructors.add(creatorFunc)
    }

    fun create(id: KClass<*>, vararg args: Any): Command {
        val constructors = creators[id] ?: throw NoSuchElementException("Unregistered type: $id")

        for (constructor in constructors) {
            try {
                // Any Exception or Error from a creator, including a failed cast to Command, is
                // swallowed and the next creator is tried; if none succeeds,
                // NoSuchElementException is thrown.
                val instance = constructor.invoke(args) as Command
                instance.type = id
                return instance
            }
            catch (e: Exception) {}
            catch (e: Error) {}
        }

        throw NoSuchElementException("Unregistered constructor for $id")
    }
}
