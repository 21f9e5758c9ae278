/*
 * Declares the lookups a serializers module must supply. Implementations register their
 * serializers into a collector, resolve polymorphic deserializers by serialized class name and
 * serializers by value, and resolve contextual serializers for a class with optional type-argument
 * serializers.
 */
package app.serialization.module

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlin.reflect.KClass
import kotlinx.serialization.modules.SerializersModuleCollector as ModuleCollector

internal sealed class SerializersModuleBuilder {

    abstract fun register(collector: ModuleCollector)

    abstract fun <Base : Any> getPolymorphic(
        baseClass: KClass<Base>,
        serializedClassName: String?
    ): DeserializationStrategy<out Base>?

    abstract fun <Base : Any, Sub : Base> getPolymorphic(
        baseClass: KClass<Base>,
        value: Sub
    ): SerializationStrategy<Sub>?

    abstract fun <T : Any> getContextual(
        kClass: KClass<T>,
        typeArgumentsSerializers: List<KSerializer<*>> = emptyList()
    ): KSerializer<T>?
}
