/*
 * Resolves report resources per partition: a BIRT lookup first tries the file inside a folder
 * named after the thread's partition, then the plain name.
 */
package ag.carnot.report.servlet;

import ag.carnot.report.engine.util.PartitionInitializer;

import java.net.URL;
import java.util.Map;

import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.util.ResourceLocatorImpl;

public class CustomResourceLocator extends ResourceLocatorImpl
{
   public URL findResource(ModuleHandle moduleHandle, String fileName, int type, Map appContext)
   {
      String partition = PartitionInitializer.getPartition();
      URL url = partition == null ? null
            : super.findResource(moduleHandle, partition + "/" + fileName, type, appContext);
      // Falls back when no partition is bound or the partitioned lookup returns null; e.g.
      // partition "acme" and "logo.png" tries "acme/logo.png" first, then "logo.png".
      return url != null ? url : super.findResource(moduleHandle, fileName, type, appContext);
   }
}
