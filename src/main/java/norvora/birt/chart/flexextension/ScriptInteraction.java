package norvora.birt.chart.flexextension;

/**
 * Represents the link and associated script that is added to the chart item.
 */
public class ScriptInteraction  implements Interaction {
  private String name = null;
  private String script = null;

  public String getName() {
    return name;
  }
  
  /**
   * The name is escaped for the javascript string in toJavaScript; the script is kept as written.
   * @param itemName - name of the element in the grid.
   * @param interactionScript - script to run on the client side.
   */
  public ScriptInteraction(String itemName, String interactionScript) {
    name = itemName;
    script = interactionScript;
  }
  
  /**
   * Get the request that will be sent to the client for processing.
   */
  public String toJavaScript(AxisFormatter nameFormatter) {
    // apply the formatting rules to the name and shift the decimal point value
    String outputName = toJavaScriptLiteral(nameFormatter.formatForDisplay(name));
    
    // process the inputted script, and insert the name that it receives into the categoryData 
    // variable.
    return "if (item == '" + outputName + "') {" +
      "var categoryData = '" + outputName  + "';" +
      script +
      "}";            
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
      // Equality ignores case and type, so a ScriptInteraction and URLInteraction with the same
      // name are equal; hashCode matches it.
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
