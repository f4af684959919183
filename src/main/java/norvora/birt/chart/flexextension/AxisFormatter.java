package norvora.birt.chart.flexextension;

import com.ibm.icu.text.DateFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import org.eclipse.birt.chart.util.CDateTime;

/**
 * Class that returns either a string or number for an axis label
 */
public class AxisFormatter {
  
  // set if the calue should be formatted as a decimal
  private boolean formatAsDecimal = false;
    
  /**
   * Both separators come from the default locale's DecimalFormat, so label parsing follows the JVM
   * locale rather than the chart's.
   */
  private char decimalSeperator;
  private char groupingSeperator;  
  private String decimalFormatString;
  
  public AxisFormatter() {
    // create an empty decimal format
    DecimalFormat df = new DecimalFormat();
    DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
    // store the character values for parsing the value
    decimalSeperator = dfs.getDecimalSeparator();
    groupingSeperator = dfs.getGroupingSeparator();
    // create the string that can be presented to the
    // decimal format class
    decimalFormatString = "##" + decimalSeperator + "00";
  }
    
  /**
   * Parse out the string to present.
   */
  public String getAsString(Object input, String displayValue) {
    // Each cast picks the matching overload at compile time; any other input type falls through to
    // the quote-stripped display value.
    if (input instanceof String) {
      return getAsString((String) input, displayValue);
    } else if (input instanceof CDateTime) {
      return getAsString((CDateTime) input, displayValue);
    } else if (input instanceof Double) {
      return getAsString((Double) input, displayValue);
    } else {
      // Single quotes are removed because the label is later placed inside single-quoted
      // JavaScript strings.
      return displayValue.replace("'", "");
    }    
  }
  
  /**
   * If we have a string then just return it.
   */
  protected String getAsString(String input, String displayValue) {
    return displayValue.replace("'", "");    
  }
  
  /**
   * If we have a date then apply the date formatting
   * to the label.
   */
  protected String getAsString(CDateTime input, String displayValue) {
    // The display value is ignored; dates are always re-rendered in the medium date style of the
    // default locale.
    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    return df.format(new Date(input.getTimeInMillis()));
  }
  
  /**
   * Parse the string for numbers that are returned
   * as doubles.  Store whether or not to display
   * the decimal point, and return the label without
   * any formatting so calculations can be done.
   */
  protected String getAsString(Double input, String displayValue) {   
    // does the display value have a decimal seperator
    if (displayValue.indexOf(decimalSeperator) != -1) {
      // This flag is only ever set here and only cleared by reset(), so reset() must be called
      // before each label or a previous decimal label leaks into later ones.
      formatAsDecimal = true;
    }
    // does the display value still contain grouping seperator
    if (displayValue.indexOf(groupingSeperator) != -1) {
      // The grouping separator is removed so formatForDisplay can run Double.parseDouble on the
      // result, e.g. "1,234.5" becomes "1234.5".
      displayValue = displayValue.replace(String.valueOf(groupingSeperator), "");
    }    
    // a decimal separator other than '.' is changed to '.' for Double.parseDouble
    return displayValue.replace(decimalSeperator, '.');
  }
  
  /**
   * If the number needs to be formatted use the decimal format
   * class to set the decimal point and to add the trailing zeros.
   */
  public String formatForDisplay(String value) {
    if (formatAsDecimal) {
      // the pattern holds the locale's decimal separator, so it is applied as a localized pattern
      DecimalFormat f = new DecimalFormat();
      f.applyLocalizedPattern(decimalFormatString);
      // Throws NumberFormatException if the value still holds non-numeric text.
      return f.format(Double.parseDouble(value)); 
    } else {
      return value;
    }
  }
  
  /**
   * Reset any values that are only applicable
   * to a single axis label.  ie decimal point.
   */
  public void reset() {
    this.formatAsDecimal = false;
  }
}
