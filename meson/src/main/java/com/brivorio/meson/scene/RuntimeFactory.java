package com.brivorio.meson.scene;

import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The Java half of the script's runtime classes (scene.txt): an instance of SceneRT, ObjectRT,
 * MaterialRT, LightRT, ScriptRT, SequenceRT or ViewRT gets a new runtime object of that kind as
 * its .javaObject (Scene.newRuntime), and Scene.initRuntime hands one of the object's own methods
 * (its init... methods) its arguments, or sets one of its public fields: a list becomes an array,
 * an instance name the instance's .javaObject, "" null, a number a float or int, "true" true.
 */
final class RuntimeFactory {

   private static final String[] CLASSES = {"SceneRT", "ObjectRT", "MaterialRT", "LightRT", "ScriptRT", "SequenceRT", "ViewRT"};
   private static final Class<?>[] KINDS = {SceneRuntime.class, ObjectRuntime.class, MaterialRuntime.class, LightRuntime.class,
      ScriptRuntime.class, SequenceRuntime.class, ViewRuntime.class};

   /** A new runtime object for an instance of one of the classes above. */
   static Object create(String instance) throws MesonException {
      String className = instance.substring(0, Math.max(0, instance.indexOf('.')));
      for (int i = 0; i < CLASSES.length; i++) {
         try {
            if (CLASSES[i].equals(className)) return KINDS[i].getDeclaredConstructor().newInstance();
         } catch (ReflectiveOperationException e) {
            throw new MesonException(instance + ": " + e, e);
         }
      }
      throw new MesonException("No runtime object for " + instance);
   }

   /** Calls the method init of the instance's runtime object with args, or sets its field init to args[0]. */
   static void init(Blackboard blackboard, String instance, String init, FastVector args) throws MesonException {
      Object target = blackboard.getGlobal(instance + ".javaObject", null);
      Method[] methods = target.getClass().getMethods();
      for (int i = 0; i < methods.length; i++) {
         Class<?>[] types = methods[i].getParameterTypes();
         if (methods[i].getName().equals(init) && types.length == args.size()) {
            Object[] values = new Object[types.length];
            for (int j = 0; j < types.length; j++) values[j] = convert(blackboard, args.get(j), types[j]);
            try {
               methods[i].invoke(target, values);
            } catch (InvocationTargetException e) {
               throw new MesonException(instance + "." + init + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
               throw new MesonException(instance + "." + init + ": " + e, e);
            }
            return;
         }
      }
      try {
         Field field = target.getClass().getField(init);
         if (args.size() == 1) {
            field.set(target, convert(blackboard, args.get(0), field.getType()));
            return;
         }
      } catch (ReflectiveOperationException e) {
      }
      throw new MesonException(instance + " has no " + init + " of " + args.size() + " arguments");
   }

   private static Object convert(Blackboard blackboard, Object value, Class<?> type) throws MesonException {
      if (type == float.class) return new Float(number(value));
      if (type == int.class) return new Integer((int)number(value));
      if (type == boolean.class) return Boolean.valueOf(value == "true");
      if (value == "") return null;
      if (type == String.class) {
         double d = number(value);
         return value instanceof Double && d == Math.rint(d) ? Long.toString((long)d) : value.toString();
      }
      if (type.isArray()) {
         if (!(value instanceof FastVector)) throw new MesonException(value + " is no list");
         FastVector list = (FastVector)value;
         Object array = Array.newInstance(type.getComponentType(), list.size());
         for (int i = 0; i < list.size(); i++) Array.set(array, i, convert(blackboard, list.get(i), type.getComponentType()));
         return array;
      }
      Object object = blackboard.getGlobal(value + ".javaObject", null);
      if (object == "" || !type.isInstance(object)) throw new MesonException(value + " is no " + type.getSimpleName());
      return object;
   }

   private static double number(Object value) {
      return value instanceof Number ? ((Number)value).doubleValue() : 0;
   }
}
