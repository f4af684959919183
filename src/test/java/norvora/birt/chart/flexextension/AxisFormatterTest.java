/*
 * Checks AxisFormatter under a set default locale. Labels lose apostrophes, and getAsString
 * returns numbers unformatted. Once a fractional value has been seen, formatForDisplay pads to two
 * decimals, until reset.
 */
package norvora.birt.chart.flexextension;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class AxisFormatterTest {

  @Test
  public void labelsAreParsedAndDecimalsKeepTwoPlaces() {
    Locale locale = Locale.getDefault();
    // The formatter is built under the US default, which is restored at once; the asserts below
    // still expect US output.
    Locale.setDefault(Locale.US);
    AxisFormatter formatter = new AxisFormatter();
    Locale.setDefault(locale);

    assertEquals("OBrien", formatter.getAsString("O'Brien", "O'Brien"));
    assertEquals("7", formatter.getAsString(Double.valueOf(7), "7"));
    assertEquals("7", formatter.formatForDisplay("7"));

    assertEquals("1234.5", formatter.getAsString(Double.valueOf(1234.5), "1,234.5"));
    assertEquals("1234.50", formatter.formatForDisplay("1234.5"));

    // After reset, a whole number prints without decimals again, so the padding set by 1234.5 is
    // cleared.
    formatter.reset();
    assertEquals("7", formatter.formatForDisplay("7"));

    // The finally block restores the saved default even if an assert fails, so later tests see the
    // JVM's own locale.
    Locale.setDefault(Locale.GERMANY);
    try {
      AxisFormatter german = new AxisFormatter();
      assertEquals("1234.5", german.getAsString(Double.valueOf(1234.5), "1.234,5"));
      assertEquals("1234,50", german.formatForDisplay("1234.5"));
    } finally {
      Locale.setDefault(locale);
    }
  }
}
