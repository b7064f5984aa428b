/*
 * Holds a per-thread stack of property maps. Each push adds a layer that merges defaults with
 * properties, and getProperty searches from the newest layer down. Each push needs a matching pop
 * on the same thread.
 */
package ag.carnot.report.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.GenericServlet;

public class ServletUtils
{
   private static final ThreadLocal<LinkedList<Map>> layers = ThreadLocal.withInitial(LinkedList::new);

   public static void initParameters(Map properties, GenericServlet servlet)
   {
      for (Enumeration names = servlet.getInitParameterNames(); names.hasMoreElements();)
      {
         String name = (String) names.nextElement();
         // Existing entries win, so init parameters only fill names the caller left out.
         if ( !properties.containsKey(name))
         {
            properties.put(name, servlet.getInitParameter(name));
         }
      }
   }

   public static void pushToNewPropertyLayer(Map properties, Map defaults)
   {
      // Properties overwrite defaults, so pushing {partition=top} over defaults
      // {partition=default} yields top; the layer is a new map, so later changes to the arguments
      // do not reach it.
      Map layer = defaults == null ? new HashMap() : new HashMap(defaults);
      layer.putAll(properties);
      layers.get().push(layer);
   }

   public static void popPropertyLayer()
   {
      layers.get().pop();
   }

   public static Object getProperty(String name)
   {
      // LinkedList.push adds at the head, so iteration goes newest first; a key mapped to null in
      // a newer layer still ends the search with null.
      for (Map layer : layers.get())
      {
         if (layer.containsKey(name))
         {
            return layer.get(name);
         }
      }
      return null;
   }
}
