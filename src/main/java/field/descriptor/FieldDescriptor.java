/*
 * Holds an immutable field name plus annotations keyed by their annotation type, built through a
 * Builder or, with no annotations, through of. The Builder collects annotations in a mutable map,
 * and build copies it into an unmodifiable one, so descriptors already built never change and one
 * builder can build several. Equality and hash both use the name and the whole annotation map.
 */
package field.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

    private final String name;
    private final Map properties;

    private FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return name;
    }

    /**
     * Looks up by annotation class and returns null when no annotation of that type was added.
     */
    public Annotation getAnnotation(Class type) {
        return (Annotation) properties.get(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDescriptor)) {
            return false;
        }

        final FieldDescriptor other = (FieldDescriptor) o;

        return name.equals(other.name)
                && properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        // The name must be non-null here and in equals, since both call methods on it.
        return 31 * name.hashCode() + properties.hashCode();
    }

    @Override
    public String toString() {
        return "FieldDescriptor{"
                + "name=" + name
                + ", properties=" + properties.values()
                + '}';
    }

    public static final class Builder {

        private final String name;
        private Map annotations = null;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            final Map properties = (annotations == null)
                    ? Collections.emptyMap()
                    : Collections.unmodifiableMap(
                            new HashMap(annotations)
                    );

            return new FieldDescriptor(name, properties);
        }

        public Builder addAnnotation(Annotation annotation) {
            if (annotations == null) {
                annotations = new HashMap();
            }
            // Keyed by annotation type, so adding a second annotation of the same type replaces
            // the first.
            annotations.put(annotation.annotationType(), annotation);

            return this;
        }
    }
}
