/*
 * Runs the BIRT report viewer so that each request is handled inside a partition and on top of its
 * own property layer. service wraps the request in a RequestDecorator carrying a
 * PartitionInitializer and creates the viewing session manager under a lock. It then pushes a
 * property layer built from the session's "properties" map and the servlet's parameters,
 * delegates, and pops the layer again. doPost needs that decorated request and brackets the
 * inherited POST handling between setPartition and unsetPartition.
 */
package ag.carnot.report.servlet;

import ag.carnot.report.engine.util.PartitionInitializer;
import ag.carnot.report.engine.util.PartitionInitializerProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.context.IContext;
import org.eclipse.birt.report.presentation.aggregation.IFragment;
import org.eclipse.birt.report.service.BirtReportServiceFactory;
import org.eclipse.birt.report.service.ReportEngineService;
import org.eclipse.birt.report.session.ViewingSessionUtil;

public class ViewerServlet extends org.eclipse.birt.report.servlet.ViewerServlet
{

   /**
    * Serializes creation of the session manager across all requests that this servlet instance
    * handles.
    */
   private final ReentrantLock lock = new ReentrantLock();

   protected void __init( ServletConfig config )
   {
      // The superclass setup runs first so that the engine service exists before its resource
      // locator is replaced.
      super.__init(config);
      // Override the resource locator with a custom locator
      ReportEngineService engineService = ReportEngineService.getInstance();
      engineService.getEngineConfig().setResourceLocator(new CustomResourceLocator());
   }

   protected void __doGet(IContext context) throws ServletException, IOException,
         BirtException
   {
      IFragment fragment = null;
      String url = context.getRequest().getServletPath();

      // Paths are compared ignoring case; any path other than /frameset or /run leaves fragment
      // null, so nothing is rendered.
      if ("/frameset".equalsIgnoreCase(url))
      {
         fragment = viewer;
      }
      else if ("/run".equalsIgnoreCase(url))
      {
         fragment = run;
      }

      getRequestParams(context);


      BirtReportServiceFactory.getReportService();

      if (fragment != null)
      {
         fragment.service(context.getRequest(), context.getResponse());
      }

   }

   public void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException
   {
      // The check depends on service having wrapped the request already; a plain request here
      // fails with a RuntimeException, not a ServletException.
      if ( !(request instanceof PartitionInitializerProvider))
      {
         throw new RuntimeException(MessageFormat.format(
               "Type for argument 'request' is not {0}.", PartitionInitializerProvider.class.getName()));
      }

      PartitionInitializer initializer = ((PartitionInitializerProvider)request).getInitializer();
      try
      {
         // Initialize partition for session access
         initializer.setPartition();

         super.doPost(request, response);
      }
      finally
      {
         // This runs even when the inherited handler throws, so the partition is never left set
         // after the request.
         initializer.unsetPartition();
      }
   }

   protected void service(HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException
   {
      HttpServletRequest partitionRequest = request;
      // A request that is already decorated is reused as it is, so it is not wrapped a second
      // time.
      if ( !(partitionRequest instanceof RequestDecorator))
      {
         partitionRequest = RequestDecorator.getInstance(request,
               new PartitionInitializer(this, request));
      }

      // Prepare partition for session access
      this.lock.lock();
      try
      {
         ViewingSessionUtil.getSessionManager(partitionRequest, true);
      }
      finally
      {
         this.lock.unlock();
      }

      // ensure to remove the current property layer after servlet
      // service
      boolean bPushedLayer = false;
      // bPushedLayer guards the pop, so if reading the session or initParameters throws before the
      // push, no layer this call never pushed is removed.
      try
      {

         // Grab attribute value
         Object props = request.getSession(false)
               .getAttribute("properties");
         Map initProperties = new HashMap();
         if (props != null)
         {
            initProperties = (Map) props;
         }
         // Initialize parameters
         Map initP = new HashMap(initProperties);
         ServletUtils.initParameters(initP, this);
         ServletUtils.pushToNewPropertyLayer(initP, null);
         bPushedLayer = true;
         super.service(partitionRequest, response);
      }
      finally
      {
         if (bPushedLayer)
         {
            ServletUtils.popPropertyLayer();
         }
      }
   }

   private Map getRequestParams(IContext context)
   {
      Map map = new HashMap();

      HttpServletRequest request = context.getRequest();
      Enumeration paramNames = request.getParameterNames();
      while (paramNames.hasMoreElements())
      {
         // Each parameter becomes a typed value: "TRUE" or "false" in any case becomes a Boolean,
         // "42" or "-7" becomes an Integer, and "3.5" or "" stays a String; only the first value
         // of a multi-valued parameter is read.
         String key = (String) paramNames.nextElement();
         String strValue = request.getParameter(key);

         System.out.println("params: " + key + "=" + strValue);
         Object value = null;
         if (strValue.equalsIgnoreCase("true"))
         {
            value = new Boolean(true);
         }
         else if (strValue.equalsIgnoreCase("false"))
         {
            value = new Boolean(false);
         }
         else if (isInteger(strValue))
         {
            value = Integer.valueOf(strValue);
         }
         else
         {
            value = strValue;
         }

         map.put(key, value);
      }

      return map;
   }

   private boolean isInteger(String s)
   {
      try
      {
         // Any text that parseInt rejects, including digits beyond the int range such as
         // "3000000000", counts as not an integer.
         Integer.parseInt(s);
      }
      catch (Exception e)
      {
         return false;
      }

      return true;
   }

   private static final long serialVersionUID = 1L;
}
