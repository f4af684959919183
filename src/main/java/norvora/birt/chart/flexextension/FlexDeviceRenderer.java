package norvora.birt.chart.flexextension;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteWarningListener;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.computation.IChartComputation;
import org.eclipse.birt.chart.device.DeviceAdapter;
import org.eclipse.birt.chart.device.FontUtil;
import org.eclipse.birt.chart.device.IDisplayServer;
import org.eclipse.birt.chart.device.IImageMapEmitter;
import org.eclipse.birt.chart.device.IUpdateNotifier;
import org.eclipse.birt.chart.device.image.MultiActionValuesScriptGenerator;
import org.eclipse.birt.chart.device.image.PngRendererImpl;
import org.eclipse.birt.chart.device.util.HTMLEncoderAdapter;
import org.eclipse.birt.chart.event.ArcRenderEvent;
import org.eclipse.birt.chart.event.AreaRenderEvent;
import org.eclipse.birt.chart.event.ClipRenderEvent;
import org.eclipse.birt.chart.event.ImageRenderEvent;
import org.eclipse.birt.chart.event.InteractionEvent;
import org.eclipse.birt.chart.event.LineRenderEvent;
import org.eclipse.birt.chart.event.OvalRenderEvent;
import org.eclipse.birt.chart.event.PolygonRenderEvent;
import org.eclipse.birt.chart.event.RectangleRenderEvent;
import org.eclipse.birt.chart.event.StructureChangeEvent;
import org.eclipse.birt.chart.event.TextRenderEvent;
import org.eclipse.birt.chart.event.TransformationEvent;
import org.eclipse.birt.chart.event.WrappedStructureSource;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.MultiURLValues;
import org.eclipse.birt.chart.model.attribute.Orientation;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.ScriptValue;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.attribute.URLValue;
import org.eclipse.birt.chart.model.component.impl.LabelImpl;
import org.eclipse.birt.chart.model.data.Trigger;
import org.w3c.dom.Document;

/**
 * Implements a Flex renderer plug-in for use in JavaScript output using Flash
 * charts
 */
public class FlexDeviceRenderer extends DeviceAdapter
  implements IIOWriteWarningListener, IImageMapEmitter {

  /**
   * A chart series
   */
  private class Series {
    private String name = null;

    private List<Item> items = null;

    /**
     * Create a Series
     * 
     * @param name
     *          The name of the series
     */
    public Series(String name) {
      this.name = name;
      this.items = new ArrayList<Item>();
    }

    /**
     * Adds an Item to the chart Series
     * 
     * @param item
     */
    public void addItem(Item item) {
      // Items compare by name, ignoring case, so a second item named "Jan" or "JAN" in the same
      // series is ignored and the first value stays.
      if (!items.contains(item)) items.add(item);
    }

    /**
     * Returns the Series as a string
     */
    @Override
    public String toString() {
      // An empty series writes nothing, so a chart whose series all lack items is treated as
      // having no data when the output is built.
      if (items.isEmpty()) {
        return "";
      } else {
        StringBuffer result = new StringBuffer();

        // The series name attribute is always written empty.
        result.append("<series name=''>");

        for (Item i : items)
          result.append(i.toString());

        // The closing tag is put together at run time from the openAngleBracket, slash and series
        // variables declared in the generated loadData function. This text is only valid inside
        // that function's quoted return string.
        result.append("\"+ openAngleBracket + slash + series + \"");

        return result.toString();
      }
    }
  }

  /**
   * A single Item in a FlexChart
   */
  private class Item {
    private String name = null;

    private String value = null;

    /**
     * Create an Item
     * 
     * @param itemName
     *          The name of the item
     * @param itemValue
     *          The value of the item
     */
    public Item(String itemName, String itemValue) {
      this.name = itemName;
      this.value = itemValue;
    }

    /**
     * Returns the Item as a string
     */
    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();

      result.append("<item name='");
      // The name is escaped for the XML attribute that the chart reads, then for the JavaScript
      // string that holds the XML, so quotes and angle brackets end neither.
      result.append(escapeJavaScriptString(HTMLEncoderAdapter.getInstance().escape(
        nameFormatter.formatForDisplay(name))));
      result.append("' number='");
      result.append(escapeJavaScriptString(valueFormatter.formatForDisplay(value)));
      result.append("'/>");

      return result.toString();
    }

    /**
     * Overrides equals to check whether the names are equal on items
     */
    @Override
    public boolean equals(Object o) {
      if (o instanceof Item) {
        Item otherItem = (Item)o;

        if (this.name.equalsIgnoreCase(otherItem.name)) { return true; }
      }

      return false;
    }
  }

  protected AxisFormatter nameFormatter;

  // The formatting used to display the item value
  protected AxisFormatter valueFormatter;

  // The items to be processed in the chart
  protected List<Series> series;

  // The current series
  protected Series currentSeries;

  // The interactions for the chart
  protected List<Interaction> interactions;

  /**
   * Receives structure change events that are triggered by the rendering
   * process on the Chart itself so processing can take place
   */
  @Override
  public void changeStructure(StructureChangeEvent scev) {
    super.changeStructure(scev);
    pngRender.changeStructure(scev);

    // A series is about to be drawn
    if (!displayAsPNG && scev.getEventName(false) == "beforeDrawSeries") {
      // Each series drawn starts a new Series, and later data points are added to it, so this
      // event must come before any afterDrawDataPoint event.
      org.eclipse.birt.chart.model.component.Series birtSeries = (org.eclipse.birt.chart.model.component.Series)scev
        .getSource();

      if (birtSeries != null) {
        // Create a new series and change the current series to be this one
        currentSeries = new Series(birtSeries.getSeriesIdentifier().toString());
        series.add(currentSeries);
      }
    }

    // Relies on currentSeries having been set by an earlier beforeDrawSeries event in the same
    // rendering pass.
    if (!displayAsPNG && scev.getEventName(false) == "afterDrawDataPoint") {
      // Get the item detail from the hints
      DataPointHints dataPointHints = (DataPointHints)scev.getSource();

      String itemName = nameFormatter.getAsString(
        dataPointHints.getBaseValue(), dataPointHints.getBaseDisplayValue());
      String itemValue = valueFormatter.getAsString(
        dataPointHints.getOrthogonalValue(),
        dataPointHints.getOrthogonalDisplayValue());

      // Create a new item and add it to the current series
      Item newItem = new Item(itemName, itemValue);

      // If an item with the same name, ignoring case, is already in the series, this data point is
      // dropped.
      currentSeries.addItem(newItem);
    }

    // Record any axis titles
    if (!displayAsPNG && scev.getEventName(false) == "afterDrawAxisLabel") {
      axisTitles.afterAxisLabelCalled();
    }

    if (!displayAsPNG && scev.getEventName(false) == "afterDrawAxisTitle") {
      LabelImpl labelImpl = (LabelImpl)scev.getSource();
      axisTitles.setTitle(labelImpl.getCaption().getValue());
    }

  }

  /**
   * Passes the event on to the PNG renderer
   */
  @Override
  public void applyTransformation(TransformationEvent tev)
    throws ChartException {
    pngRender.applyTransformation(tev);
  }

  /**
   * Returns the chart computation of the PNG renderer
   */
  @Override
  public IChartComputation getChartComputation() {
    return pngRender.getChartComputation();
  }

  /**
   * Delegates to the PNG renderer
   */
  @Override
  public boolean needsStructureDefinition() {
    return pngRender.needsStructureDefinition();
  }

  /**
   * Passes the exception on to the PNG renderer when the output is PNG
   */
  @Override
  public void presentException(Exception cexp) {
    // With Flash output, exceptions are not shown.
    if (displayAsPNG) pngRender.presentException(cexp);
  }

  /**
   * Sets the chart computation on the PNG renderer
   */
  @Override
  public void setChartComputation(IChartComputation cComp) {
    pngRender.setChartComputation(cComp);
  }

  /**
   * Passes the event on to the PNG renderer
   */
  @Override
  public void setClip(ClipRenderEvent cre) {
    pngRender.setClip(cre);
  }

  /**
   * Implements the trigger hooks for HTML output
   * 
   * @param ie
   *          The interaction event to use
   */
  @Override
  public void enableInteraction(InteractionEvent ie) throws ChartException {
    // The PNG renderer always gets the event so its image map carries the interactions too.
    pngRender.enableInteraction(ie);

    if (displayAsPNG) return;

    // Determine the hooked triggers and the situations for the hooks
    if (ie != null && ie.getTriggers() != null) {
      // Handle all the interactions
      for (int x = 0; x < ie.getTriggers().length; ++x) {
        Trigger tg = ie.getTriggers()[x];

        if (tg.getCondition().getValue() == TriggerCondition.ONCLICK) {
          if (tg.getAction().getType().getValue() == ActionType.URL_REDIRECT) {
            // Handle a URL interaction
            if (tg.getAction().getValue() instanceof MultiURLValues
                && ie.getSource() instanceof WrappedStructureSource) {
              MultiURLValues muv = (MultiURLValues)tg.getAction().getValue();
              List<URLValue> validURLValues = MultiActionValuesScriptGenerator
                .getValidURLValues(muv);

              // Only the first valid URL of a multi-URL action is used; with none there is no link.
              if (validURLValues.isEmpty()) continue;
              URLValue url = validURLValues.get(0);
              WrappedStructureSource source = (WrappedStructureSource)ie
                .getSource();
              DataPointHints dph = (DataPointHints)source.getSource();
              String itemName = nameFormatter.getAsString(dph.getBaseValue(),
                dph.getBaseDisplayValue());

              Interaction newInteraction = new URLInteraction(itemName, url
                .getBaseUrl());

              // An interaction already in the list is not added again.
              if (!interactions.contains(newInteraction))
                interactions.add(newInteraction);
            }
          } else if (tg.getAction().getType().getValue() == ActionType.INVOKE_SCRIPT) {
            if (tg.getAction().getValue() instanceof ScriptValue
                && ie.getSource() instanceof WrappedStructureSource) {
              ScriptValue sv = (ScriptValue)tg.getAction().getValue();
              WrappedStructureSource source = (WrappedStructureSource)ie
                .getSource();
              DataPointHints dph = (DataPointHints)source.getSource();
              String itemName = nameFormatter.getAsString(dph.getBaseValue(),
                dph.getBaseDisplayValue());

              Interaction newInteraction = new ScriptInteraction(itemName, sv
                .getScript());

              if (!interactions.contains(newInteraction))
                interactions.add(newInteraction);
            }
          }
        }
      }
    }

  }

  @Override
  public void dispose() {
    pngRender.dispose();
    super.dispose();

    // Releases references and empties the shared lists so nothing from the last chart stays after
    // disposal.
    dom = null;
    pngRender = null;
    updateNotifier = null;
    displayAsPNG = false;
    chartBounds = null;
    outputFormat = null;
    series.clear();
    interactions.clear();
    nameFormatter.reset();
    valueFormatter.reset();
    axisTitles.reset();
  }

  // Where the output gets written to
  protected Object oOutputIdentifier = null;

  // A DOM document, released on dispose
  protected Document dom;

  // The processor used to render the chart as an PNG image
  protected PngRendererImpl pngRender;

  private IUpdateNotifier updateNotifier = null;

  private boolean displayAsPNG = false;

  // The bounds for the chart
  protected Bounds chartBounds = null;

  // The expected format of output
  protected String outputFormat = null;

  // Stores any defined axis titles
  protected AxisTitles axisTitles = null;

  protected List<ChartSWF> supportedSWFCharts;

  protected ChartSWF currentSWFChart;

  /**
   * Creates the Flex renderer
   */
  public FlexDeviceRenderer() {
    super();
    this.pngRender = new PngRendererImpl();
    this.series = new ArrayList<Series>();
    this.currentSeries = null;

    this.interactions = new ArrayList<Interaction>();

    // Add the SWF names of supported chart types to the list: chart type,
    // then the SWF names for no legend and for a legend below, above, left
    // and right
    supportedSWFCharts = new ArrayList<ChartSWF>();
    supportedSWFCharts.add(new ChartSWF("Pie Chart", "PieChartNoLegend",
      "PieChartLegndBelow", "PieChartLegendAbove", "PieChartLegendLeft",
      "PieChartLegendRight"));
    supportedSWFCharts.add(new ChartSWF("Bar Chart", "BarChart",
      "BarChartLegendBelow", "BarChartLegendAbove", "BarChartLegendLeft",
      "BarChartLegendRight"));
    supportedSWFCharts.add(new ChartSWF("Line Chart", "LineChart",
      "LineChartLegendBelow", "LineChartLegendAbove", "LineChartLegendLeft",
      "LineChartLegendRight"));
    supportedSWFCharts.add(new ChartSWF("HBar Chart", "HBarChart",
      "HBarChartLegendBelow", "HBarChartLegendAbove", "HBarChartLegendLeft",
      "HBarChartLegendRight"));

    // Defaults the formatters
    nameFormatter = new AxisFormatter();
    valueFormatter = new AxisFormatter();
    axisTitles = new AxisTitles();
  }

  /**
   * Checks whether the API supports the chart as an SWF component or not
   * 
   * @param type
   *          The type of chart the model represents passed in from
   *          BIRTRunTimeModel.getType()
   */
  public boolean isSupportedModel(String type) {
    // ChartSWF equality compares only the model type, ignoring case, so a type-only instance works
    // as the lookup key for indexOf.
    ChartSWF proposedType = new ChartSWF(type);
    int index = supportedSWFCharts.indexOf(proposedType);

    if (index == -1) return false;

    // Handle special case for Bars
    if (type.equalsIgnoreCase("Bar Chart")) {
      ChartWithAxes chart = (ChartWithAxes)updateNotifier.getRunTimeModel();

      if (chart.getOrientation().compareTo(Orientation.HORIZONTAL_LITERAL) == 0) {
        ChartSWF HBarChartType = new ChartSWF("HBar Chart");

        currentSWFChart = supportedSWFCharts.get(supportedSWFCharts
          .indexOf(HBarChartType));

        return true;
      }
    }

    // Sets the SWF set used in after(); any supported type leaves currentSWFChart set as a side
    // effect.
    currentSWFChart = supportedSWFCharts.get(index);

    return true;
  }

  /**
   * A internal class to describe needed attributes on SWF Charts
   * 
   */
  private class ChartSWF {
    private String modelType;

    private String swfNoLegend;

    private String swfLegendBelow;

    private String swfLegendAbove;

    private String swfLegendLeft;

    private String swfLegendRight;

    /**
     * Identifies the model type only, this is mainly used for comparison via
     * indexOf equals
     * 
     * @param modelType
     *          The type of chart the model represents passed in from
     *          BIRTRunTimeModel.getType()
     */
    public ChartSWF(String modelType) {
      this.modelType = modelType;
    }

    /**
     * Creates an SWF chart that can represent all attributes of SWF to find the
     * correct file
     * 
     * @param modelType
     *          The type of chart the model represents passed in from
     *          BIRTRunTimeModel.getType()
     * @param swfNoLegend
     *          The SWF file to use when NO legend is needed
     * @param swfLegendBelow
     *          The SWF file to use when the legend is positioned BELOW
     * @param swfLegendAbove
     *          The SWF file to use when the legend is positioned ABOVE
     * @param swfLegendLeft
     *          The SWF file to use when the legend is positioned LEFT
     * @param swfLegendRight
     *          The SWF file to use when the legend is positioned RIGHT
     */
    public ChartSWF(String modelType, String swfNoLegend,
      String swfLegendBelow, String swfLegendAbove, String swfLegendLeft,
      String swfLegendRight) {
      this.modelType = modelType;
      this.swfNoLegend = swfNoLegend;
      this.swfLegendBelow = swfLegendBelow;
      this.swfLegendAbove = swfLegendAbove;
      this.swfLegendLeft = swfLegendLeft;
      this.swfLegendRight = swfLegendRight;
    }

    /**
     * Gets the SWF file that needs to be loaded based on the legend position
     * 
     * @param showLegend
     *          Whether a legend should be shown or not
     * @param position
     *          The position of the legend (if one is to be shown)
     */
    public String getSWFName(boolean showLegend, Position position) {
      // Any position other than above, below, left or right falls back to the no-legend SWF.
      if (!showLegend) return swfNoLegend;

      if (position.compareTo(Position.ABOVE_LITERAL) == 0) {
        return swfLegendAbove;
      } else if (position.compareTo(Position.BELOW_LITERAL) == 0) {
        return swfLegendBelow;
      } else if (position.compareTo(Position.LEFT_LITERAL) == 0) {
        return swfLegendLeft;
      } else if (position.compareTo(Position.RIGHT_LITERAL) == 0) {
        return swfLegendRight;
      } else {
        return swfNoLegend;
      }
    }

    /**
     * Overrides equals to check whether the names are equal on charts
     */
    @Override
    public boolean equals(Object o) {
      if (o instanceof ChartSWF) {
        ChartSWF otherChart = (ChartSWF)o;

        if (modelType.equalsIgnoreCase(otherChart.modelType)) { return true; }
      }

      return false;
    }

    /**
     * @return the modelType
     */
    public String getModelType() {
      return modelType;
    }
  }

  @Override
  public void after() throws ChartException {
    super.after();

    // If the output is PNG then this activity will need to be handled via PNG
    if (displayAsPNG) {
      pngRender.after();
    } else {
      // Write the HTML and JavaScript for the Flash chart to the output stream
      if (oOutputIdentifier instanceof OutputStream) {
        try {
          OutputStream out = (OutputStream)oOutputIdentifier;

          // The chart ID is used to identify the JavaScript methods so they're
          // different for different charts
          String chartID = Integer.toString(updateNotifier.hashCode());
          String loadDataMethodName = "get" + chartID + "Data";
          String itemClickMethodName = "item" + chartID + "Clicked";
          String loadChartMethodName = "loadChart" + chartID;
          String imageNotLoadedVar = "chartIMG" + chartID + "NotLoaded";
          String swfNotLoadedVar = "chartSWF" + chartID + "NotLoaded";
          String divName = "div" + chartID;
          // Picks the SWF by legend visibility and position; currentSWFChart must have been set
          // by isSupportedModel.
          String swfName = currentSWFChart.getSWFName(updateNotifier
            .getDesignTimeModel().getLegend().isVisible(), updateNotifier
            .getDesignTimeModel().getLegend().getPosition());
          String width = "100%";
          String height = "100%";

          // Use the chart bounds for the size when they are known
          if (chartBounds != null) {
            // With bounds of width 400 and height 300, the sizes become "400.0" and "300.0";
            // without bounds, both stay "100%".
            width = Double.toString(chartBounds.getWidth());
            height = Double.toString(chartBounds.getHeight());
          }

          StringBuffer result = new StringBuffer(1000);

          result
            .append("<script type=\"text/javascript\" src=\"swfobject.js\"></script>\n");
          result.append("<script type=\"text/javascript\">\n");

          // loadData function....
          result.append("//<![CDATA[\nfunction ");
          result.append(loadDataMethodName);
          result
            .append("() {\n   var openAngleBracket=\"<\";\n  var slash = \"/\";\n  var items = \"items>\";\n  var series = \"series>\";\n  return \"");
          result.append("<items>");

          StringBuffer seriesResult = new StringBuffer(512);

          for (Series i : series)
            seriesResult.append(i.toString());

          // With no items at all, a placeholder "No Data" series is written. Pie charts also get
          // one item with number 0, while other charts get an empty series.
          if (seriesResult.length() == 0) {
            if (currentSWFChart.getModelType().equals("Pie Chart")) {
              result
                .append("<series name='No Data'><item name='No Data' number='0'/>\"+ openAngleBracket + slash + series + \"");
            } else {
              result
                .append("<series name='No Data'>\"+ openAngleBracket + slash + series + \"");
            }
          } else {
            result.append(seriesResult);
          }

          result.append("\" + openAngleBracket + slash + items;\n}\n");

          // itemClicked function..
          result.append("function ");
          result.append(itemClickMethodName);
          result.append("(item) { ");

          for (Interaction i : interactions) {
            result.append(i.toJavaScript(nameFormatter));
          }

          result.append("}\n");

          // loadChart function..
          result.append("function " + loadChartMethodName + "() {\n");

          // Read the report's locale from the URL, if any, and pass it on as
          // a flash variable.
      	result.append("  var regex = new RegExp( '[\\?&]__locale=([^&#]*)' );\n");
      	result.append("  var results = regex.exec( window.location.href );\n");
          result.append("  var reportlocale = 'en';\n");
          result.append("  if ( results != null ) reportlocale = results[1];\n");
          
          // --- Data methods below here...
          result.append("  var flashvars = { ");
          result.append("  ldMethodName: \"");
          result.append(loadDataMethodName);
          result.append("\", title: \"");

          // The title is always written empty when visible, and nothing is written when it isn't,
          // so the flashvar is always empty.
          if (updateNotifier.getDesignTimeModel().getTitle().isVisible()) {
            String title = updateNotifier.getDesignTimeModel().getTitle()
              .getLabel().getCaption().getValue();

            if (title != null) {
              AxisTitles at = new AxisTitles();
              // Attempt to strip any messageBundleName if title is not null;
              title = at.getPropertyValue(title);
            }
            title = ""; // For cosmetic reasons, always remove the title (the
            // report name).
            
            result.append(title);
          }

          result.append("\", icMethodName: \"");
          result.append(itemClickMethodName);
          result.append("\", xAxisTitle: \"");
          result.append(escapeJavaScriptString(axisTitles.getXAxisTitle()));
          result.append("\", yAxisTitle: \"");
          // The Y axis title is always passed empty.
          result.append(""); // y title is removed for cosmetic reasons
          result.append("\", locale: reportlocale };\n");
          result
            .append("  var params = { wmode: \"opaque\", allowScriptAccess: \"sameDomain\" };\n");
          result.append("  var attributes = {};\n");
          result.append("  var imageElement;\n");

          result.append("  if (document) {\n");
          result.append("    imageElement=document.getElementById(\"image" + chartID + "\");\n");
          result.append("  }\n");

          // First the static image is shown while the Flash chart loads: a data URI image for
          // Internet Explorer 8 and later and for other browsers. On earlier Internet Explorer,
          // the image is just marked as done.
          result.append("\n  if (" + imageNotLoadedVar + ") {\n");
          result.append("\n    if (browserName==\"Microsoft Internet Explorer\") {");
          result.append("\n      if (browserVer>=8) { // If IE8 use the image with no map");
          result.append("\n        if (imageElement) {");
          result.append("\n          " + imageNotLoadedVar + " = false;");
          result.append("\n          imageElement.src=staticImage" + chartID + "_src;");
          result.append("\n        }");
          result.append("\n      } else {");
          result.append("\n        " + imageNotLoadedVar
            + " = false; // on IE versions before 8 there's nothing we can do.\n      }");
          result.append("\n    } else { // Any other browser will support both");
          result.append("\n      if (imageElement) {");
          result.append("\n        imageElement.src=staticImage" + chartID + "_src;");

          String imageMap = getImageMap();
          // The image map is only linked when the PNG renderer produced one, matching the map
          // element written below.
          if (imageMap != null) {
            result.append("\n        imageElement.useMap=staticImage" + chartID + "_useMap;");
          }
          result.append("\n        " + imageNotLoadedVar + " = false;");
          result.append("\n      }");
          result.append("\n    }");
          result.append("\n  }");
          result.append("\n  if (" + swfNotLoadedVar + ") {\n");
          // The SWF is only embedded once the swfobject script has loaded; until then the flag
          // stays true and a retry is scheduled.
          result.append("    if (self.swfobject) {\n");
          result.append("      swfobject.switchOffAutoHideShow();\n");
          result.append("      swfobject.embedSWF(\"");
          result.append(swfName);
          result.append(".swf\", \"");
          result.append(divName);
          result.append("\", \"");
          result.append(width);
          result.append("\", \"");
          result.append(height);
          result
            .append("\", \"9.0.28\",\"expressInstall.swf\", flashvars, params, attributes);");
          result.append("\n      " + swfNotLoadedVar + " = false;");
          result.append("\n    }\n  }");
          result.append("\n  if(timeout" + chartID + ")");
          result.append("\n    clearTimeout(timeout" + chartID + ");");
          result.append("\n  if (" + swfNotLoadedVar + " || " + imageNotLoadedVar + ") {");
          // loadChart retries every 250 ms while either part isn't loaded, up to 6 retries, so it
          // runs at most 7 times, over about 1.5 seconds.
          result.append("\n      if (retryCount" + chartID + " < 6) {\n");
          result.append("        timeout" + chartID + " = setTimeout('" + loadChartMethodName
            + "()',250);\n");

         result.append("        retryCount" + chartID + "=retryCount" + chartID + "+1;\n      }");

          result.append("\n  }\n\n}\n\n");
          result.append("var browserName=navigator.appName;\n");
          result.append("var browserVer=parseInt(navigator.appVersion,10);\n");
          result
            .append("if (/MSIE (\\d+\\.\\d+);/.test(navigator.userAgent)){ //test for MSIE x.x;\n");
          result
            .append(" browserVer=new Number(RegExp.$1) // capture x.x portion and store as a number\n");
          result.append("}\n");
          result.append("var staticImage" + chartID + "_src=\"\"\n");
          result.append("var staticImage" + chartID + "_useMap=\"\"\n");
          result
            .append("if (browserName!=\"Microsoft Internet Explorer\" || browserVer>=8) {\n");

          result.append("  staticImage" + chartID + "_src=\"data:image/png;base64,");
          // This renders the PNG now, into memory, and inlines it as base64.
          result.append(getImageString());
          result.append("\";\n");

          result.append("  staticImage" + chartID + "_useMap=\"#map" + chartID + "\";\n");
          result.append("}\n");
          result.append("var " + imageNotLoadedVar + " = true;\n");
          result.append("var " + swfNotLoadedVar + " = true;\n");
          result.append("var timeout" + chartID + ";\n");
          result.append("var retryCount" + chartID + "=0;\n");
          result.append(loadChartMethodName + "();\n");
          result.append("\n//]]>\n");
          result.append("</script>");

          result.append("<table width=\"100%\">");
          result.append("\n<tr>");

          // The chart title is left out of the table cell
          String emptyTitle  = "";

          result.append("\n<td title=\"" + emptyTitle + "\">");
          result.append("<div id=\"");
          result.append(divName);

          result
            .append("\"><img id=image" + chartID + " src=\"blank.gif\" border=\"0\"" + "width=\"");
          result.append(width);
          result.append("\" height=\"");
          result.append(height);
          result.append("\" alt=\"");
          result.append(emptyTitle);
          result.append("\"/>");

          if (imageMap != null) {
            result.append("<map name=\"map");
            result.append(chartID);
            result.append("\">");

            result.append(imageMap);

            result.append("</map>");
          }

          result.append("</div>");
          result.append("\n</td>");
          result.append("\n</tr>");
          result.append("\n</table>");

          // The page is written as UTF-8 bytes to the output stream.
          out.write(result.toString().getBytes("UTF8"));
        } catch (Exception ex) {
          // The failure goes to the caller, which reports it in place of the chart.
          throw new ChartException("norvora.birt.chart.flexextension", ChartException.RENDERING, ex);
        }
      } else if (oOutputIdentifier instanceof String)
        System.err.println("Failed to write NorvoraFlex output to 'String'.");
      else
        System.err.println("Failed to write NorvoraFlex output to an image.");

      // Clear out ourself for the next generation...
      updateNotifier = null;
      // Resetting here lets the same renderer build the next chart without carrying over series,
      // interactions or titles.
      displayAsPNG = false;
      chartBounds = null;
      outputFormat = null;
      series.clear();
      interactions.clear();
      currentSeries = null;
      nameFormatter.reset();
      valueFormatter.reset();
      axisTitles.reset();
    }
  }

  /**
   * Escapes text for use inside a quoted JavaScript string literal
   * 
   * @param text
   *          The text to place inside the literal
   */
  private static String escapeJavaScriptString(String text) {
    if (text == null) return null;

    StringBuilder escaped = new StringBuilder(text.length() + 16);

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      switch (c) {
        case '\\': escaped.append("\\\\"); break;
        case '"': escaped.append("\\\""); break;
        case '\'': escaped.append("\\'"); break;
        case '\n': escaped.append("\\n"); break;
        case '\r': escaped.append("\\r"); break;
        case '<': escaped.append("\\u003C"); break;
        case '>': escaped.append("\\u003E"); break;
        case '&': escaped.append("\\u0026"); break;
        // The Unicode line and paragraph separators are escaped because they end a line inside a
        // JavaScript string literal.
        case '\u2028': escaped.append("\\u2028"); break;
        case '\u2029': escaped.append("\\u2029"); break;
        default: escaped.append(c);
      }
    }

    return escaped.toString();
  }

  /**
   * Sends the PNG renderer's output into an in-memory buffer and returns it as base64. This
   * replaces the output identifier earlier passed on to the PNG renderer.
   */
  protected String getImageString() throws ChartException,
    IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    BufferedOutputStream bos = new BufferedOutputStream(baos);

    pngRender.setProperty("device.file.identifier", bos);
    pngRender.after();
    // Closing flushes the buffered stream, so the byte array holds the whole PNG before it is
    // encoded.
    bos.close();

    return new String(Base64.encodeBase64(baos.toByteArray()));
  }

  @Override
  public void before() throws ChartException {
    super.before();
    pngRender.before();
  }

  /**
   * Matches the content written in after(): a PNG image, or an HTML fragment with script.
   */
  public String getMimeType() {
    // Return the MimeType of the content we've written out
    if (displayAsPNG)
      return "image/png";
    else
      return "text/html";
  }

  /**
   * Updates the internal flag whether the chart has to be rendered as a PNG
   * image, which is the case unless the model type is supported as an SWF
   * chart and the output format is HTML
   */
  private void checkForSupportedTypes() {
    if (updateNotifier != null && outputFormat != null) {
      // Is it a supported model type
      if (!isSupportedModel(updateNotifier.getRunTimeModel().getType())
          || !outputFormat.equalsIgnoreCase("HTML")) {
        displayAsPNG = true;
      } else
        displayAsPNG = false;
    }
  }

  @Override
  public void setProperty(String sProperty, Object oValue) {
    super.setProperty(sProperty, oValue);
    // Every property is also passed to the PNG renderer so it can render the fallback image.
    pngRender.setProperty(sProperty, oValue);

    if (sProperty.equals("device.component")) {
      // Get the update notifier
      updateNotifier = (IUpdateNotifier)oValue;
      // Either the component or the output format may arrive first, so the check runs after each
      // one.
      checkForSupportedTypes();
    } else if (sProperty.equals("device.file.identifier")) {
      // Get the output identifier
      this.oOutputIdentifier = oValue;
    } else if (sProperty.equals("device.bounds")) {
      // Get the bounds for the chart
      this.chartBounds = (Bounds)oValue;
    } else if (sProperty.equals("output.format")) {
      // Get the output format
      this.outputFormat = (String)oValue;
      checkForSupportedTypes();
    }
  }

  /**
   * Return the Display Server for this type
   */
  public IDisplayServer getDisplayServer() {
    return pngRender.getDisplayServer();
  }

  public Object getGraphicsContext() {
    return pngRender.getGraphicsContext();
  }

  /**
   * Converts a regular font name to a font family name
   * 
   * @param sFontName
   *          The name of the required font
   */
  protected String convertFont(String sFontName) {
    return FontUtil.getFontFamily(sFontName);
  }

  @Override
  public void drawArc(ArcRenderEvent are) throws ChartException {
    super.drawArc(are);
    pngRender.drawArc(are);
  }

  @Override
  public void drawArea(AreaRenderEvent are) throws ChartException {
    super.drawArea(are);
    pngRender.drawArea(are);
  }

  @Override
  public void drawImage(ImageRenderEvent ire) throws ChartException {
    super.drawImage(ire);
    pngRender.drawImage(ire);
  }

  @Override
  public void drawLine(LineRenderEvent lre) throws ChartException {
    super.drawLine(lre);
    this.pngRender.drawLine(lre);
  }

  @Override
  public void drawOval(OvalRenderEvent ore) throws ChartException {
    super.drawOval(ore);
    pngRender.drawOval(ore);
  }

  @Override
  public void drawPolygon(PolygonRenderEvent pre) throws ChartException {
    super.drawPolygon(pre);
    pngRender.drawPolygon(pre);
  }

  @Override
  public void drawRectangle(RectangleRenderEvent rre) throws ChartException {
    super.drawRectangle(rre);
    pngRender.drawRectangle(rre);
  }

  @Override
  public void drawText(TextRenderEvent tre) throws ChartException {
    super.drawText(tre);
    pngRender.drawText(tre);
  }

  @Override
  public void fillArc(ArcRenderEvent are) throws ChartException {
    super.fillArc(are);
    pngRender.fillArc(are);
  }

  @Override
  public void fillArea(AreaRenderEvent are) throws ChartException {
    super.fillArea(are);
    pngRender.fillArea(are);
  }

  @Override
  public void fillOval(OvalRenderEvent ore) throws ChartException {
    super.fillOval(ore);
    pngRender.fillOval(ore);
  }

  @Override
  public void fillPolygon(PolygonRenderEvent pre) throws ChartException {
    super.fillPolygon(pre);
    pngRender.fillPolygon(pre);
  }

  @Override
  public void fillRectangle(RectangleRenderEvent rre) throws ChartException {
    super.fillRectangle(rre);
    pngRender.fillRectangle(rre);
  }

  /**
   * Returns the image map required for the chart
   */
  @Override
  public String getImageMap() {
    return pngRender.getImageMap();
  }

  /**
   * Passes warnings to the embedded PNG renderer
   */
  @Override
  public void warningOccurred(ImageWriter source, int imageIndex,
    String warning) {
    pngRender.warningOccurred(source, imageIndex, warning);
  }
}
