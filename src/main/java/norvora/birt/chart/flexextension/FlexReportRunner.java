package norvora.birt.chart.flexextension;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.ReportRunner;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * Starts BIRT's report engine with the Flex chart factory joined to it, then runs BIRT's own
 * command line (ReportRunner) with the given arguments.
 */
public class FlexReportRunner {

  public static void main(String[] args) throws Exception {
    // ReportRunner's result becomes the process exit status, so a failed run is nonzero to the
    // shell.
    System.exit(run(args));
  }

  /**
   * Returns ReportRunner's exit code; the platform is shut down when it returns.
   */
  public static int run(String[] args) throws Exception {
    Platform.startup(new EngineConfig());
    // Registered before ReportRunner executes, so the Flex factory is in place when the design's
    // extended items are rendered.
    Platform.getAdapterManager().registerAdapters(
        new FlexChartReportItemFactoryAdapter(), ExtendedItemHandle.class);
    return new ReportRunner(args).execute();
  }
}
