package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves a project's dependencies out of its JSON, for copies that get their dependencies
 * separately.
 */
public class SerializationExclusion implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        return "dependencies".equals(field.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
