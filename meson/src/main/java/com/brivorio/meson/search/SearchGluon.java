/*
 * Connects MesonSearch to a Blackboard as five named built-in functions. init registers the names
 * with this object as handler and loads the search.txt resource beside the class. builtIn then
 * dispatches each call by name, reading its arguments from blackboard locals. Only newSearch
 * returns a value, the new MesonSearch; the others return an empty string.
 */
package com.brivorio.meson.search;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.io.IOException;

public final class SearchGluon
   implements Gluon {
   public void init(
      Blackboard blackboard) throws MesonException {
      blackboard.registerFunctionHandlers(
         new String[]{
         "Search.newSearch",
         "Search.update",
         "Search.show",
         "Search.rerun",
         "Search.setText"}, this);
      try {
         // An IOException from loading is rethrown as a MesonException without its message.
         blackboard.load("Search Gluon", getClass().getResourceAsStream("search.txt"));
      }
      catch (IOException ioe) {
         throw new MesonException("Unable to load search.txt");
      }
   }

   public void reinit(
      Blackboard blackboard) {
   }

   public void destroy(
      Blackboard blackboard) {
   }

   public void restoring(
      Blackboard blackboard) {

   }

   public Object builtIn(
      Blackboard blackboard,
      String callerId)
      throws Exception {
      // Names are compared by reference, so callerId must be the same String instance as the
      // registered literal; identical literals are interned and share one instance. Here the "arg"
      // local is the search name that prefixes all of the new search's blackboard keys.
      if (callerId == "Search.newSearch") {
         String searchName;
         searchName = (String)blackboard.getLocal("arg", String.class);
         
         return new MesonSearch(blackboard, searchName);
      }
      else {
         if (callerId == "Search.update") {
            ((MesonSearch)blackboard.getLocal("arg", MesonSearch.class)).update();
            return "";
         }
         else {
            // Reads the search object and content size from the locals "search", "width" and
            // "height", truncating the sizes to int.
            if (callerId == "Search.show") {
               MesonSearch mesonSearch;
               mesonSearch = (MesonSearch)blackboard.getLocal("search", MesonSearch.class);
               
               Double width;
               width = (Double)blackboard.getLocal("width", Double.class);
               
               Double height;
               height = (Double)blackboard.getLocal("height", Double.class);
               
               mesonSearch.show(
                  width.intValue(),
                  height.intValue());
               return "";
            }
            else {
               if (callerId == "Search.rerun") {
                  ((MesonSearch)blackboard.getLocal("arg", MesonSearch.class)).rerun();
                  return "";
               }
               else {
                  if (callerId == "Search.setText") {
                     ((MesonSearch)blackboard.getLocal("search", MesonSearch.class)).
                        setText((String)blackboard.getLocal("text", String.class));
                     return "";
                  }
               }
            }
         }
      }
      // An unrecognised name falls through to an empty string.
      return "";
   }

}
