/*
 * Serves the Scene.* built-in functions on the blackboard. `init` registers the function names and
 * loads the companion script `scene.txt`, and `builtIn` picks a handler by comparing the name by
 * identity against the same literals. Arguments are read from blackboard locals; scenes come
 * either directly as a local MesonScene or through the global `<id>.javaScene`. Results are
 * returned, or written back into locals in the case of `Scene.pick`. `restoring` and `destroy`
 * dispose the MesonScene of every Scene instance.
 */
package com.brivorio.meson.scene;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.io.IOException;

/**
 * This built-in gluon handles scene functions.
 *
 * The other class, MesonScene, is the native Java Scene manager. The MesonScene
 * of the scene with the given name `name` can be found in the global:
 *
 * `name`.javaScene
 *
 */
public final class SceneGluon implements Gluon {
   /**
    * Set by init; builtIn uses its own blackboard parameter instead.
    */
   private Blackboard blackboard;

   public void init(Blackboard blackboard) throws MesonException {
      this.blackboard = blackboard;
      // These names must stay identical to the literals tested in builtIn, since names not tested
      // there fall through to return "".
      blackboard.registerFunctionHandlers(new String [] {
         "Scene.newScene", "Scene.render", "Scene.setMaterialTexture", "Scene.setObjectWriteZAlpha",
         "Scene.measure", "Scene.pick", "Scene.copy", "Scene.append", "Scene.newRuntime", "Scene.initRuntime"
      }, this);
      try {
         // The script is read as a resource next to this class, and an IOException becomes a
         // MesonException.
         blackboard.load("Scene Gluon", getClass().getResourceAsStream("scene.txt"));
      } catch (IOException ex) {
         throw new MesonException("Unable to load scene.txt");
      }
   }

   
   public void restoring(Blackboard blackboard) {
      // A null list means there are no Scene instances and nothing to dispose.
      FastVector names = blackboard.getInstances("Scene");
      if (names == null) return;
      for (int i = 0; i < names.size(); i++) {
         String name = (String) names.get(i);
         MesonScene scene = (MesonScene) blackboard.getGlobal(name + ".javaScene", MesonScene.class);
         scene.dispose();
      }
   }

   public void reinit(Blackboard blackboard) {
   }

   public void destroy(Blackboard blackboard) {
      // Destroying disposes the same scenes as restoring does.
      restoring(blackboard);
   }

   /**
    * Handles built in Scene functions.
    */
   public Object builtIn(Blackboard blackboard, String name) throws MesonException {
      // Java interns literals, so this identity test only matches a name that is the interned
      // literal; an equal but distinct string reaches the final return "".
      if (name == "Scene.newScene") {
         String scene = (String) blackboard.getLocal("arg", String.class);
         // The new MesonScene object itself is returned to the script.
         return new MesonScene(blackboard, scene);
      }
      else if (name == "Scene.render") {
         MesonScene scene = (MesonScene) blackboard.getLocal("arg", MesonScene.class);
         scene.update();
         return "";
      }
      else if (name == "Scene.setMaterialTexture") {
         String sceneId = (String) blackboard.getLocal("scene", String.class);
         MesonScene scene = (MesonScene) blackboard.getGlobal(sceneId + ".javaScene", MesonScene.class);
         // No explicit return, so the call yields "" from the end of the method.
         scene.setRaster((String) blackboard.getLocal("material", String.class), (String) blackboard.getLocal("texture", String.class));
      }
      else if (name == "Scene.setObjectWriteZAlpha") {
         String sceneId = (String) blackboard.getLocal("scene", String.class);
         MesonScene scene = (MesonScene) blackboard.getGlobal(sceneId + ".javaScene", MesonScene.class);
         // Depth writing is enabled only when the "write" local is the identical interned "true"
         // string.
         scene.setObjectDepthWriting((String) blackboard.getLocal("object", String.class), "true" == blackboard.getLocal("write", String.class));
      }
      else if (name == "Scene.measure") {
         String sceneId = (String) blackboard.getLocal("scene", String.class);
         MesonScene scene = (MesonScene) blackboard.getGlobal(sceneId + ".javaScene", MesonScene.class);
         // Coordinates arrive as Doubles and are truncated toward zero, for example 12.9 becomes
         // 12.
         int x0 = ((Double) blackboard.getLocal("x0", Double.class)).intValue();
         int y0 = ((Double) blackboard.getLocal("y0", Double.class)).intValue();
         int x1 = ((Double) blackboard.getLocal("x1", Double.class)).intValue();
         int y1 = ((Double) blackboard.getLocal("y1", Double.class)).intValue();
         return new Double(scene.pickDistance(x0, y0, x1, y1));
      }
      else if (name == "Scene.pick") {
         String sceneId = (String) blackboard.getLocal("scene", String.class);
         MesonScene scene = (MesonScene) blackboard.getGlobal(sceneId + ".javaScene", MesonScene.class);
         int x = ((Double) blackboard.getLocal("x", Double.class)).intValue();
         int y = ((Double) blackboard.getLocal("y", Double.class)).intValue();
         
         // The object is looked up only when a material was hit at that point.
         MaterialRuntime material = scene.pickMaterial(x, y);
         if (material != null) {
            blackboard.setLocal("material", material.name);
            // pickObject fills both arrays: the first is written to x/y/z, the second to lx/ly/lz.
            float[] aXyz = new float[3];
            float[] aObj = new float[3];
            ObjectRuntime object = scene.pickObject(x, y, aXyz, aObj);
            if (object != null) {
               blackboard.setLocal("object", object.name);
               blackboard.setLocal("x", new Double(aXyz[0]));
               blackboard.setLocal("y", new Double(aXyz[1]));
               blackboard.setLocal("z", new Double(aXyz[2]));
               blackboard.setLocal("lx", new Double(aObj[0]));
               blackboard.setLocal("ly", new Double(aObj[1]));
               blackboard.setLocal("lz", new Double(aObj[2]));
               // "true" is returned only when both a material and an object were hit.
               return "true";
            }
         }
         else blackboard.setLocal("material", "");
         blackboard.setLocal("object", "");
         return "false";
      }
      else if (name == "Scene.copy") {
         // Here the scene is passed directly as a local rather than looked up by id.
         MesonScene scene = (MesonScene) blackboard.getLocal("scene", MesonScene.class);
         String idInScene = (String) blackboard.getLocal("id", String.class);
         ObjectRuntime copy = (ObjectRuntime) blackboard.getLocal("copy", ObjectRuntime.class);
         scene.setObject(idInScene, copy);
      }
      else if (name == "Scene.append") {
         MesonScene scene = (MesonScene) blackboard.getLocal("scene", MesonScene.class);
         String item = (String) blackboard.getLocal("item", String.class);
         // The item's name prefix selects the kind; the value returned by addObject or addMaterial
         // is returned as a Double, and any other prefix throws.
         if (item.indexOf("ObjectRT") == 0) return new Double(scene.runtime.addObject((ObjectRuntime) blackboard.getGlobal(item + ".javaObject", ObjectRuntime.class)));
         else if (item.indexOf("MaterialRT") == 0) return new Double(scene.runtime.addMaterial((MaterialRuntime) blackboard.getGlobal(item + ".javaObject", MaterialRuntime.class)));
         else throw new MesonException("Unable to append this kind of object " + item);
      }
      // The runtime model of a scene, built by the script (RuntimeFactory)
      else if (name == "Scene.newRuntime") {
         // The runtime is built from the "arg" string by RuntimeFactory and returned to the
         // script.
         return RuntimeFactory.create((String) blackboard.getLocal("arg", String.class));
      }
      else if (name == "Scene.initRuntime") {
         RuntimeFactory.init(blackboard, (String) blackboard.getLocal("object", String.class),
            (String) blackboard.getLocal("init", String.class), (FastVector) blackboard.getLocal("args", FastVector.class));
      }
      // Handlers without their own return, and unmatched names, yield "".
      return "";
   }
}
