// Stand-in for the host IDE's JSON-schema kinds.
package com.jetbrains.jsonSchema.extension;

public enum SchemaType { embeddedSchema }
