/*
 * Wraps a servlet request so that code which receives only the request can reach its
 * PartitionInitializer. Every other call goes to the wrapped request through
 * HttpServletRequestWrapper.
 */
package ag.carnot.report.servlet;

import ag.carnot.report.engine.util.PartitionInitializer;
import ag.carnot.report.engine.util.PartitionInitializerProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestDecorator extends HttpServletRequestWrapper implements PartitionInitializerProvider
{
   private final PartitionInitializer initializer;

   private RequestDecorator(HttpServletRequest request, PartitionInitializer initializer)
   {
      super(request);
      this.initializer = initializer;
   }

   /**
    * This is the only way to create one, since the constructor is private; the initializer is
    * stored as given and getInitializer returns it unchanged.
    */
   public static RequestDecorator getInstance(HttpServletRequest request, PartitionInitializer initializer)
   {
      return new RequestDecorator(request, initializer);
   }

   public PartitionInitializer getInitializer()
   {
      return initializer;
   }
}
