/*
 * A property delegate that reads and writes a ParseObject field named after the Kotlin property.
 */
package com.belretra

import com.parse.ParseObject
import java.io.Serializable
import kotlin.reflect.KProperty

class ParseAttributeDelegate<T>: Serializable {
	operator fun getValue(parseObj: ParseObject, propertyMetadata: KProperty<*>): T {
		return parseObj.get(propertyMetadata.name) as T
	}
	
	operator fun setValue(parseObj: ParseObject, propertyMetadata: KProperty<*>, value: T) {
		// Assigning null is ignored, so the stored field keeps its earlier value.
		if (null != value) {
			parseObj.put(propertyMetadata.name, value)
		}
	}
}
