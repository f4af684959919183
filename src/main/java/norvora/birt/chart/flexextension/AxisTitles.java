package norvora.birt.chart.flexextension;

public class AxisTitles {
  protected String xTitle;
  protected String yTitle;
  
  /**
   * Store the title as we can't determine if it is going on 
   * the x or y axis at this point.  Display in the grid if it 
   * is set.
   */
  protected String unknownTitle;
  
  /**
   * Axis class Constructor
   */
  public AxisTitles() {
    reset();
  }
  
  /**
   * Track which axis labels should still be called.
   */
  public void afterAxisLabelCalled() {
    // if we haven't cleared the unknown title then
    // it will go on the x axis
    if (unknownTitle.length() != 0) {
      // The pending title is moved to x only when no y-axis request has claimed it first.
      xTitle = getPropertyValue(unknownTitle);
      unknownTitle = "";
    }
  }
  
  /**
   * Set the value we need to save until we decide
   * if we should plce it on the x or y axis.
   */
  public void setTitle(String newTitle) {
    unknownTitle = newTitle;
  }
  
  // get methods for axis information

  /**
   * Display the X axis title
   */
  public String getXAxisTitle() {
    return xTitle;
  }
  
  /**
   * Display the Y axis title
   */
  public String getYAxisTitle() {
    // Whichever of this call or afterAxisLabelCalled runs first takes the pending title, so the
    // call order decides the axis.
    if (unknownTitle.length() != 0) {
      yTitle = getPropertyValue(unknownTitle);
      unknownTitle = "";
    }
    return yTitle;
  }   
  
  /**
   * Return a string portion of the text between the 
   * parameter name text box.
   */
  public String getPropertyValue(String inTitle) {
    // set default of input title and not empty string
    String title = inTitle;
    int length = 0;
    int equalsIndex = 0;
    int startOfTitle = 0;   
    try {
      // get the length of string to manipulate.
      length = inTitle.length();
      
      // An empty title is returned unchanged; a null title throws inside the try and is returned
      // as null.
      if (length <= 0) {
        return title;
      }
      // get the substring that starts after the = and 
      // finishes at the end of the string
      equalsIndex = inTitle.indexOf('=');
      if (equalsIndex != -1) {
        startOfTitle = equalsIndex + 1;
        // This clamp never triggers, since indexOf is always below length; a trailing '=' gives an
        // empty title.
        startOfTitle = startOfTitle > length ? length : startOfTitle;
        title = inTitle.substring(startOfTitle, length);
      }
    } catch (Exception e) {
      System.out.println("Axis.getPropertyValue:" + e.getMessage());
    }
    return title;
  }
  
  /**
   * Reset all member variables
   */
  public void reset() {
    xTitle = "";
    yTitle = "";  
    unknownTitle = "";
  }    
}
