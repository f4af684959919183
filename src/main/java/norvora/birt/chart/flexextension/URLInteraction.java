package norvora.birt.chart.flexextension;

/**
 * Represents the link and associated url that is added to the chart item.
 */
public class URLInteraction implements Interaction {
  private String name = null;
  private String targetURL = null;
  
  public String getName() {
    return name;
  }

  /**
   * Escape any of the characters used to define the javascript string in the url.
   * @param itemName - name of the element in the grid.
   * @param url - link to open on the client side.
   */
  public URLInteraction(String itemName, String url) {
    // The name keeps its quotes here and relies only on toJavaScriptLiteral for escaping.
    name = itemName;
    targetURL = url.replace("'", "");
  }
  
  /**
   * Get the request that will be sent to the client for processing.
   * This will open the url in a new window.
   */
  public String toJavaScript(AxisFormatter nameFormatter) {
    // The URL is escaped but its scheme is not checked, so any URL given is opened.
    return "if (item == '" + toJavaScriptLiteral(nameFormatter.formatForDisplay(name)) + "') " +
      "window.open('" + toJavaScriptLiteral(targetURL)   + "'); ";       
  }

  /**
   * Encode a value for use inside a single or double quoted javascript string.
   */
  private static String toJavaScriptLiteral(String value) {
    if (value == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '\'' || c == '"') {
        sb.append('\\').append(c);
      } else if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
        sb.append(String.format("\\u%04X", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Return if this object is equal to another based on the element name.
   */
  public boolean equals(Object o) {
    if (o instanceof Interaction) {
      Interaction otherInteraction = (Interaction) o;
      // Equality ignores case and also matches other Interaction types; hashCode matches it.
      if (name.equalsIgnoreCase(otherInteraction.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Hash of the name with case ignored the way String.equalsIgnoreCase ignores it.
   */
  public int hashCode() {
    int hash = 0;
    for (char c : name.toCharArray()) {
      hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
    }
    return hash;
  }
}
