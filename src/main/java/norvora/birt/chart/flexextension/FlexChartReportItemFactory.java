/*
 * Picks the presentation for a chart item: only when both the report's output format and the
 * item's own "outputFormat" property are HTML, ignoring case, does it build the HTML-text
 * presentation; any other case goes to the base factory.
 */
package norvora.birt.chart.flexextension;

import org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase;
import org.eclipse.birt.report.engine.extension.IReportItemPresentation;
import org.eclipse.birt.report.engine.extension.IReportItemPresentationInfo;

/**
 * Provides the factory for creating the reportitempresentation for the HTML 
 * output
 */
public class FlexChartReportItemFactory extends ChartReportItemFactoryBase {

  /**
   * Constructor
   */
  public FlexChartReportItemFactory() {
    super();
  }

  /**
   * Creates the report item presentation
   */
  public IReportItemPresentation createReportItemPresentation(IReportItemPresentationInfo info) {
    // An item rendered to HTML whose own outputFormat is "SVG" or unset still falls through to the
    // base presentation.
    if (info.getOutputFormat().equalsIgnoreCase("HTML")) {
      Object outputProperty = info.getModelObject().getProperty(
          "outputFormat");
  
      // A null or non-String property is skipped.
      if (outputProperty instanceof String) {
        String reportItemOutputFormat = (String) outputProperty;
  
        if ("HTML"
            .equalsIgnoreCase(reportItemOutputFormat))
          return new FlexChartReportItemPresentationBase();
      }
    }

    return super.createReportItemPresentation(info);
  }
}
