/*
 * Provides one lazily built Gson whose every type adapter is wrapped. Objects implementing
 * JsonHooks get afterRead once deserialized and beforeWrite just before serialization. Classes opt
 * in by implementing the interface; other values pass through unchanged.
 */
package it.fenvivo.generic.utils

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

class GsonWrapper {
    companion object Companion {
        private var gson: Gson? = null
        fun getOrCreateGson(): Gson {
            if (gson == null) {
                gson = GsonBuilder()
                    .registerTypeAdapterFactory(PostProcessingEnabler())
                    .create()
            }
            return gson!!
        }

        interface JsonHooks {
            fun afterRead()
            fun beforeWrite()
        }

        private class HookedTypeAdapter<T>(private val delegate: TypeAdapter<T>) : TypeAdapter<T>() {
            @Throws(IOException::class)
            override fun read(input: JsonReader): T {
                val value: T = delegate.read(input)
                // A JSON null reads as null, which fails the is-check, so no hook runs for it.
                if (value is JsonHooks) {
                    (value as JsonHooks).afterRead()
                }
                return value
            }

            @Throws(IOException::class)
            override fun write(out: JsonWriter, value: T) {
                if (value is JsonHooks) {
                    (value as JsonHooks).beforeWrite()
                }
                delegate.write(out, value)
            }
        }

        // Wraps every adapter so that values implementing JsonHooks get their callbacks
        class PostProcessingEnabler : TypeAdapterFactory {
            override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
                // getDelegateAdapter skips this factory and returns the adapter Gson would
                // otherwise use, so the wrapper does not end up wrapping itself.
                val delegate: TypeAdapter<T> =
                    gson.getDelegateAdapter(this, type)
                return HookedTypeAdapter(delegate)
            }
        }
    }
}
