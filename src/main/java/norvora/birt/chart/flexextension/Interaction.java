package norvora.birt.chart.flexextension;

/**
 * An interface definition for the actions that are 
 * added to the client side of the chart.
 */
public interface Interaction {
  public String getName();
  /**
   * The formatter is shared across items, so its decimal flag affects how each name is rendered.
   */
  public String toJavaScript(AxisFormatter nameFormatter);
}
