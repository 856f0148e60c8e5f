/*
 * Stand-in for Expo's records: a Record is filled from a JavaScript object by its @Field
 * properties.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field

/** Turns a JavaScript argument into the parameter's type; a map becomes a Record. */
@PublishedApi
internal fun <T> convertArgument(value: Any?, type: Class<T>): T {
  if (!Record::class.java.isAssignableFrom(type)) return type.cast(value)
  val record = type.getDeclaredConstructor().newInstance()
  val values = value as? Map<*, *> ?: emptyMap<String, Any?>()
  for (field in type.declaredFields) {
    if (!field.isAnnotationPresent(Field::class.java) || !values.containsKey(field.name)) continue
    val fieldValue = values[field.name]
    field.isAccessible = true
    // JavaScript numbers may arrive as doubles.
    field.set(record, if (fieldValue is Number && field.type == Int::class.javaPrimitiveType) fieldValue.toInt() else fieldValue)
  }
  return record
}
