/*
 * Super-type token: an anonymous subclass such as {@code new TypeRef<String>() {}} keeps its type
 * argument at run time, so a caller can ask for a value of that type.
 */
package kd.ai.nova.graph.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型类型引用
 */
public abstract class TypeRef<T> {

    private final Type type;

    protected TypeRef() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * The class a value must be an instance of, the raw class for a parameterized type.
     */
    public Class<?> getRawClass() {
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }
}
