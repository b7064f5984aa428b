/*
 * Binds a partition id to the current thread for one request. setPartition takes the request's
 * "partition" parameter, or else the newest ServletUtils property layer's value, and getPartition
 * reads it statically until unsetPartition clears it.
 */
package ag.carnot.report.engine.util;

import ag.carnot.report.servlet.ServletUtils;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServletRequest;

public class PartitionInitializer
{
   private static final ThreadLocal<String> partition = new ThreadLocal<>();

   private final HttpServletRequest request;

   public PartitionInitializer(GenericServlet servlet, HttpServletRequest request)
   {
      this.request = request;
   }

   public void setPartition()
   {
      String id = request.getParameter("partition");
      partition.set(id != null ? id : (String) ServletUtils.getProperty("partition"));
   }

   public void unsetPartition()
   {
      partition.remove();
   }

   public static String getPartition()
   {
      return partition.get();
   }
}
