/*
 * Lets script code reach Java by name through reflection. Type-name strings become Class objects,
 * which are then used to look up and invoke declared methods, or to read and write declared
 * fields, on a class named in full or on an object passed in. The "2" variants take type names and
 * delegate to the Class-array variants. Lookups use getDeclared*, so only members declared on the
 * class itself are found, and setAccessible opens private ones. Checked reflection errors are
 * printed and the call yields null.
 */
package com.dranoro.plugins;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LuaCallJavaUtil {
	public static final String TAG = "LuaCallJavaUtil";

	/**
	 * Maps each name in order; a name GetObjectClassByParameterType doesn't know becomes a null
	 * entry.
	 */
	public static Class[] GetObjectArray(String[] param_str) {
		final Class[] returnClazz = new Class[param_str.length];
		for (int i = 0; i < param_str.length; i++) {
			if (i >= param_str.length)
				break;

			returnClazz[i] = GetObjectClassByParameterType(param_str[i]);
		}

		return returnClazz;
	}

	// 通过字符串得到java中的各种类型，现在仅实现lua常用的类型
	public static Class GetObjectClassByParameterType(String parameterType) {
		Class returnClass = null;
		if ("string".equals(parameterType) || "String".equals(parameterType)) {
			returnClass = String.class;
		} else if ("object".equals(parameterType) || "Object".equals(parameterType)) {
			returnClass = Object.class;
		} else if ("short".equals(parameterType)) {
			returnClass = short.class;
		} else if ("int".equals(parameterType)) {
			returnClass = int.class;
		} else if ("Integer".equals(parameterType)) {
			returnClass = Integer.class;
		} else if ("long".equals(parameterType)) {
			returnClass = long.class;
		} else if ("double".equals(parameterType)) {
			returnClass = double.class;
		} else if ("Double".equals(parameterType)) {
			returnClass = Double.class;
		} else if ("float".equals(parameterType)) {
			returnClass = float.class;
		} else if ("Float".equals(parameterType)) {
			returnClass = Float.class;
		} else if ("Boolean".equals(parameterType)) {
			returnClass = Boolean.class;
		} else if ("byte".equals(parameterType)) {
			returnClass = byte.class;
		} else if ("Byte".equals(parameterType)) {
			returnClass = Byte.class;
		} else if ("char".equals(parameterType)) {
			returnClass = char.class;
		} else if ("Character".equals(parameterType)) {
			returnClass = Character.class;
		}

		return returnClass;
	}
	
	// 直接使用Object做为参数传入更方便，直接把object放入即可,不需要再关注object对应的类型，得到方法后，到时候就直接用这个类型就好了。
	public static Object GetObjectValueByParameterType(String parameterType,Object obect) { 
		Object returnClass = null; 
		if ("string".equals(parameterType) || "String".equals(parameterType)) {
			returnClass = obect;
		} else if ("object".equals(parameterType) || "Object".equals(parameterType)) {
			returnClass = obect;
		} else if ("short".equals(parameterType)) {
			returnClass = obect;
		} else if ("int".equals(parameterType)) {
			returnClass = obect;
		} else if ("long".equals(parameterType)) {
			returnClass = obect;
		} else if ("double".equals(parameterType)) {
			returnClass = obect;
		} else if ("float".equals(parameterType)) {
			returnClass = obect;
		} else if ("bool".equals(parameterType)) {
			returnClass = obect;
		} else if ("byte".equals(parameterType)) {
			returnClass = obect;
		} else if ("char".equals(parameterType)) {
			returnClass = obect;
		}

		return returnClass;
	}

	// 按类型名字符串解析参数类型后调用
	public static Object CallStatic2(String class_full_name,
			String method_name, String[] param_str, Object[] obects) {

		Class[] returnClazz = GetObjectArray(param_str);

		return CallStatic(class_full_name, method_name, returnClazz, obects);
	}

	/**
	 * Creates an instance through the declared no-arg constructor, private ones included, and
	 * invokes the method on it. The class therefore needs such a constructor even when the method
	 * is static. For example, param types {int.class, String.class} with args {5, "x"} find f(int,
	 * String) and unbox 5. Exceptions from the method arrive wrapped in InvocationTargetException
	 * and are only printed, so failure and a null result both return null.
	 */
	public static Object CallStatic(String class_full_name, String method_name,
			Class[] returnClazz, Object[] obects) {
		Log.i(TAG, "CallStatic() class_full_name:" + class_full_name
				+ ",method_name:" + method_name);
		Object returnValue = null;
		try {
			Class<?> myClass = Class.forName(class_full_name);

			Constructor<?> mConstructor = myClass.getDeclaredConstructor();
			mConstructor.setAccessible(true); // 使用反射访问私有构造方法
			Object obj = mConstructor.newInstance();

			Method method = myClass.getDeclaredMethod(method_name,
					returnClazz);

			method.setAccessible(true);
			returnValue = method.invoke(obj, obects);

			Log.i(TAG, "CallStatic() class_full_name:"
					+ class_full_name + ",method_name:" + method_name
					+ ",returnValue:" + returnValue);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		return returnValue;
	}
	
	public static Object CallGetStaticField(String class_full_name,
			String field_name) {
		Log.i(TAG, "CallGetStaticField() class_full_name:" + class_full_name
				+ ",field_name:" + field_name);
		Object fieldValue = null;
		try {
			Class<?> myClass = Class.forName(class_full_name);

			Field field = myClass.getDeclaredField(field_name);
			field.setAccessible(true);
			// The null receiver makes this a static read; for an instance field, Field.get throws
			// NullPointerException.
			fieldValue = field.get(null); // For static field

			Log.i(TAG, "CallGetStaticField() class_full_name:" + class_full_name
					+ ",field_name:" + field_name + ",fieldValue:" + fieldValue);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 

		return fieldValue;
	}
	
	public static void CallSetStaticField(String class_full_name,
			String field_name,Object fieldValue) {
		Log.i(TAG, "CallSetStaticField() class_full_name:" + class_full_name
				+ ",field_name:" + field_name);
		
		try {
			Class<?> myClass = Class.forName(class_full_name);

			Field field = myClass.getDeclaredField(field_name);
			field.setAccessible(true);
			// A primitive field is set by unboxing fieldValue; a static final field makes set
			// throw IllegalAccessException.
			field.set(null, fieldValue); // For static field

			Log.i(TAG, "CallSetStaticField() class_full_name:" + class_full_name
					+ ",field_name:" + field_name + ",fieldValue:" + fieldValue);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 

		
	}
	
	

	public static Object CallMethod2ByInstance(Object classInstance,
			String method_name, String[] param_str, Object[] obects) {

		// Example: types {"String"} with args {"hi"} find m(String) on the object's own class.
		Class[] returnClazz = GetObjectArray(param_str);

		return CallMethodByInstance(classInstance, method_name, returnClazz,
				obects);
	}

	public static Object CallMethodByInstance(Object classInstance,
			String method_name, Class[] returnClazz, Object[] obects) {
		// Uses the runtime class, so a method declared only in a superclass is not found;
		// NoSuchMethodException is printed and null is returned.
		Class c = classInstance.getClass();
		Object returnValue = null;
		Method method;
		try {
			method = c.getDeclaredMethod(method_name,
					returnClazz);
			method.setAccessible(true);
			try {
				// Read only for the log line below.
				Class returnType = method.getReturnType();
				returnValue = method.invoke(classInstance, obects);

				Log.i(TAG, "CallMethodByInstance() classInstance:"
						+ classInstance.getClass().getName() + ",Method_name:"
						+ method_name + ",returnType:" + returnType
						+ ",returnValue:" + returnValue);
			} catch (IllegalAccessException e) {

				e.printStackTrace();
			} catch (InvocationTargetException e) {

				e.printStackTrace();
			}

		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		}

		return returnValue;
	}

	public static Object CallGetFieldByInstance(Object classInstance,
			String field_name) {

		Log.i(TAG, "CallGetFieldByInstance() class_full_name:"
				+ classInstance.getClass().getName() + ",field_name:"
				+ field_name);
		Object fieldValue = null;

		Class c = classInstance.getClass();
		Field field = null;
		
		try {
			field = c.getDeclaredField(field_name);
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		}
		
		field.setAccessible(true);

		// 得到变量的类型，无论是基本类型，还是自定义的类型，还是引用类型都能够代表
		Class typeClass = field.getType();
		
		try {
			// Primitive field values come back boxed, for example int as Integer.
			fieldValue =  field.get(classInstance);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		

		Log.i(TAG, "CallGetFieldByInstance() class_full_name:"
				+ classInstance.getClass().getName() + ",field_name:"
				+ field_name + ",fieldValue:" + fieldValue);

		return fieldValue;
	}
	
	/**
	 * Returns the value passed in, not a value read back from the field.
	 */
	public static Object CallSetFieldByInstance(Object classInstance,
			String field_name,Object fieldValue) {

		Log.i(TAG, "CallSetFieldByInstance() class_full_name:"
				+ classInstance.getClass().getName() + ",field_name:"
				+ field_name + ",fieldValue:" + fieldValue);

		Class c = classInstance.getClass();
		Field field = null;
		
		try {
			field = c.getDeclaredField(field_name);
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		}
		
		field.setAccessible(true);
				
		try {
			// Unboxes for primitive fields; a value of the wrong type makes set throw
			// IllegalArgumentException, which is not caught here.
			field.set(classInstance, fieldValue);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		

		Log.i(TAG, "CallSetFieldByInstance() class_full_name:"
				+ classInstance.getClass().getName() + ",field_name:"
				+ field_name + ",fieldValue:" + fieldValue);

		return fieldValue;
	}

}
