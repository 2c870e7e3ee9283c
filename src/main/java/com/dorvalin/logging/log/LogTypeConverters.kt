/*
 * The type converter that SDKDatabase declares and that the session DAO requires. The session
 * adapters and DAO fetch it from the database before they write or read the metadata column,
 * which holds the metadata map as Gson JSON.
 */
package com.dorvalin.logging.log

import androidx.room.ProvidedTypeConverter

@ProvidedTypeConverter
class LogTypeConverters
