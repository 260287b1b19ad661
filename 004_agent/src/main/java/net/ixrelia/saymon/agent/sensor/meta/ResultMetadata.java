/*
 * Builds a nested map that describes a result class's fields by reflection, keyed by field name.
 * Fields whose type lives under net.ixrelia. recurse into another ResultMetadata. Other fields
 * marked with Type or ChangeRate become a ResultFieldMetadata built from those annotations. Fields
 * that match neither rule are left out.
 */
package net.ixrelia.saymon.agent.sensor.meta;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class ResultMetadata extends HashMap<String, Object> {

    private static boolean isProjectClassField(Field field) {
        return ClassUtils.getPackageName(field.getType()).startsWith("net.ixrelia.")
                && !field.isEnumConstant();
    }

    private static final ReflectionUtils.FieldFilter META_ANNOTATION_FILTER = new ReflectionUtils.FieldFilter() {
        @Override
        public boolean matches(Field field) {
            return field.getAnnotation(Type.class) != null ||
                    field.getAnnotation(ChangeRate.class) != null ||
                    isProjectClassField(field);
        }
    };

    public static ResultMetadata fromClass(Class<?> resultClass) {
        ResultMetadata ret = new ResultMetadata();

        // Spring's doWithFields also visits superclass fields and static fields, each passed
        // through META_ANNOTATION_FILTER. Example: LocalPortSensorReading yields only processId,
        // while success and listenAddress carry no annotation and are skipped.
        ReflectionUtils.doWithFields(resultClass, field -> {
            if (isProjectClassField(field)) {
                ret.put(field.getName(), fromClass(field.getType()));
            } else {
                ResultFieldMetadata.Builder fieldMetaBuilder = ResultFieldMetadata.builder();

                Type type = field.getAnnotation(Type.class);
                if (type != null) {
                    fieldMetaBuilder.setType(type.value());
                }

                ChangeRate changeRate = field.getAnnotation(ChangeRate.class);
                if (changeRate != null) {
                    fieldMetaBuilder.setChangeRate(changeRate.value());
                }

                ret.put(field.getName(), fieldMetaBuilder.build());
            }
        }, META_ANNOTATION_FILTER);

        return ret;
    }
}
