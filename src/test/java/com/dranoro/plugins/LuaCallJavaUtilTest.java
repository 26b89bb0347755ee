/*
 * Checks LuaCallJavaUtil's reflection helpers under Robolectric against the private nested Target
 * class: type-name lookup, methods chosen by type-name signatures, and field reads and writes,
 * including private members.
 */
package com.dranoro.plugins;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaCallJavaUtilTest {
    private static class Target {
        static String shared = "s";
        private int n = 1;

        private Target() {
        }

        String join(String a, int b, Integer c, long d, double e, Double f, float g, Float h) {
            return a + b + c + d + e + f + g + h + n;
        }

        Object mix(short a, byte b, Byte c, char d, Character e, Boolean f, Object g) {
            return "" + a + b + c + d + e + f + g;
        }
    }

    static String[] types(String... names) {
        String[] out = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // A new String is a distinct object from the literal, so the helpers pass only if they
            // compare names by content.
            out[i] = new String(names[i]);
        }
        return out;
    }

    /** Type names built at run time map to their classes; unknown names give null. */
    @Test
    public void typeNames() {
        String[] names = types("string", "String", "object", "Object", "short", "int", "Integer", "long", "double",
                "Double", "float", "Float", "Boolean", "byte", "Byte", "char", "Character", "bool");
        Class<?>[] want = {String.class, String.class, Object.class, Object.class, short.class, int.class, Integer.class,
                long.class, double.class, Double.class, float.class, Float.class, Boolean.class, byte.class, Byte.class,
                char.class, Character.class, null};
        for (int i = 0; i < names.length; i++) {
            // The name is the failure message; lowercase string and object map like String and
            // Object, while bool maps to null.
            assertEquals(names[i], want[i], LuaCallJavaUtil.GetObjectClassByParameterType(names[i]));
        }
        // Mapping the whole array must agree with the single lookups, null included.
        assertArrayEquals(want, LuaCallJavaUtil.GetObjectArray(names));
    }

    /** CallStatic2 and CallMethod2ByInstance find methods by run-time type names; a miss answers null. */
    @Test
    public void callMethods() {
        String cls = Target.class.getName();
        Object[] args = {"a", 2, 3, 4L, 5.0, 6.0, 7f, 8f};
        String[] sig = types("String", "int", "Integer", "long", "double", "Double", "float", "Float");
        // join concatenates a, 2, 3, 4, 5.0, 6.0, 7.0, 8.0 and field n of 1 into
        // a2345.06.07.08.01; the trailing 1 shows CallStatic2 ran it on a Target built through the
        // private constructor.
        assertEquals("a2345.06.07.08.01", LuaCallJavaUtil.CallStatic2(cls, new String("join"), sig, args));
        // No join takes just a String and an int, so the lookup misses and answers null.
        assertNull(LuaCallJavaUtil.CallStatic2(cls, "join", types("string", "int"), new Object[]{"a", 2}));
        // An unknown class name also answers null rather than throwing.
        assertNull(LuaCallJavaUtil.CallStatic2(cls + "X", "join", sig, args));
        Target t = new Target();
        // mix concatenates 1, 2, 3, A, B, true and x into 123ABtruex.
        assertEquals("123ABtruex", LuaCallJavaUtil.CallMethod2ByInstance(t, "mix",
                types("short", "byte", "Byte", "char", "Character", "Boolean", "object"),
                new Object[]{(short) 1, (byte) 2, (byte) 3, 'A', 'B', true, "x"}));
        // bool has no class mapping, and the call answers null.
        assertNull(LuaCallJavaUtil.CallMethod2ByInstance(t, "mix", types("bool"), new Object[]{true}));
    }

    /** Static and instance fields are read and written, private ones included. */
    @Test
    public void fields() {
        String cls = Target.class.getName();
        assertEquals("s", LuaCallJavaUtil.CallGetStaticField(cls, "shared"));
        // Leaves shared as t for the rest of the run; no other test here reads it.
        LuaCallJavaUtil.CallSetStaticField(cls, "shared", "t");
        assertEquals("t", Target.shared);
        assertNull(LuaCallJavaUtil.CallGetStaticField(cls, "none"));
        Target t = new Target();
        assertEquals(1, LuaCallJavaUtil.CallGetFieldByInstance(t, "n"));
        // The instance setter answers the value it stored.
        assertEquals(9, LuaCallJavaUtil.CallSetFieldByInstance(t, "n", 9));
        assertEquals(9, t.n);
    }
}
