/*
 * Holds two shared Gson instances, created once on first use of the object.
 */
package com.dorvalin.logging.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonHolder{
     @JvmField
     val gson = Gson()
     // Serializes only fields annotated with @Expose
     @JvmField
     val exposedGson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
}
