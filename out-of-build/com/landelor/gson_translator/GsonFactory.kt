/*
 * Builds a Gson whose built-in reflective type adapter factory is swapped for this package's own
 * ReflectiveTypeAdapterFactory. It can carry over the settings of an optional source Gson. The
 * swap reads Gson's private factories list by reflection, replaces the first built-in reflective
 * factory in a copy of that list, and writes the copy back.
 */
package com.landelor.gson_translator

import com.google.gson.Gson
import com.google.gson.TypeAdapterFactory
import com.google.gson.internal.ConstructorConstructor

object GsonFactory {

    fun getGson(origin: Gson? = null): Gson {
        try {
            // newBuilder().create() makes a separate instance, so the reflective swap below never
            // alters the caller's origin.
            val gson = if (origin != null) {
                origin.newBuilder().create()
            } else {
                Gson()
            }
            //1.生成 ReflectiveTypeAdapterFactory
            val constructorConstructors = ConstructorConstructor(emptyMap(), true, listOf())
            val reflectiveTypeAdapterFactory = ReflectiveTypeAdapterFactory(
                constructorConstructors,
                gson.fieldNamingStrategy(),
                gson.excluder(),
                JsonAdapterAnnotationTypeAdapterFactory(
                    constructorConstructors
                ),
                listOf()
            )

            //2.替换 ReflectiveTypeAdapterFactory
            val factoryField = Gson::class.java.getDeclaredField("factories")
            factoryField.isAccessible = true
            val factories = factoryField.get(gson) as List<TypeAdapterFactory>
            val newFactories = mutableListOf<TypeAdapterFactory>()
            newFactories.addAll(factories)
            // Only the first match is replaced; if none is found the copied list is written back
            // unchanged.
            val iterator = newFactories.listIterator()
            while (iterator.hasNext()) {
                val factory = iterator.next()
                if (factory is com.google.gson.internal.bind.ReflectiveTypeAdapterFactory) {
                    iterator.set(reflectiveTypeAdapterFactory)
                    break
                }
            }
            factoryField.set(gson, newFactories)
            return gson
        } catch (e: Exception) {
            e.printStackTrace()
            return  Gson()
        }

    }

}
