package norvora.birt.chart.flexextension;

import org.eclipse.birt.chart.reportitem.IChartReportItemFactory;
import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Provides the factory for creating the reportitempresentation for the HTML 
 * output
 */
public class FlexChartReportItemFactoryAdapter implements IAdapterFactory {

  public FlexChartReportItemFactoryAdapter() {
    super();
  }

  /**
   * Returns a new chart report item factory
   */
  public Object getAdapter(Object adaptableObject, Class adapterType) {
      // A new factory is returned for every request, whatever the adaptable object or requested
      // type.
      return new FlexChartReportItemFactory();
  }

  public Class[] getAdapterList() {
      return new Class[] {IChartReportItemFactory.class};
  }

}
