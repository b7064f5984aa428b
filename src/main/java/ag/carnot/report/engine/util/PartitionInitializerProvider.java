/*
 * Lets a request expose the PartitionInitializer bound to it.
 */
package ag.carnot.report.engine.util;

public interface PartitionInitializerProvider
{
   PartitionInitializer getInitializer();
}
