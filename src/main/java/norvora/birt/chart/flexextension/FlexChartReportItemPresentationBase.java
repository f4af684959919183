package norvora.birt.chart.flexextension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.reportitem.ChartReportItemPresentationBase;
import org.eclipse.birt.chart.util.PluginSettings;

public class FlexChartReportItemPresentationBase
    extends
      ChartReportItemPresentationBase {
  public FlexChartReportItemPresentationBase() {
    super();
  }

  public int getOutputType() {    
      // The device writes a PNG for a chart type with no SWF: that output is an image, as in the
      // base class; the HTML fragment is HTML text, taken by the string branch below.
      if ("image/png".equals(getImageMIMEType())) {
          return super.getOutputType();
      }
      return OUTPUT_AS_HTML_TEXT;    
  }
 
  /**
   * Overridden to return the rendered chart byte stream as a UTF-8 string
   */
  protected Object getImageToDisplay() {
      if (getOutputType() == OUTPUT_AS_HTML_TEXT) {
          // The cast assumes the parent stored the rendered chart in a ByteArrayInputStream and
          // throws ClassCastException otherwise.
          ByteArrayInputStream bais = (ByteArrayInputStream) super.fis;
          // For a ByteArrayInputStream, available() is the full remaining byte count, so a single
          // read fills the buffer.
          int len = bais.available();
          byte[] buff = new byte[len];

          try {
              bais.read(buff);
          } catch (IOException e) {
              // On a read or encoding failure the parent's image handling is used instead of the
              // string.
              return super.getImageToDisplay();
          }

          try {
              return new String(buff, "UTF8");//$NON-NLS-1$
          } catch (UnsupportedEncodingException e) {
              return super.getImageToDisplay();
          }
      }
      return super.getImageToDisplay();
  }

  /**
   * Extended to report HTML as supported when a renderer is registered for it.
   */
  protected boolean isOutputRendererSupported(String format) {
      try {
          if (format != null) {
              // Only HTML is checked against the registered renderers; other formats go straight
              // to the parent.
              if (format.equalsIgnoreCase("HTML")) //$NON-NLS-1$
              {
                  // Check the Output renderer
                  String[][] list = PluginSettings.instance()
                          .getRegisteredOutputFormats();

                  for (int nI = 0; nI < list.length; nI++) {
                      if (list[nI][0].equalsIgnoreCase(format)) {
                          return true;
                      }
                  }
              }
          }
      } catch (ChartException ex) {
          //ignored
      }

      // Reached when no HTML renderer is registered or the lookup threw a ChartException.
      return super.isOutputRendererSupported(format);
  }
  
}
