/*
 * Immutable pairing of a name with a map from annotation type to annotation instance.
 * Builder.addProperty keys each annotation by its annotationType, so adding two of the same type
 * keeps the later one. build copies the map into an unmodifiable one, or uses the empty map when
 * nothing was added, so later builder calls never change a built descriptor. getProperty reads
 * values back by annotation class, and equals and hashCode compare both name and map.
 */
package app.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
  private final String name;
  private final Map<Class<?>, Object> properties;

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public static final class Builder {
    private final String name;
    /**
     * Stays null until the first addProperty, so a builder that gets no properties allocates no
     * map.
     */
    private Map<Class<?>, Object> properties = null;

    Builder(String name) {
      this.name = name;
    }

    public <T extends Annotation> Builder addProperty(T property) {
      if (properties == null) {
        properties = new HashMap<>();
      }

      properties.put(property.annotationType(), property);
      return this;
    }

    public FieldDescriptor build() {
      return new FieldDescriptor(name, properties == null
          ? Collections.<Class<?>, Object>emptyMap()
          : Collections.unmodifiableMap(new HashMap<Class<?>, Object>(properties)));
    }
  }

  private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  public static FieldDescriptor of(String name) {
    return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public <T extends Annotation> T getProperty(Class<T> type) {
    // Returns null when no annotation of that type was added; the cast holds because addProperty
    // stores each value under its own annotationType.
    return (T) properties.get(type);
  }

  @Override
  public String toString() {
    return "FieldDescriptor{"
        + "name=" + name + ", properties=" + properties.values()
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor that = (FieldDescriptor) o;
    return name.equals(that.name) && properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + properties.hashCode();
    return result;
  }
}
