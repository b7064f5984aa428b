/*
 * Checks report rendering and partition binding. A Jetty server runs the webapp in src/main/webapp
 * behind an in-memory connector, started once and shared by the HTTP tests, while the unit tests
 * drive ServletUtils and PartitionInitializer directly with proxy fakes.
 */
package ag.carnot.report.servlet;

import static org.junit.Assert.*;

import ag.carnot.report.engine.util.PartitionInitializer;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class ViewerServletTest
{
   /**
    * Every request asks for sample.rptdesign as doc, and assertReport checks that the who value
    * Ann appears in the output.
    */
   private static final String QUERY = "__report=sample.rptdesign&__format=doc&who=Ann";

   private static final Server server = new Server();

   /**
    * Serves raw HTTP text in memory, so no network port is opened.
    */
   private static final LocalConnector connector = new LocalConnector(server);

   @BeforeClass
   public static void start() throws Exception
   {
      server.addConnector(connector);
      server.setHandler(new WebAppContext("src/main/webapp", "/"));
      server.start();
   }

   private static void assertReport(String message, String request, String body) throws Exception
   {
      // The body is sent as url-encoded form data with its length in the header, so POST
      // parameters reach the servlet; the reply is awaited for up to 60 seconds.
      String response = connector.getResponse(request + " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
            + "Content-Length: " + body.length() + "\r\n\r\n" + body, 60, TimeUnit.SECONDS);
      // The message must appear as an element's whole text, between > and <.
      assertTrue(response, response.contains(">" + message + "<") && response.contains(">Ann<"));
   }

   private static Map<String, String> map(String... pairs)
   {
      Map<String, String> map = new HashMap<>();
      // Reads arguments as key, value, key, value, so the count must be even.
      for (int i = 0; i < pairs.length; i += 2)
      {
         map.put(pairs[i], pairs[i + 1]);
      }
      return map;
   }

   private static <T> T fake(Class<T> type, String... pairs)
   {
      Map<String, String> values = map(pairs);
      // A call without arguments returns the keys as an Enumeration, and a call with arguments
      // looks up its first one, so getInitParameterNames, getInitParameter and getParameter answer
      // from the pairs, with null for unknown names.
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
            (proxy, method, args) -> args == null ? Collections.enumeration(values.keySet()) : values.get(args[0])));
   }

   @Test
   public void runAndFramesetRenderTheReport() throws Exception
   {
      assertReport("Welcome", "GET /run?" + QUERY, "");
      assertReport("Welcome", "GET /frameset?" + QUERY, "");
   }

   @Test
   public void onlyPostBindsThePartition() throws Exception
   {
      // Expects the partition text only from a POST naming a partition with its own resources; an
      // unmatched partition, or the same parameter in a GET URL, gives the default text.
      assertReport("Welcome to Acme", "POST /run", QUERY + "&partition=acme");
      assertReport("Welcome", "POST /run", QUERY + "&partition=none");
      assertReport("Welcome", "GET /run?" + QUERY + "&partition=acme", "");
   }

   @Test
   public void doPostRefusesOtherRequests()
   {
      // Expects doPost, given a request that is not a PartitionInitializerProvider, to throw with
      // that interface named in its message.
      assertTrue(assertThrows(RuntimeException.class, () -> new ViewerServlet().doPost(null, null)).getMessage()
            .contains("PartitionInitializerProvider"));
   }

   @Test
   public void initParametersFillOnlyMissingNames() throws Exception
   {
      HttpServlet servlet = new HttpServlet()
      {
      };
      // The fake config supplies partition=base and skin=blue; the existing partition=acme must
      // survive.
      servlet.init(fake(ServletConfig.class, "partition", "base", "skin", "blue"));
      Map<String, String> properties = map("partition", "acme");
      ServletUtils.initParameters(properties, servlet);
      assertEquals(map("partition", "acme", "skin", "blue"), properties);
   }

   @Test
   public void partitionComesFromTheRequestElseFromTheTopmostLayerHoldingIt()
   {
      PartitionInitializer initializer = new PartitionInitializer(null, fake(HttpServletRequest.class));
      // Three layers: base at the bottom, top over defaults, and an empty one on top, so the
      // lookup skips the empty layer and finds top.
      ServletUtils.pushToNewPropertyLayer(map("partition", "base"), null);
      ServletUtils.pushToNewPropertyLayer(map("partition", "top"), map("partition", "default"));
      ServletUtils.pushToNewPropertyLayer(map(), null);
      // The fake request has no parameters, so the partition comes from the layers.
      initializer.setPartition();
      assertEquals("top", PartitionInitializer.getPartition());
      ServletUtils.popPropertyLayer();
      ServletUtils.popPropertyLayer();
      // With two layers popped, only the base layer remains.
      initializer.setPartition();
      assertEquals("base", PartitionInitializer.getPartition());
      // A request parameter wins over every layer.
      new PartitionInitializer(null, fake(HttpServletRequest.class, "partition", "acme")).setPartition();
      assertEquals("acme", PartitionInitializer.getPartition());
      // The ThreadLocal is static, so this clears the value no matter which initializer set it.
      initializer.unsetPartition();
      assertNull(PartitionInitializer.getPartition());
      // Pops the last layer so later tests on this thread start with an empty stack.
      ServletUtils.popPropertyLayer();
   }
}
