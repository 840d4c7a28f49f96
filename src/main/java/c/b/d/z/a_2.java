package c.b.d.z;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 捕获泛型类型参数，以便在运行时获取实际的泛型类型。
 * <p>
 * 虚拟机在编译时会擦除泛型类型信息，通过继承本类并给出类型参数，可以在运行时读取该类型参数。
 *
 * <pre><code> new a_2&lt;List&lt;String&gt;&gt;() {}</code></pre>
 */
public class a_2<T> {

    public final Class<? super T> a;
    public final Type b;
    public final int c_4;

    /**
     * 从子类声明的父类类型参数中读取类型
     */
    @SuppressWarnings("unchecked")
    public a_2() {
        // Only a subclass that names T, such as an anonymous one, has a parameterized generic
        // superclass; a raw subclass yields a plain Class and is rejected.
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof Class) { // 子类未给出类型参数
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        this.b = com.google.gson.internal.$Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        this.a = (Class<? super T>) com.google.gson.internal.$Gson$Types.getRawType(this.b);
        // The hash is computed once here and hashCode always returns this stored value.
        this.c_4 = this.b.hashCode();
    }

    public a_2(Type type) {
        // A null type is rejected before any field is assigned.
        if (type == null) {
            throw new NullPointerException();
        }
        this.b = com.google.gson.internal.$Gson$Types.canonicalize(type);
        this.a = (Class<? super T>) com.google.gson.internal.$Gson$Types.getRawType(this.b);
        this.c_4 = this.b.hashCode();
    }

    public final boolean equals(Object obj) {
        return obj instanceof a_2
                && com.google.gson.internal.$Gson$Types.equals(b, ((a_2) obj).b);
    }

    public final int hashCode() {
        return c_4;
    }

    public final String toString() {
        return com.google.gson.internal.$Gson$Types.typeToString(b);
    }
}
